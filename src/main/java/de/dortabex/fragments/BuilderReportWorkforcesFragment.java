/*
 * Lists the workforces stored for one builders entry, whose id arrives in the fragment arguments,
 * followed by a button row that adds another workforce. fillAdapter reads the workforces from
 * SqlManager and wraps each in a row whose change listener saves through SqlManager and rebuilds
 * the list. It can also open one row for editing by id. A new workforce is saved first, then the
 * list is rebuilt with the new row opened. A delete action mode, reopened in onResume for a
 * retained instance, removes selected rows from the adapter and deletes their workforces from the
 * database.
 */
package de.dortabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.models.ReportWorkforce;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportWorkforceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasse zum Bearbeiten von Arbeitskräften
 */
public class BuilderReportWorkforcesFragment extends Fragment {

    private ListView list;
    private EDAdapter adapter;
    private ActionMode actionMode;
    /**
     * True while the delete action mode is open. onResume reads it to reopen the mode and
     * onDestroy reads it to finish the mode.
     */
    private boolean actionModeEnabled;
    private boolean editDayWork;
    /**
     * Stays -1 when the arguments carry no buildersEntryId, and that value is then used both for
     * the query and for new workforces.
     */
    private int buildersEntryId = -1;
    /**
     * Empty-state text, shown while only the button row is in the list.
     */
    private TextView textEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and actionModeEnabled across recreation, so
        // onResume can restore delete mode.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("buildersEntryId")) {
            buildersEntryId = arguments.getInt("buildersEntryId");
        }

        adapter = new EDAdapter();
        actionModeEnabled = false;
        editDayWork = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from the database on each resume, scrolled to the top, with no row
        // opened.
        fillAdapter(0, -1);
        if (actionModeEnabled) {
            showActionModeDelete();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Finishing the mode triggers onDestroyActionMode, which restores the standard layout.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_builderreport_workforces, container, false);

        list = rootView.findViewById(android.R.id.list);
        textEmpty = rootView.findViewById(android.R.id.empty);
        // The threshold is 1 because the button row is always present. Before the first
        // fillAdapter the adapter is empty and the text shows.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportworkforces, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addReportWorkforce();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds all rows, scrolls to index pos, and opens the workforce whose id equals editPos.
     * Workforce rows start at index 0, so saving the second workforce rebuilds the list and
     * scrolls back to index 1.
     */
    private void fillAdapter(int pos, int editPos) {
        List<EDElement> listElements = new ArrayList<>();

        List<ReportWorkforce> reportWorkforces = SqlManager.getInstance().getReportWorkforces(buildersEntryId);
        ReportWorkforceElement editElement = null;
        int counter = 0;
        for (ReportWorkforce reportWorkforce : reportWorkforces) {

            int finalCounter = counter;
            ReportWorkforceElement reportWorkforceElement = new ReportWorkforceElement(getFragmentManager(),
                    getClass().getSimpleName(), getActivity(), reportWorkforce, new ReportWorkforceElement.OnReportWorkforceChangedListener() {
                @Override
                public void onReportWorkforceChanged(ReportWorkforce rworkforce) {
                    // Saving a change ends the editing state that fillAdapter set when it opened a
                    // row.
                    editDayWork = false;
                    int id = SqlManager.getInstance().saveReportWorkforce(rworkforce);
                    if (id != -1) {
                        fillAdapter(finalCounter, -1);
                    }
                }
            });
            if (reportWorkforce.getId() == editPos) {
                editElement = reportWorkforceElement;
            }

            listElements.add(reportWorkforceElement);

            counter++;
        }

        // The button row is appended after all workforces, which is why the count checks in this
        // class compare against 1.
        EDButtonElement buttonElement = new EDButtonElement(getActivity(), getString(R.string.button_add_workforce), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes the flag synchronously, so it is stored before
                // addReportWorkforce rebuilds the list and opens the new row.
                getActivity().getSharedPreferences("reportDayWork", Context.MODE_PRIVATE).edit()
                        .putBoolean("ReportDayWorkElementVisible", false).commit();
                addReportWorkforce();
            }
        });
        listElements.add(buttonElement);

        adapter.clear();
        adapter.addItems(listElements);
        list.setAdapter(adapter);
        list.setSelection(pos);
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        // Only the row whose id matched editPos is opened, and the editing state is marked first.
        if (editElement != null) {
            editDayWork = true;
            editElement.startEditing(true);
        }
    }

    private void addReportWorkforce() {
        // The position for the new workforce comes from SqlManager's highest position in the
        // entry_workforce table and is stored as the last constructor value.
        int posrw = SqlManager.getHighestPosForTable("entry_workforce", -1);

        ReportWorkforce reportWorkforce = new ReportWorkforce(-1, buildersEntryId, null, "", 0, "", 0d, posrw);
        int id = SqlManager.getInstance().saveReportWorkforce(reportWorkforce);
        // list.getCount() scrolls to the end of the list, and the id returned by the save opens
        // the new row for editing.
        fillAdapter(list.getCount(), id);
    }

    private void showActionModeDelete() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreportworkforce_actionmode, menu);
                mode.setTitle(R.string.action_delete);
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
                    // The returned elements were dropped from the adapter. Each is cast to a
                    // workforce row and its workforce is deleted in the database.
                    List<EDElement> deletedElements = adapter.removeSelectedItems();
                    for (EDElement element : deletedElements) {
                        ReportWorkforce reportWorkforce = ((ReportWorkforceElement) element).getReportWorkforce();
                        if (reportWorkforce != null) {
                            SqlManager.getInstance().deleteReportWorkforce(reportWorkforce);
                        }
                    }
                    if (adapter.getCount() == 1 && mode != null) { // 1 because button element
                        mode.finish();
                    }
                    // The empty text shows again once only the button row is left.
                    if (adapter.getCount() > 1) {
                        textEmpty.setVisibility(View.GONE);
                    } else {
                        textEmpty.setVisibility(View.VISIBLE);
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
