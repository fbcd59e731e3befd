/*
 * Shows the attendees recorded for one builder's log entry as editable rows loaded through
 * SqlManager, ending with a button row that adds a new attendee. Each change is saved to the
 * database first, and fillAdapter then rebuilds every row from stored data. Adding an attendee
 * also opens the new row for editing, because its saved id is passed to fillAdapter. A delete
 * action mode switches the shared adapter's layout. Because the fragment is retained,
 * actionModeEnabled lets onResume reopen that mode after a configuration change.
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
import de.dortabex.models.ReportAttendee;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportAttendeeElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show a builder's attendees.
 */
public class BuilderReportAttendeesFragment extends Fragment {
    
    /**
     * Log entry whose attendees are listed. It stays -1 if the arguments had no "buildersEntryId".
     */
    private int buildersEntryId;
    
    private ListView list;
    private EDAdapter adapter;
    private TextView textEmpty;
    
    /**
     * Tracks whether the delete mode is open. After onCreate, only the action mode callback
     * changes it.
     */
    private boolean actionModeEnabled;
    private ActionMode actionMode;
    
    public BuilderReportAttendeesFragment() {
        buildersEntryId = -1;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        
        Bundle b = getArguments();
        if (b != null && b.containsKey("buildersEntryId")) {
            buildersEntryId = b.getInt("buildersEntryId");
        }
        
        // Created once per retained instance, so it survives view recreation, while the ListView
        // is replaced in every onCreateView.
        adapter = new EDAdapter();
        actionModeEnabled = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refills from the database scrolled to the top, with -1 so that no row is put into
        // editing.
        fillAdapter(0, -1);
        
        if (actionModeEnabled) {
            // Reopens the delete mode that was open before the pause, for example across a
            // rotation.
            showActionModeDelete();
        }
        
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Closing the mode here keeps the contextual bar from outliving the fragment.
            actionMode.finish();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builderreport_attendees, container, false);
        
        // Initialize members
        list = (ListView) view.findViewById(android.R.id.list);
        textEmpty = (TextView) view.findViewById(android.R.id.empty);
        // fillAdapter adds the plus button as the last row, so only a count above one means
        // attendees exist. Before the first refill the adapter is empty, and the empty text shows.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
        
        return view;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add menu
        inflater.inflate(R.menu.menu_fragment_builderreportattendees, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addReportAttendee();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Reads data from database and adds the default plus button.
     *
     * @param scrollPosition   List position to be scrolled to.
     * @param focusAttendeesId Id of the attendee to start editing, or -1 for none.
     */
    private void fillAdapter(int scrollPosition, int focusAttendeesId) {
        List<EDElement> list = new ArrayList<EDElement>();
        ReportAttendeeElement focusElement = null;
        int iii = 0;
        for (ReportAttendee r : SqlManager.getInstance().getReportAttendees(buildersEntryId)) {
            // Build elements to display
            final int indexCopy = iii;
            final ReportAttendeeElement rae = new ReportAttendeeElement(getFragmentManager(), getClass().getSimpleName(), getActivity(), r, new ReportAttendeeElement.OnReportAttendeeChangedListener() {
                @Override
                public void onReportAttendeeChanged(ReportAttendee re) {
                    // saveReportAttendee returns the stored id, and -1 is treated as a failed
                    // save. A failed save leaves the list unrebuilt.
                    boolean success = SqlManager.getInstance().saveReportAttendee(re) != -1;
                    if (success) {
                        // Refills scrolled to the edited row's index, without putting any row into
                        // editing.
                        fillAdapter(indexCopy, -1);
                    }
                }
            });
            
            // Remembers the row whose id matches the requested one, so editing can start after the
            // list is rebuilt.
            if (r.getId() == focusAttendeesId) {
                focusElement = rae;
            }
            list.add(rae);
            
            iii++;
        }
        list.add(
                // Plus button
                new EDButtonElement(getActivity(), getString(R.string.button_add_attendee), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addReportAttendee();
                    }
                })
        );
        
        // Display items
        adapter.clear();
        adapter.addItems(list);
        this.list.setAdapter(adapter);
        this.list.setSelection(scrollPosition);
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
        
        // Editing starts only after the adapter holds the new rows and the selection is set, not
        // while elements are still being built.
        if (focusElement != null) {
            focusElement.startEditing();
        }
    }
    
    /**
     * Add one line for Attendee input.
     */
    private void addReportAttendee() {
        ReportAttendee e = new ReportAttendee(-1, buildersEntryId, null, "",
                SqlManager.getHighestPosForTable("entry_attendee", -1));
        // The returned id identifies the new row and is passed to fillAdapter so that row opens
        // for editing.
        int attendeesId = SqlManager.getInstance().saveReportAttendee(e);
        
        // The count is read before the refill, so it points at the plus button. For example, with
        // one attendee the old count is 2, and the new list holds attendees at 0 and 1 and the
        // plus button at 2.
        fillAdapter(list.getCount(), attendeesId); // Scroll to bottom (end of list) and focus new attendee
    }
    
    /**
     * Show action mode (contextual action bar) for deleting entries.
     */
    private void showActionModeDelete() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Create actionMode menu
                final MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreportattendees_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                // Set here, once the mode has actually started, rather than when the menu item is
                // tapped.
                actionModeEnabled = true;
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
                    // Delete selected attendee(s)
                    List<EDElement> removed = adapter.removeSelectedItems();
                    for (EDElement e : removed) {
                        ReportAttendee attendees = ((ReportAttendeeElement) e).getReportAttendee();
                        if (attendees != null) {
                            SqlManager.getInstance().deleteReportAttendee(attendees);
                        }
                    }
                    
                    // Finish mode after removing
                    if (adapter.getCount() == 1 && mode != null) {
                        mode.finish();
                    }
                    
                    return true;
                }
                return false;
            }
            
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every exit from the mode, including the finish in onDestroy. It restores
                // the standard layout and clears the flag.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }
}
