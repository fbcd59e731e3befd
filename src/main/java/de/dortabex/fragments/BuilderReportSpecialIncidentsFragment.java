/*
 * Shows and edits the special incidents text of one builders entry in a single auto-text element.
 * refreshListView loads the text through SqlManager, strips HTML when present and replaces the
 * retained adapter's contents. Each change is saved through saveSpecialIncidents and recorded with
 * the auto-completer, with no lock check, and then the list is rebuilt on the UI thread.
 */
package de.dortabex.fragments;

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

public class BuilderReportSpecialIncidentsFragment extends Fragment
{
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter and the id from the arguments, which default to
        // -1, across recreation.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("buildersEntryId")) {
            this.buildersEntryId = arguments.getInt("buildersEntryId");
        }
        adapter = new EDAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_builderreport_specialincidents, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        refreshListView();
        return view;
    }

     private void refreshListView()
    {
        // Reading and saving go through dedicated SqlManager methods rather than a raw entry-table
        // query.
        String specialIncidents = SqlManager.getInstance().getSpecialIncidents(buildersEntryId);
        List<EDElement> list = new ArrayList<>();

        // A null value is passed to the element as it is; only text containing the html tag is
        // stripped.
        if (specialIncidents != null)
        {
            if (specialIncidents.contains("<html>"))
            {
                specialIncidents = BaseActivity.stripHtml(specialIncidents);
            }
        }

        // "14" and "8" are repeated in the saveEntry call below and must stay equal to those
        // passed here.
        list.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), getString(R.string.specialincidents), specialIncidents, getString(R.string.tap_to_fill), true, "14", "8", new EDAutoTextElement2.OnTextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                // Unlike the notice fragment, the save is not guarded by isLocked, so it runs on
                // every change.
                SqlManager.getInstance().saveSpecialIncidents(s, buildersEntryId);

                AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), s, "14", "8");

                // The rebuild is posted to the UI thread so the adapter and ListView change there.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshListView();
                    }
                });
            }
        }));

        // Clearing first leaves exactly one element in the adapter after every refresh.
        adapter.clear();
        adapter.addItems(list);
        this.list.setAdapter(adapter);
    }
}
