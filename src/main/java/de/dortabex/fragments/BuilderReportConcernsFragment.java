/*
 * Shows the report concerns stored by SqlManager for one builders entry as editable list elements,
 * followed by a button that adds a new concern. Adding or editing a concern writes to the database
 * and rebuilds the whole list through fillAdapter. The delete menu item starts an action mode that
 * switches the adapter to its delete layout and removes the selected concerns from the database.
 * The instance is retained, so the adapter and the actionModeEnabled flag survive recreation, and
 * onResume reopens delete mode if it was active.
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
import de.dortabex.models.ReportConcern;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.custom.ReportConcernElement;

import java.util.ArrayList;
import java.util.List;

public class BuilderReportConcernsFragment extends Fragment{

	private EDAdapter adapter;
	private ListView list;
	private TextView textEmpty;
	private ArrayList<ReportConcern> arrayList;

	/**
	 * Stays -1 when the arguments carry no "buildersEntryId"; it is used both to load concerns and
	 * as the owner of new ones.
	 */
	private int buildersEntryId = -1;

	private ActionMode actionMode;
	private boolean actionModeEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("buildersEntryId")) buildersEntryId = bundle.getInt("buildersEntryId");
		actionModeEnabled = false;
		adapter = new EDAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		fillAdapter(0);
		// The flag outlives the old activity's action mode, so delete mode is started again on the
		// new activity.
		if (actionModeEnabled) showActionModeDelete();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guarded by the flag because actionMode is only assigned once showActionModeDelete has
		// run.
		if (actionModeEnabled) actionMode.finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View source = inflater.inflate(R.layout.fragment_builderreport_concerns, container, false);

		// Find list view contained in the layout
		list = (ListView)source.findViewById(android.R.id.list);
		list.setClickable(false);

		// Find empty view and decide if to show
		textEmpty = (TextView)source.findViewById(android.R.id.empty);
		// The add button is always the last item, so a count of 1 means no concerns; on first
		// creation the adapter is still empty (count 0) and the empty text shows.
		if (adapter.getCount() > 1) textEmpty.setVisibility(View.GONE);
		else textEmpty.setVisibility(View.VISIBLE);

		return source;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_builderreportconcerns, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_new) {
			addConcern();
			return true;
		}
		else if (menuItem.getItemId() == R.id.action_delete) {
			showActionModeDelete();
			return true;
		}
		else return super.onOptionsItemSelected(menuItem);
	}

	private void addConcern() {
		// The new concern gets id -1 and empty text; its position comes from the highest position
		// SqlManager finds for "entry_concern".
		ReportConcern reportConcern = new ReportConcern(-1, buildersEntryId, null, "", SqlManager.getHighestPosForTable("entry_concern", -1));
		SqlManager.getInstance().saveReportConcern(reportConcern);
		// The old count becomes the add button's new index: with 2 concerns plus the button the
		// count is 3, the new concern lands at index 2 and the button at 3.
		fillAdapter(list.getCount());
	}

	private void showActionModeDelete() {
		actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.menu_fragment_builderreportconcerns_actionmode, menu);
				mode.setTitle(R.string.action_delete);
				// Set here rather than in showActionModeDelete, and cleared only in
				// onDestroyActionMode, so it tracks whether the mode is really shown.
				actionModeEnabled = true;
				adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem actionMenuItem) {
				if (actionMenuItem.getItemId() == R.id.action_delete_actionmode) {
					// Each removed element is cast to ReportConcernElement, so only concern
					// elements may be selectable.
					List<EDElement> selectedElements = adapter.removeSelectedItems();
					for (EDElement element : selectedElements) {
						ReportConcern reportConcern = ((ReportConcernElement)element).getReportConcern();
						if (reportConcern != null) SqlManager.getInstance().deleteReportConcern(reportConcern);
					}
					if (adapter.getCount() == 1 && mode != null) { // Only the add button (not deletable) is left
						mode.finish();
					}
					return true;
				}
				else return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
				actionModeEnabled = false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});
	}

	/**
	 * position is the list index selected after the rebuild, so the view stays near the changed
	 * row.
	 */
	private void fillAdapter(final int position) {
		arrayList = SqlManager.getInstance().getReportConcerns(buildersEntryId);
		List<EDElement> list = new ArrayList<>();
		int i = 0;
		for (final ReportConcern reportConcern : arrayList) {
			// Captures this element's index so that, after a successful save, the rebuilt list
			// scrolls back to the edited concern.
			final int finalI = i;
			list.add(new ReportConcernElement(getFragmentManager(), getActivity(), reportConcern, new ReportConcernElement.OnReportConcernChangedListener() {
				@Override
				public void onReportConcernChanged(ReportConcern reportConcern) {
					boolean result = SqlManager.getInstance().saveReportConcern(reportConcern);
					if (result) fillAdapter(finalI);
				}
			}));
			i++;
		}
		list.add(new EDButtonElement(getActivity(), getString(R.string.button_add_concern), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addConcern();
			}
		}));

		// The adapter is emptied and refilled from the freshly loaded concerns, so the list
		// mirrors the database after every add, edit or resume.
		adapter.clear();
		adapter.addItems(list);
		this.list.setAdapter(adapter);
		this.list.setSelection(position);
		if (adapter.getCount() > 1) textEmpty.setVisibility(View.GONE);
		else textEmpty.setVisibility(View.VISIBLE);
	}

}
