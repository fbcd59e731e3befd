/*
 * Shows the machines stored for one builder's report entry as an editable list that ends with an
 * add button, and lets the user add, edit and delete them. fillAdapter reloads every machine of
 * buildersEntryId from SqlManager and rebuilds the single shared adapter. It runs on resume, after
 * an add and after each saved edit, so the list follows the database. A delete action mode
 * switches the adapter to its delete layout and removes the selected rows from both the adapter
 * and the database. Its state is kept in actionModeEnabled, so onResume can reopen the mode and
 * onDestroy can close it.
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
import de.dortabex.models.ReportMachine;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportMachineElement;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the machines of a builder's report entry
 */
public class BuilderReportMachinesFragment extends Fragment {
    // Entry ID
    private int buildersEntryId = -1;
    /**
     * True while the delete action mode is open; set in onCreateActionMode, cleared in
     * onDestroyActionMode, and read on resume and destroy.
     */
    private boolean actionModeEnabled;
    private ActionMode actionMode;

    /**
     * View references are set in onCreateView and used by fillAdapter, so the list can only be
     * filled once the view exists.
     */
    private ListView list;
    private EDAdapter adapter;
    private TextView textEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the adapter and the action-mode flag when the activity is
        // recreated, so this setup runs once while onCreateView can run again for each new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Get the arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("buildersEntryId")) {
                // Without this argument the id stays -1, and the list is loaded for that id.
                buildersEntryId = args.getInt("buildersEntryId");
            }
        }

        adapter = new EDAdapter();
        actionModeEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads from the database, scrolls to the top and opens no row for editing.
        fillAdapter(0, -1);

        if (actionModeEnabled) {
            // If the flag is still set from before, the delete mode is started again on the
            // current activity.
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
        View view = inflater.inflate(R.layout.fragment_builderreport_machines, container, false);

        list = (ListView) view.findViewById(android.R.id.list);
        textEmpty = (TextView) view.findViewById(android.R.id.empty);

        // After a fill, the adapter ends with the add button, so a count of 1 means no machines;
        // on the first view the adapter is still empty (count 0), which also shows the empty text.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportmachines, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_new) {
            addReportMachine();
            return true;
        }
        if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * position is the row to scroll to; editMachine is the database id of a machine whose row
     * opens in edit mode, or -1 for none. Each call builds all elements anew and replaces the
     * adapter content.
     */
    private void fillAdapter(final int position, int editMachine) {
        // Create the list
        List<EDElement> items = new ArrayList<>();

        ReportMachineElement selectedMachineElement = null;
        int i = 0;
        for (final ReportMachine machine : SqlManager.getInstance().getReportMachines(buildersEntryId)) {
            // Each listener keeps its own row index, so after a save the list scrolls back to that
            // row; saving the third machine calls fillAdapter(2, -1).
            final int j = i;
            ReportMachineElement element =
                    new ReportMachineElement(
                            getFragmentManager(),
                            getClass().getSimpleName(),
                            getActivity(),
                            machine,
                            new ReportMachineElement.OnReportMachineChangedListener() {
                                @Override
                                public void onReportMachineChanged(ReportMachine reportMachine) {
                                    // Save data
                                    if (SqlManager.getInstance().saveReportMachine(reportMachine) != -1) {
                                        // A save result of -1 is taken as failure and leaves the
                                        // list unchanged.
                                        fillAdapter(j, -1);
                                    }
                                }
                            }
                    );
            i++;

            // Matches the machine just created by addReportMachine so its row can open for
            // editing.
            if (machine.getId() == editMachine) {
                selectedMachineElement = element;
            }

            items.add(element);
        }

        // Add button for adding new entries
        items.add(new EDButtonElement(getActivity(), getString(R.string.button_add_machine), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addReportMachine();
            }
        }));

        adapter.clear();
        adapter.addItems(items);
        list.setAdapter(adapter);
        list.setSelection(position);

        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        // Editing starts only after the new items are in the adapter and the list.
        if (selectedMachineElement != null) {
            selectedMachineElement.startEditing();
        }
    }

    /**
     * Saves an empty machine at once so it gets a database id, with its position taken from
     * getHighestPosForTable for the equipment table. The list is then rebuilt and scrolled to the
     * old item count. With 3 machines the old count is 4, which after the rebuild is the add
     * button's index, right below the new machine at index 3.
     */
    private void addReportMachine() {
        ReportMachine reportMachine =
                new ReportMachine(-1,
                        buildersEntryId,
                        "",
                        "",
                        null,
                        null,
                        null,
                        0,
                        0,
                        "",
                        "",
                        SqlManager.getHighestPosForTable("entry_equipment", -1)
                );
        // The returned id is passed on as editMachine so the new row opens for editing.
        int machineId = SqlManager.getInstance().saveReportMachine(reportMachine);

        fillAdapter(list.getCount(), machineId);
    }

    private void showActionModeDelete() {
        // Set the ActionMode
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreportmachines_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;

                // Set layout type to delete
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
                    // removeSelectedItems takes the selected rows out of the adapter and returns
                    // them; each one's machine is then deleted from the database.
                    for (EDElement reportMachine : adapter.removeSelectedItems()) {
                        ReportMachine machine = ((ReportMachineElement) reportMachine).getReportMachine();
                        if (machine != null) {
                            SqlManager.getInstance().deleteReportMachine(machine);
                        }
                    }

                    // If the list will be empty, destroy the action mode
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
                // Set layout type back to standard
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                // Clearing the flag here covers every way the mode ends, including finish() from
                // onDestroy or after the last delete.
                actionModeEnabled = false;
            }
        });
    }
}
