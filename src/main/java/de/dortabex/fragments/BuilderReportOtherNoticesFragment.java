/*
 * Shows and edits the free-text notice column of one row in the entry table, picked by the
 * builders entry id from the fragment arguments. onCreateView inflates the list and calls
 * refreshListView. That method reads the stored text, strips HTML when present and wraps it in a
 * single auto-text element inside the retained adapter. When the text changes, the listener writes
 * it back only if the entry is not locked, records it with the auto-completer and rebuilds the
 * list on the UI thread.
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

public class BuilderReportOtherNoticesFragment extends Fragment
{
    /**
     * Stays -1 when the arguments lack the key, so every query then targets the where clause "id =
     * -1".
     */
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter and id across configuration changes, while the
        // view and list are recreated in onCreateView.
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
        View view = inflater.inflate(R.layout.fragment_builderreport_othernotices, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        refreshListView();
        return view;
    }

     private void refreshListView()
    {
        // The int id is concatenated into the where clause, so it can only contribute digits and a
        // sign.
        String otherNotices = SqlManager.getInstance().selectSingleValue("entry", "notice", "id = " + String.valueOf(buildersEntryId));
        List<EDElement> list = new ArrayList<>();

        // A null result reaches the element unchanged; only non-null text containing the html tag
        // is stripped.
        if (otherNotices != null)
        {
            if (otherNotices.contains("<html>"))
            {
                otherNotices = BaseActivity.stripHtml(otherNotices);
            }
        }

        // The same "14" and "9" pair is passed to the element and to saveEntry below, so changing
        // one without the other splits the stored suggestions from the ones offered.
        list.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), getString(R.string.othernotes), otherNotices, getString(R.string.tap_to_fill), true, "14", "9", new EDAutoTextElement2.OnTextChangedListener()
        {
            @Override
            public void onTextChanged(String s)
            {
                ContentValues updateEntry = new ContentValues();

                updateEntry.put("notice", s);

                // For a locked entry nothing is written, nothing goes to the auto-completer and
                // the list is not rebuilt.
                if (!SqlManager.getInstance().isLocked(buildersEntryId))
                {
                    SqlManager.getInstance().executeUpdate("entry", updateEntry, "id = " + String.valueOf(buildersEntryId));

                    AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), s, "14", "9");

                    // The rebuild is posted to the UI thread so the adapter and ListView are
                    // touched there, whichever thread calls the listener.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshListView();
                        }
                    });
                }
            }
        }));

        // Clearing first keeps the adapter at exactly one element after each refresh instead of
        // stacking copies.
        adapter.clear();
        adapter.addItems(list);
        this.list.setAdapter(adapter);
    }
}
