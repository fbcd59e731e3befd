/*
 * Shows the extra orders stored for one builders entry as an editable list and keeps that list in
 * step with the database through SqlManager. fillAdapter rereads every row for buildersEntryId and
 * wraps each in a ReportExtraOrderElement whose change listener saves and reloads. It then appends
 * an add button as the last row, so after a reload the adapter count is the number of orders plus
 * one. Deletion runs in a support action mode that switches the adapter to its delete layout.
 * actionModeEnabled records that mode so onResume can reopen it and onDestroy can close it.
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
import de.dortabex.models.ReportExtraOrder;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportExtraOrderElement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BuilderReportExtraOrdersFragment extends Fragment {

    /**
     * Stays -1 when the arguments carry no buildersEntryId; every query, insert and reload uses
     * this value.
     */
    private int buildersEntryId = -1;
    private ArrayList<ReportExtraOrder> arrayList;
    private EDAdapter adapter;
    private ListView list;
    private TextView textEmpty;
    private ActionMode actionMode;
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode, so it is true only while the
     * delete mode is open.
     */
    private boolean actionModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps adapter and actionModeEnabled across configuration changes,
        // which lets onResume restore an open delete mode.
        setRetainInstance(true);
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
        // Every resume rereads the database and scrolls back to the first row.
        fillAdapter(0);
        if (actionModeEnabled) {
            showActionModeDelete();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Finishing the mode runs onDestroyActionMode, which puts the adapter back to the
            // standard layout and clears the flag.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builderreport_extraorders, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        textEmpty = view.findViewById(android.R.id.empty);
        // The count includes the add button, so more than one item means at least one order. On
        // first creation the adapter is still empty, so the empty text shows until fillAdapter
        // runs in onResume.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportextraorders, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            addExtraOrder();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void addExtraOrder() {
        ReportExtraOrder reportExtraOrder = new ReportExtraOrder(-1, buildersEntryId, null, "", SqlManager.getHighestPosForTable("entry_task", 2));
        SqlManager.getInstance().saveReportExtraOrder(reportExtraOrder);
        // The count is read before the reload and includes the button row. With 2 orders it passes
        // 3, which after the reload is the index of the add button just below the new order.
        fillAdapter(list.getCount());
    }

    private void showActionModeDelete() {
        // The cast requires the host to be an AppCompatActivity, because the support action mode
        // is started from it.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater f = mode.getMenuInflater();
                f.inflate(R.menu.menu_fragment_builderreportextraorders_actionmode, menu);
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
                    // removeSelectedItems takes the chosen elements out of the adapter and returns
                    // them; the order behind each one is then deleted, skipping elements that
                    // carry no order.
                    List<EDElement> selected = adapter.removeSelectedItems();
                    for (EDElement edElement : selected) {
                        ReportExtraOrderElement edElementReportExtraOrder = (ReportExtraOrderElement) edElement;
                        ReportExtraOrder reportExtraOrder = edElementReportExtraOrder.getReportExtraOrder();
                        if (reportExtraOrder != null) {
                            SqlManager.getInstance().deleteReportExtraOrder(reportExtraOrder);
                        }
                    }
                    // A count of 1 means only the add button is left, so the mode closes itself
                    // once nothing remains to delete.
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
     * Rebuilds the whole adapter from the database and scrolls to selection; it uses list and
     * textEmpty, so it must run after onCreateView. Each element captures its own index, so saving
     * the third order reloads the list at position 2.
     */
    private void fillAdapter(final int selection) {
        arrayList = SqlManager.getInstance().getReportExtraOrders(buildersEntryId);
        List<EDElement> edElements = new ArrayList<>();
        int index = 0;
        for (ReportExtraOrder reportExtraOrder : arrayList) {
            final int selectivePos = index;
            edElements.add(new ReportExtraOrderElement(getFragmentManager(), getActivity(), reportExtraOrder, new ReportExtraOrderElement.OnReportExtraOrderChangedListener() {
                @Override
                public void onReportExtraOrderChanged(ReportExtraOrder reportExtraOrder) {
                    L.d("onReportExtraOrderChanged");
                    // The list is reloaded only when the save reports success; a failed save
                    // leaves the rows as they were.
                    if (SqlManager.getInstance().saveReportExtraOrder(reportExtraOrder)) {
                        fillAdapter(selectivePos);
                    }
                }
            }));
            index++;
        }
        edElements.add(new EDButtonElement(getActivity(), getString(R.string.button_add_extraorder), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExtraOrder();
            }
        }));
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
