/*
 * Lists the acceptance records of one builder's log entry, read through SqlManager, followed by a
 * button row for adding another. Every edit, addition or deletion is written to the database
 * first. fillAdapter then rebuilds all rows from stored data, so the screen matches the database
 * after each change. A contextual action mode switches the shared adapter into a delete layout.
 * The actionModeEnabled flag tracks this mode, and because the instance is retained, onResume can
 * reopen the mode after a configuration change.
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
import de.dortabex.logging.L;
import de.dortabex.models.ReportAcceptance;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportAcceptanceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show all acceptances of a builder's log.
 */
public class BuilderReportAcceptancesFragment extends Fragment {
    
    /**
     * Id of the log entry whose acceptances are shown. It stays -1 when the arguments carry no
     * "buildersEntryId".
     */
    private int buildersEntryId;
    
    private ListView list;
    /**
     * Rows most recently loaded from the database by fillAdapter.
     */
    private ArrayList<ReportAcceptance> arrayList;
    private EDAdapter adapter;
    private TextView textEmpty;
    
    /**
     * True while the delete mode is open. After onCreate, only the action mode callback sets or
     * clears it.
     */
    private boolean actionModeEnabled;
    private ActionMode actionMode;
    
    public BuilderReportAcceptancesFragment() {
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
        
        actionModeEnabled = false;
        // The adapter is created once here rather than in onCreateView, so the retained instance
        // keeps it while views are recreated.
        adapter = new EDAdapter();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database on every resume and scrolls to the top.
        fillAdapter(0);
        
        if (actionModeEnabled) {
            // Reopens the delete mode if it was open before the fragment paused, for example
            // across a rotation.
            showActionModeDelete();
        }
        
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Finishing the mode here keeps the contextual bar from outliving the fragment.
            actionMode.finish();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builderreport_acceptances, container, false);
        
        // Initialize members
        list = (ListView) view.findViewById(android.R.id.list);
        list.setClickable(false);
        textEmpty = (TextView) view.findViewById(android.R.id.empty);
        // fillAdapter adds the plus button as the last row, so a count above one means at least
        // one acceptance exists. On first creation the adapter is still empty, and the empty text
        // stays visible until onResume fills it.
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
        inflater.inflate(R.menu.menu_fragment_builderreportacceptances, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addAcceptance();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Add one line for input.
     */
    private void addAcceptance() {
        // The new record gets id -1 and empty text fields. Saving stores it, and the list is then
        // rebuilt from the database rather than from this object.
        ReportAcceptance e = new ReportAcceptance(-1, buildersEntryId, null, "", "", "",
                SqlManager.getHighestPosForTable("entry_progress", 3));
        SqlManager.getInstance().saveReportAcceptance(e);
        
        // The count is read before the refill, so it points at the plus button. For example, with
        // two acceptances the old count is 3, and the new list holds acceptances at 0 to 2 and the
        // plus button at 3.
        fillAdapter(list.getCount()); // Scroll to bottom (end of list)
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
                inflater.inflate(R.menu.menu_fragment_builderreportacceptances_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                // The flag is set here rather than in showActionModeDelete, so it becomes true
                // only once the mode has actually started.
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
                    // Delete selected acceptance(s)
                    List<EDElement> removed = adapter.removeSelectedItems();
                    for (EDElement e : removed) {
                        ReportAcceptance acceptance = ((ReportAcceptanceElement) e).getReportAcceptance();
                        if (acceptance != null) {
                            SqlManager.getInstance().deleteReportAcceptance(acceptance);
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
                // Runs however the mode ends, including the finish call in onDestroy. It restores
                // the standard layout and clears the flag.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }
    
    /**
     * Reads data from database and adds the default plus button.
     *
     * @param scrollPosition List position to be scrolled to.
     */
    private void fillAdapter(int scrollPosition) {
        // The database is the only source of rows. The adapter is cleared and fully refilled on
        // every call.
        arrayList = SqlManager.getInstance().getReportAcceptances(buildersEntryId);
        final List<EDElement> list = new ArrayList<EDElement>();
        int iii = 0;
        for (ReportAcceptance acceptance : arrayList) {
            // Build elements to display
            final int indexCopy = iii;
            list.add(
                    // Element itself
                    new ReportAcceptanceElement(getFragmentManager(), getActivity(), acceptance,
                            new ReportAcceptanceElement.OnReportAcceptanceChangedListener() {
                                @Override
                                public void onReportAcceptanceChanged(ReportAcceptance e) {
                                    L.d("onReportAcceptanceChanged");
                                    boolean success = SqlManager.getInstance().saveReportAcceptance(e);
                                    // The list is rebuilt only after a successful save. If the
                                    // save fails, no refill happens.
                                    if (success) {
                                        fillAdapter(indexCopy);
                                    }
                                }
                            })
            );
            
            iii++;
        }
        list.add(
                // Plus button
                new EDButtonElement(getActivity(), getString(R.string.button_add_acceptance), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addAcceptance();
                    }
                })
        );
        
        // Display items
        adapter.clear();
        adapter.addItems(list);
        // The adapter is set on the list again before setSelection moves to the requested
        // position.
        this.list.setAdapter(adapter);
        this.list.setSelection(scrollPosition);
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }
    
}
