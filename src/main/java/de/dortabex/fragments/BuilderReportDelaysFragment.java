/*
 * Shows the delays of the entry given by buildersEntryId as an editable list, and lets the user
 * add and delete them. Every change is written through SqlManager first. fillAdapter then reloads
 * all delays and rebuilds the rows, always ending with an add-button row. Deletion runs in a
 * support action mode whose open state is kept in actionModeEnabled, so onResume can start it
 * again. fillAdapter needs the list and the empty text found in onCreateView, which is why its
 * first call comes from onResume.
 */
package de.dortabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.models.ReportDelay;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportDelayElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein *Fragment* für Verzögerungen. Hier können Verzögerungen hinzugefügt, bearbeitet und gelöscht
 * werden.
 *
 */

public class BuilderReportDelaysFragment extends Fragment {
    private TextView textEmpty;
    private ListView list;
    private EDAdapter adapter;
    private ArrayList<ReportDelay> arrayList;
    /**
     * Stays -1 until an argument supplies the id; it is passed to every new ReportDelay and to the
     * query that loads the delays.
     */
    private int buildersEntryId = -1;
    private ActionMode actionMode;
    /**
     * True while the delete action mode is shown: set in onCreateActionMode, cleared in
     * onDestroyActionMode, and read by onResume and onDestroy.
     */
    private boolean actionModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter and actionModeEnabled across configuration changes,
        // while onCreateView finds the views again each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Get arguments
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("buildersEntryId")) {
            buildersEntryId = bundle.getInt("buildersEntryId");
        }

        actionModeEnabled = false;

        // The adapter is created only here and refilled in place by fillAdapter, so onCreateView
        // can already read its count.
        adapter = new EDAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fill
        fillAdapter(0);

        // The earlier ActionMode does not carry over, so the delete mode is started again if it
        // was open; its callback sets the flag once more.
        if (actionModeEnabled) {
            showActionModeDelete();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_builderreport_delays, container, false);

        list = rootView.findViewById(android.R.id.list);
        list.setClickable(false);
        textEmpty = rootView.findViewById(android.R.id.empty);

        // The add-button row is always present, so a count of 1 means no delays: with 0 delays the
        // count is 1 and the empty text shows, with 2 delays the count is 3 and it hides.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportdelays, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_new) {
            addDelay();
            return true;
        }

        if (menuItem.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void addDelay() {
        ReportDelay reportDelay = new ReportDelay(-1,
                buildersEntryId, null, "", null, "", "",
                SqlManager.getHighestPosForTable("entry_progress", 1));

        // Save
        SqlManager.getInstance().saveReportDelay(reportDelay);

        // The old row count is the index of the last row once one delay is added: 2 delays gave 3
        // rows, the new list has 4 rows, and row 3 is selected.
        fillAdapter(list.getCount());
    }

    private void showActionModeDelete() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_fragment_builderreportdelays_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                // The delete layout lets the user mark rows; removeSelectedItems below collects
                // those marks.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                if (item.getItemId() == R.id.action_delete_actionmode) {
                    // removeSelectedItems takes the marked rows out of the adapter and returns
                    // them. Each is treated as a ReportDelayElement and deleted in the database,
                    // and elements without a ReportDelay are skipped.
                    List<EDElement> items = adapter.removeSelectedItems();

                    for (EDElement element : items) {
                        ReportDelay reportDelay = ((ReportDelayElement) element).getReportDelay();

                        if (reportDelay != null) {
                            SqlManager.getInstance().deleteReportDelay(reportDelay);
                        }
                    }

                    // With only the add button left there is nothing more to delete, so the mode
                    // is closed, which runs onDestroyActionMode.
                    if (adapter.getCount() == 1 && mode != null) {
                        mode.finish();
                    }

                    if (adapter.getCount() > 1) {
                        textEmpty.setVisibility(View.GONE);
                    } else {
                        textEmpty.setVisibility(View.VISIBLE);
                    }


                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }


    /**
     * Rebuilds every row from the database on each call; selection is the row index to scroll to.
     */
    private void fillAdapter(final int selection) {
        ArrayList<EDElement> adapterItems = null;

        arrayList = SqlManager.getInstance().getReportDelays(buildersEntryId);

        adapterItems = new ArrayList<EDElement>();
        int i = 0;
        for (final ReportDelay reportDelay : arrayList) {

            // Captured per delay so that a saved edit refreshes the list with that delay's row
            // selected; editing the third delay reselects row 2.
            final int index = i;

            adapterItems.add(
                    new ReportDelayElement(getFragmentManager(), getActivity(), reportDelay, new ReportDelayElement.OnReportDelayChangedListener() {
                        @Override
                        public void onReportDelayChanged(final ReportDelay reportDelay) {

                            // Save
                            if (SqlManager.getInstance().saveReportDelay(reportDelay)) {
                                fillAdapter(index);
                            }

                        }
                    })
            );
            i++;
        }

        adapterItems.add(new EDButtonElement(getActivity(), getString(R.string.button_add_delay), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addDelay();
            }
        }));

        // Clearing and refilling the same adapter keeps the instance that the action mode callback
        // refers to.
        adapter.clear();
        adapter.addItems(adapterItems);
        list.setAdapter(adapter);

        list.setSelection(selection);

        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }
}
