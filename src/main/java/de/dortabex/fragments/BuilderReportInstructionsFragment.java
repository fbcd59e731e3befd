/*
 * Lists the instructions stored for one builders entry, lets the user add, edit and delete them,
 * and writes each change through SqlManager at once. fillAdapter reads all instructions for
 * buildersEntryId and gives each a ReportInstructionElement that saves and reloads on change. It
 * ends the list with an add button, so the empty text is hidden only when the count exceeds 1. A
 * support action mode handles deletion, and actionModeEnabled lets onResume bring it back and
 * onDestroy end it.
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
import de.dortabex.models.ReportInstruction;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportInstructionElement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BuilderReportInstructionsFragment extends Fragment {

    /**
     * Defaults to -1 when the arguments lack buildersEntryId.
     */
    private int buildersEntryId = -1;
    private ArrayList<ReportInstruction> arrayList;
    private EDAdapter adapter;
    private ListView list;
    private TextView textEmpty;
    /**
     * Held so onDestroy can finish the mode this fragment started.
     */
    private ActionMode actionMode;
    private boolean actionModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("buildersEntryId")) {
                buildersEntryId = args.getInt("buildersEntryId");
            }
        }
        actionModeEnabled = false;
        adapter = new EDAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are reloaded from the database on every resume, with the list scrolled to the top.
        fillAdapter(0);
        // When the retained instance returns with delete mode still marked open, the mode is
        // started again.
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
        View view = inflater.inflate(R.layout.fragment_builderreport_instructions, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        textEmpty = view.findViewById(android.R.id.empty);
        // The adapter count includes the add button; a freshly created adapter has 0 items, so the
        // empty text shows until onResume fills it.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportinstructions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addInstruction();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void addInstruction() {
        // The new instruction is saved at once with empty text, so the reload below already
        // contains it.
        ReportInstruction reportInstruction = new ReportInstruction(-1, buildersEntryId, null, "", SqlManager.getHighestPosForTable("entry_task", 1));
        SqlManager.getInstance().saveReportInstruction(reportInstruction);
        // The count before reload, button excluded, is the index of a new instruction appended at
        // the end. For example, 2 instructions plus the button select index 2.
        fillAdapter(list.getCount() - 1);
    }

    private void showActionModeDelete() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater f = mode.getMenuInflater();
                f.inflate(R.menu.menu_fragment_builderreportinstructions_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                // Rows use the delete layout for as long as the mode is open; onDestroyActionMode
                // switches them back.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete_actionmode) {
                    // The selected elements leave the adapter first, and their instructions are
                    // then deleted from the database one by one.
                    List<EDElement> selected = adapter.removeSelectedItems();
                    for (EDElement edElement : selected) {
                        ReportInstructionElement edElementTask = (ReportInstructionElement) edElement;

                        ReportInstruction reportInstruction = edElementTask.getReportInstruction();
                        if (reportInstruction != null) {
                            SqlManager.getInstance().deleteReportInstruction(reportInstruction);
                        }
                    }

                    // With only the add button left there is nothing more to delete, so the mode
                    // ends.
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
     * Throws away all adapter rows, builds them anew from the database and scrolls to selection;
     * it needs list and textEmpty from onCreateView. selectivePos ties each element to its index,
     * so a saved edit reloads at that row, for example index 0 for the first instruction.
     */
    private void fillAdapter(final int selection) {
        arrayList = SqlManager.getInstance().getReportInstructions(buildersEntryId);
        List<EDElement> edElements = new ArrayList<>();
        int index = 0;
        for (ReportInstruction reportInstruction : arrayList) {
            final int selectivePos = index;
            edElements.add(new ReportInstructionElement(getFragmentManager(), getActivity(), reportInstruction, new ReportInstructionElement.OnReportInstructionChangedListener() {
                @Override
                public void onReportInstructionChanged(ReportInstruction reportInstruction) {
                    // A save that fails leaves the list untouched.
                    if (SqlManager.getInstance().saveReportInstruction(reportInstruction)) {
                        fillAdapter(selectivePos);
                    }
                }
            }));
            index++;
        }
        edElements.add(new EDButtonElement(getActivity(), getString(R.string.button_add_instruction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addInstruction();
            }
        }));
        // Clearing before adding keeps the adapter an exact copy of the rows just read.
        adapter.clear();
        adapter.addItems(edElements);
        list.setAdapter(adapter);
        list.setSelection(selection);
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }
}
