/*
 * Lists the report plans stored for one builders entry and lets the user add plans and delete
 * selected ones. fillAdapter loads the plans, builds one ReportPlanElement per plan plus a
 * trailing add button, and replaces the adapter contents. Saving a changed plan refills the list
 * scrolled back to that plan. Adding saves an empty plan and refills with its id so that element
 * starts editing. Deletion runs through a support action mode that switches the adapter to its
 * delete layout. actionModeEnabled records whether that mode is open, so onResume reopens it and
 * onDestroy finishes it.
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
import de.dortabex.models.ReportPlan;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportPlanElement;

import java.util.ArrayList;
import java.util.List;

public class BuilderReportPlansFragment extends Fragment
{
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;
    private TextView textEmpty;
    private ActionMode actionMode;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; because the instance is
     * retained, the flag survives recreation and onResume uses it to restart the mode.
     */
    private boolean actionModeEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("buildersEntryId")) {
            this.buildersEntryId = arguments.getInt("buildersEntryId");
        }
        adapter = new EDAdapter();
        actionModeEnabled = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs after onCreateView has assigned list and textEmpty, which fillAdapter needs; it
        // scrolls to the top and expands no plan.
        fillAdapter(0, -1);

        if (actionModeEnabled)
        {
            showActionModeDelete();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (actionModeEnabled)
        {
            // Finishing the mode runs onDestroyActionMode, which restores the standard layout and
            // clears the flag.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_builderreport_plans, container, false);
        list = view.findViewById(android.R.id.list);
        textEmpty = view.findViewById(android.R.id.empty);

        // The count includes the trailing add button, so more than 1 means at least one plan; on
        // first creation the adapter is still empty (0), so the empty text shows until onResume
        // fills it.
        if (adapter.getCount() > 1)
        {
            textEmpty.setVisibility(View.GONE);
        }
        else
        {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_builderreportplans, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_new)
        {
            addReportPlan();
            return true;
        }
        else if (item.getItemId() == R.id.action_delete)
        {
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fillAdapter(int position, int planToFocus)
    {
        List<ReportPlan> plans = SqlManager.getInstance().getReportPlans(buildersEntryId);
        List<EDElement> list = new ArrayList<>();
        ReportPlanElement expandedElement = null;

        int currentPlanNumber = 0;
        for (final ReportPlan currentPlan : plans)
        {
            // The loop index is copied into a final local so each listener scrolls back to its own
            // plan's row after a save; for example, the third plan refills at position 2.
            final int planNumber = currentPlanNumber;
            ReportPlanElement curElement = new ReportPlanElement(getFragmentManager(), getClass().getSimpleName(), getActivity(), currentPlan, new ReportPlanElement.OnReportPlanChangedListener()
            {
                @Override
                public void onReportPlanChanged(ReportPlan reportPlan)
                {
                    int valuesChanged = SqlManager.getInstance().saveReportPlan(reportPlan);

                    // A result of -1 from saveReportPlan skips the refill; any other value
                    // rebuilds the list.
                    if (valuesChanged != -1)
                    {
                        fillAdapter(planNumber, -1);
                    }
                }
            });
            // Callers pass -1 as planToFocus when no plan should be expanded; otherwise the
            // element whose plan id matches is remembered.
            if (currentPlan.getId() == planToFocus)
            {
                expandedElement = curElement;
            }
            list.add(curElement);
            currentPlanNumber++;
        }
        // The button is always appended last, which is why every empty check compares the count
        // with 1.
        list.add(new EDButtonElement(getActivity(), getString(R.string.button_add_plan), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                addReportPlan();
            }
        }));

        adapter.clear();
        adapter.addItems(list);
        this.list.setAdapter(adapter);
        this.list.setSelection(position);

        if (adapter.getCount() > 1)
        {
            textEmpty.setVisibility(View.GONE);
        }
        else
        {
            textEmpty.setVisibility(View.VISIBLE);
        }

        // Editing starts only after the element has been placed in the adapter and the adapter set
        // on the list.
        if (expandedElement != null)
        {
            expandedElement.startEditing();
        }
    }

    private void addReportPlan()
    {
        // The new plan carries id -1, this entry's id, empty texts, null values and a position
        // taken from getHighestPosForTable.
        ReportPlan plan = new ReportPlan(-1, buildersEntryId, "", "", null, null,
                "", "", SqlManager.getHighestPosForTable("entry_scheduleddelivery", -1));
        int newPlanId = SqlManager.getInstance().saveReportPlan(plan);
        // The count is read before the refill: with 3 plans it is 4 (plans plus button), and after
        // the refill index 4 is the button's new row. The value returned by saveReportPlan is used
        // as the id of the plan to expand.
        fillAdapter(list.getCount(), newPlanId);
    }

    private void showActionModeDelete()
    {
        // The cast requires the host activity to be an AppCompatActivity.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreportplans_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false tells the mode that the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.action_delete_actionmode)
                {
                    // removeSelectedItems takes the selected elements out of the adapter and
                    // returns them; the matching plans are then deleted from the database one by
                    // one, skipping any element with no plan.
                    List<EDElement> elements = adapter.removeSelectedItems();

                    for (EDElement e : elements)
                    {
                        ReportPlanElement element = (ReportPlanElement) e;
                        ReportPlan plan = element.getReportPlan();

                        if (plan != null)
                        {
                            SqlManager.getInstance().deleteReportPlan(plan);
                        }
                    }

                    // A count of 1 means only the add button is left, so the mode closes itself
                    // and onDestroyActionMode restores the standard layout.
                    if (adapter.getCount() == 1)
                    {
                        if (mode != null)
                        {
                            mode.finish();
                        }
                    }

                    if (adapter.getCount() > 1)
                    {
                        textEmpty.setVisibility(View.GONE);
                    }
                    else
                    {
                        textEmpty.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Returning to the standard layout and clearing the flag here covers every way the
                // mode ends, including the back action and finish calls.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }
}
