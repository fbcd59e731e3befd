/*
 * Shows the time records of one workforce as an editable list. The list has a fixed day-work row,
 * then a header row, then one row per time record loaded from SqlManager. The workforce comes from
 * the hosting activity's intent in onCreate, and the editDayWork flag comes from the same intent
 * in onCreateView, both before onResume first builds the list through fillAdapter. Each row's
 * change listener saves through SqlManager and then calls fillAdapter again, so after a save the
 * list is rebuilt from the database. The options menu adds a record or starts a delete action
 * mode, which survives activity recreation because the instance is retained.
 */
package de.dortabex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.ReportDayWork;
import de.dortabex.models.ReportTimeRecord;
import de.dortabex.models.ReportWorkforce;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDHeaderElement;
import de.dortabex.ui.easydialog.custom.ReportDayWorkElement;
import de.dortabex.ui.easydialog.custom.ReportTimeRecordElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasse zum Bearbeiten von Arbeitszeiten
 */
public class BuilderReportTimeRecordsFragment extends Fragment {

    private ListView list;
    private EDAdapter adapter;
    private ActionMode actionMode;
    /**
     * True while the delete action mode is open. It is set in onCreateActionMode, cleared in
     * onDestroyActionMode, and read by onResume and onDestroy.
     */
    private boolean actionModeEnabled;
    /**
     * When true, the next fillAdapter opens the day-work row for editing instead of a record. It
     * is read from the intent extra in onCreateView and cleared once a day-work change is saved.
     */
    private boolean editDayWork;
    private ReportWorkforce reportWorkforce;
    /**
     * Help panel, shown while the list holds no time records, that is, only the two fixed rows or
     * none at all.
     */
    private RelativeLayout layoutHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, reportWorkforce and actionModeEnabled across
        // configuration changes, which onResume relies on to restore delete mode.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("reportWorkforce")) {
            reportWorkforce = intent.getParcelableExtra("reportWorkforce");
        } else {
            // Without the extra, reportWorkforce stays null, so fillAdapter throws on getId and
            // only logs the failure.
            L.e("reportWorkforce is empty");
        }

        adapter = new EDAdapter();
        actionModeEnabled = false;
        editDayWork = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from the database on each resume, scrolled to the top, with no row
        // opened for editing.
        fillAdapter(0, -1);
        if (actionModeEnabled) {
            // Reopens delete mode for a retained instance whose mode was open before the activity
            // was recreated.
            showActionModeDelete();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Finishing the mode here runs onDestroyActionMode, which resets the adapter to the
            // standard layout.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_builderreport_timerecords, container, false);

        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("editDayWork")) {
            editDayWork = intent.getExtras().getBoolean("editDayWork", false);
        }

        layoutHelp = rootView.findViewById(R.id.layout_help);
        list = rootView.findViewById(android.R.id.list);
        // The threshold is 2 because the day-work and header rows are always present. On first
        // creation the adapter is still empty, so the help stays visible until fillAdapter runs.
        if (adapter.getCount() > 2) {
            layoutHelp.setVisibility(View.GONE);
        } else {
            layoutHelp.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreporttimerecords, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addReportTimeRecord();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds all rows and scrolls to list index pos. editPos is a time record id whose row is
     * opened for editing, and callers pass -1 when no record should open. For example, saving the
     * third record (index 4, after the 2 fixed rows and 2 records) rebuilds the list and scrolls
     * back to index 4.
     */
    private void fillAdapter(int pos, int editPos) {
        List<EDElement> listElements = new ArrayList<>();

        try {
            ReportDayWork reportDayWork = SqlManager.getInstance().getReportDayWork(reportWorkforce.getId());
            ReportDayWorkElement reportDayWorkElement = new ReportDayWorkElement(getFragmentManager(),
                    getClass().getSimpleName(), getActivity(), reportDayWork, new ReportDayWorkElement.OnReportDayWorkChangedListener() {
                @Override
                public void onReportDayWorkChanged(ReportDayWork reportDayWork) {
                    // Clearing the flag before the rebuild below keeps fillAdapter from reopening
                    // the day-work editor.
                    editDayWork = false;
                    if (SqlManager.getInstance().saveReportDayWork(reportDayWork)) {
                        fillAdapter(0, -1);
                    }
                }
            });
            listElements.add(reportDayWorkElement);

            EDHeaderElement headerElement = new EDHeaderElement((AppCompatActivity) getActivity(), getString(R.string.empty_string));
            listElements.add(headerElement);

            List<ReportTimeRecord> reportTimeRecords = SqlManager.getInstance().getReportTimeRecords(reportWorkforce.getId());

            int counter = 2; // first element always DayWork-Element and second header-element
            ReportTimeRecordElement editElement = null;
            for (ReportTimeRecord reportTimeRecord : reportTimeRecords) {

                // Captures this row's list index for the listener, so after a save the rebuilt
                // list scrolls back to the edited record.
                int finalCounter = counter;
                ReportTimeRecordElement reportTimeRecordElement = new ReportTimeRecordElement(getFragmentManager(),
                        getClass().getSimpleName(), getActivity(), reportTimeRecord, new ReportTimeRecordElement.OnReportTimeRecordChangedListener() {
                    @Override
                    public void onReportTimeRecordChanged(ReportTimeRecord rtrecord) {
                        int id = SqlManager.getInstance().saveReportTimeRecord(rtrecord);
                        if (id != -1) {
                            fillAdapter(finalCounter, -1);
                        }
                    }
                });
                if (reportTimeRecord.getId() == editPos) {
                    editElement = reportTimeRecordElement;
                }

                listElements.add(reportTimeRecordElement);

                counter++;
            }

            // The same adapter instance is cleared, refilled and reattached, so the instance the
            // action mode switches between layouts is always the one the list shows.
            adapter.clear();
            adapter.addItems(listElements);
            list.setAdapter(adapter);
            list.setSelection(pos);

            if (adapter.getCount() > 2) {
                layoutHelp.setVisibility(View.GONE);
            } else {
                layoutHelp.setVisibility(View.VISIBLE);
            }

            // Only one row opens for editing, and the day-work row takes precedence over a
            // matching time record.
            if (editDayWork) {
                reportDayWorkElement.startEditing();
            } else {
                if (editElement != null) {
                    editElement.startEditing();
                }
            }

        } catch (Exception e) {
            // Any failure while loading or building the rows is only logged. Because the adapter
            // is cleared only after all rows are built, an early failure leaves the previous rows
            // in place.
            L.e("fillAdapter failed: " + e);
        }
    }

    private void addReportTimeRecord() {
        // The new record is saved with id -1 and otherwise empty values. The id returned by the
        // save is passed as editPos so the new row opens for editing, and list.getCount() scrolls
        // to the end of the list.
        ReportTimeRecord reportTimeRecord = new ReportTimeRecord(-1, reportWorkforce.getBuildersEntryId(), reportWorkforce.getId(), 0, "", null, null, 0d, 0d, -1);
        int id = SqlManager.getInstance().saveReportTimeRecord(reportTimeRecord);
        fillAdapter(list.getCount(), id);
    }

    private void showActionModeDelete() {
        // The callback below puts the adapter into the delete layout while the mode is open and
        // restores it on close.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreporttimerecords_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the action menu needs no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete_actionmode) {
                    // The returned elements are the rows dropped from the adapter. Each is cast to
                    // a time-record row and its record is deleted from the database.
                    List<EDElement> deletedElements = adapter.removeSelectedItems();
                    for (EDElement element : deletedElements) {
                        ReportTimeRecord reportTimeRecord = ((ReportTimeRecordElement) element).getReportTimeRecord();
                        if (reportTimeRecord != null) {
                            SqlManager.getInstance().deleteReportTimeRecord(reportTimeRecord);
                        }
                    }
                    // Once only the two fixed rows remain there is nothing left to delete, so the
                    // mode closes itself.
                    if (adapter.getCount() <= 2 && mode != null) {
                        mode.finish();
                    }
                    if (adapter.getCount() > 2) {
                        layoutHelp.setVisibility(View.GONE);
                    } else {
                        layoutHelp.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }
}
