/*
 * Edits the intervention structures text kept in the interventions column of the entry row with id
 * buildersEntryId. refreshListView reads that value, strips HTML from it when it contains
 * "<html>", and shows it in one EDAutoTextElement2. On a text change, the new text is written back
 * and saved with AutoCompleter unless the entry is locked. The list is then rebuilt from the
 * database so it shows the stored text.
 */
package de.dortabex.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement2;
import de.dortabex.ui.easydialog.EDElement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BuilderReportInterventionStructureFragment extends Fragment {

    /**
     * Stays -1 when no buildersEntryId argument is passed.
     */
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("buildersEntryId")) {
                buildersEntryId = args.getInt("buildersEntryId");
            }
        }
        adapter = new EDAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builderreport_interventionstructure, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        refreshListView();

        return view;
    }

    /**
     * Needs list from onCreateView, and is called again after each accepted edit.
     */
    private void refreshListView() {
        String itemDescription = SqlManager.getInstance().selectSingleValue("entry", "interventions", "id = " + String.valueOf(buildersEntryId));
        List<EDElement> edElementList = new ArrayList<>();
        // A null value skips stripping; only text holding "<html>" is passed through stripHtml.
        if (itemDescription != null && itemDescription.contains("<html>")) {
            itemDescription = BaseActivity.stripHtml(itemDescription);
        }
        // The same strings "14" and "7" are passed to saveEntry below.
        edElementList.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), getString(R.string.interventionstructures), itemDescription, getString(R.string.tap_to_fill), true, "14", "7", new EDAutoTextElement2.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                ContentValues values = new ContentValues();
                values.put("interventions", text);

                if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                    SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                    AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), text, "14", "7");
                    adapter.notifyDataSetChanged();

                    // The rebuild rereads the saved value; runOnUiThread runs it at once when
                    // already on the UI thread and posts it otherwise.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshListView();
                        }
                    });
                }
            }
        }));
        // Clearing first keeps the adapter at exactly one row across rebuilds.
        adapter.clear();
        adapter.addItems(edElementList);

        list.setAdapter(adapter);
    }
}
