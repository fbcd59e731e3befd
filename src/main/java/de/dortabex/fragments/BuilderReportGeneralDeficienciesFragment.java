/*
 * Edits the general deficiencies text held in the deficiencies column of the entry row whose id is
 * buildersEntryId. onCreateView reads that value and shows it in a single EDAutoTextElement2. On
 * every text change it writes the new text back and stores it with AutoCompleter, unless
 * SqlManager reports the entry as locked. Nothing reloads the row after a save.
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
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement2;
import de.dortabex.ui.easydialog.EDElement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BuilderReportGeneralDeficienciesFragment extends Fragment {

    /**
     * Stays -1 when no buildersEntryId argument was given; the id goes straight into the where
     * clause.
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

        View view = inflater.inflate(R.layout.fragment_builderreport_generaldeficiencies, container, false);

        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        // The where clause is built by concatenating the int id, for example "id = 12".
        String itemDescription = SqlManager.getInstance().selectSingleValue("entry", "deficiencies", "id = " + String.valueOf(buildersEntryId));
        List<EDElement> edElementList = new ArrayList<>();
        // The strings "3" and "4" given to the element are the same ones passed to saveEntry
        // below.
        edElementList.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), getString(R.string.deficiencies_general), itemDescription, getString(R.string.tap_to_fill), true, "3", "4", new EDAutoTextElement2.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                ContentValues values = new ContentValues();
                values.put("deficiencies", text);

                // While the entry is locked, edits are neither written to the entry row nor added
                // to the autocompletion store.
                if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                    SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                    AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), text, "3", "4");
                }
            }
        }));
        // The retained adapter outlives the view, so clearing it first keeps a recreated view from
        // showing the row twice.
        adapter.clear();
        adapter.addItems(edElementList);

        list.setAdapter(adapter);
        return view;
    }
}
