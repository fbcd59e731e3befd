/*
 * Lists the telephone notices of one builders entry and lets the user add notices and delete
 * selected ones. fillAdapter loads the notices into arrayList and builds one
 * ReportTelephoneNoticeElement each plus a trailing add button. It then replaces the adapter
 * contents and scrolls to a given row. A changed notice is saved and the list is refilled at that
 * notice's row. Adding saves an empty notice and refills at the end. Deletion uses a support
 * action mode with the adapter in its delete layout, and actionModeEnabled lets onResume reopen
 * the mode and onDestroy finish it.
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
import de.dortabex.models.ReportTelephoneNotice;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportTelephoneNoticeElement;

import java.util.ArrayList;
import java.util.List;

public class BuilderReportTelephoneNoticesFragment extends Fragment
{
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;
    private TextView textEmpty;
    private ActionMode actionMode;
    /**
     * Set when the action mode is created and cleared when it is destroyed; retained with the
     * instance so onResume can reopen the mode after recreation.
     */
    private boolean actionModeEnabled;
    /**
     * Holds the notices from the most recent fillAdapter call.
     */
    private ArrayList<ReportTelephoneNotice> arrayList;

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
        actionModeEnabled = false;
        adapter = new EDAdapter();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Called after onCreateView has assigned list and textEmpty, which fillAdapter uses;
        // starts scrolled to the top.
        fillAdapter(0);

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
            // Finishing runs onDestroyActionMode, which restores the standard layout.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_builderreport_telephonenotices, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);
        textEmpty = view.findViewById(android.R.id.empty);

        // The adapter count includes the add button, so more than 1 means at least one notice;
        // before the first fill the count is 0 and the empty text shows.
        if (adapter.getCount() > 1) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_fragment_builderreporttelephonenotices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_new)
        {
            addTelephoneNotice();
            return true;
        }
        else if (item.getItemId() == R.id.action_delete)
        {
            showActionModeDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addTelephoneNotice()
    {
            // The new notice has id -1, this entry's id, empty text, null values and a position
            // from getHighestPosForTable; the save result is not checked.
            SqlManager.getInstance().saveReportTelephoneNotice(new ReportTelephoneNotice(-1, buildersEntryId, "", null, null, SqlManager.getHighestPosForTable("entry_telephone_notice", -1)));
            // The count is read before the refill: with 2 notices it is 3, and after the refill
            // index 3 is the button's new row.
            fillAdapter(list.getCount());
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
                inflater.inflate(R.menu.menu_fragment_builderreporttelephonenotices_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.action_delete_actionmode)
                {
                    // Selected elements leave the adapter first, then each notice is deleted from
                    // the database; elements with no notice are skipped.
                    List<EDElement> elements = adapter.removeSelectedItems();

                    for (EDElement e : elements)
                    {
                        ReportTelephoneNoticeElement element = (ReportTelephoneNoticeElement) e;
                        ReportTelephoneNotice planSwitch = element.getReportTelephoneNotice();

                        if (planSwitch != null)
                        {
                            SqlManager.getInstance().deleteReportTelephoneNotice(planSwitch);
                        }
                    }

                    // A count of 1 means only the add button remains, so the mode closes and the
                    // standard layout returns.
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
                // Resetting here covers every way the mode ends, including back navigation and
                // finish calls.
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }

    private void fillAdapter(int position)
    {
        arrayList = SqlManager.getInstance().getReportTelephoneNotices(buildersEntryId);
        List<EDElement> list = new ArrayList<>();

        int currentPlanSwitch = 0;
        for (ReportTelephoneNotice ptn : arrayList)
        {
            // The loop index is captured so a saved notice refills the list at its own row, for
            // example row 1 for the second notice.
            final int planNumber = currentPlanSwitch;
            ReportTelephoneNoticeElement element = new ReportTelephoneNoticeElement(getFragmentManager(), getActivity(), ptn, new ReportTelephoneNoticeElement.OnReportTelephoneNoticeChangedListener()
            {
                @Override
                public void onReportTelephoneNoticeChanged(ReportTelephoneNotice reportTelephoneNotice)
                {
                    boolean valuesChanged = SqlManager.getInstance().saveReportTelephoneNotice(reportTelephoneNotice);

                    // The list is rebuilt only when saveReportTelephoneNotice returns true.
                    if (valuesChanged)
                    {
                        fillAdapter(planNumber);
                    }
                }
            });
            list.add(element);
            currentPlanSwitch++;
        }

        // The button is always the last item, which is why the empty checks compare the count with
        // 1.
        list.add(new EDButtonElement(getActivity(), getString(R.string.button_add_telephonenotice), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                addTelephoneNotice();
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
    }
}
