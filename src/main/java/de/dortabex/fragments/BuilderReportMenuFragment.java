package de.dortabex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.adapters.BuilderReportMenuAdapter;
import de.dortabex.models.BuilderReportMenuCategory;
import de.dortabex.models.BuilderReportMenuItem;
import de.dortabex.persistence.SqlManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BuilderReportMenuFragment extends ListFragment {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private BuilderReportMenuAdapter adapter;

	private List<Object> menuitems;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 * 
		 * @param fragmentname
		 *            The tag of the selected item.
		 * @param title
		 *            The title of the selected item.
		 */
		public void onItemSelected(String fragmentname, String title);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String fragmentname, String title) {

		}
	};

	/**
	 * Mandatory constructor for instantiating the fragment.
	 */
	public BuilderReportMenuFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps the menu items and mActivatedPosition across configuration
		// changes. The menu list is therefore built once per instance, not per activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Category headers and selectable entries share one list, so adapter positions count both
		// kinds. Only BuilderReportMenuItem rows carry a fragment tag; each tag is the simple
		// class name of the section fragment.
		menuitems = new ArrayList<Object>();
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.buildingstate)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.daydata),
				BuilderReportDayDataFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.effortstate),
				BuilderReportEffortStateFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.acceptances),
				BuilderReportAcceptancesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.specialincidents),
				BuilderReportSpecialIncidentsFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.attendants)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.persons),
				BuilderReportAttendeesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.jobsitemanning),
				BuilderReportWorkforcesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.disturbances)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.deficiencies_company),
				BuilderReportDeficienciesFragment.class.getSimpleName()));
		// The general deficiencies entry exists only when SqlManager.hasNewDefiencyHandle() is
		// false. Every later entry sits one position lower when it is present, so saved and
		// default positions refer to different entries in the two cases.
		if (!SqlManager.hasNewDefiencyHandle())
			menuitems.add(new BuilderReportMenuItem(getString(R.string.deficiencies_general),
					BuilderReportGeneralDeficienciesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.obstructions),
				BuilderReportObstructionsFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.delays),
				BuilderReportDelaysFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.buildingprocess)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.buildingmeasures),
				BuilderReportBuildingMeasuresFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.instructions),
				BuilderReportInstructionsFragment.class.getSimpleName()));
		menuitems
				.add(new BuilderReportMenuItem(getString(R.string.interventionstructures),
						BuilderReportInterventionStructureFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.memoranda)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.extraorders),
				BuilderReportExtraOrdersFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.telephonenotices),
				BuilderReportTelephoneNoticesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.concerns),
				BuilderReportConcernsFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.checkups),
				BuilderReportCheckupsFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.othernotes),
				BuilderReportOtherNoticesFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.materials)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.materials),
				BuilderReportMaterialsFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.testspecimen_menu),
				BuilderReportTestSpecimenFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.plans)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.plans),
				BuilderReportPlansFragment.class.getSimpleName()));
		menuitems.add(new BuilderReportMenuCategory(getString(R.string.machines)));
		menuitems.add(new BuilderReportMenuItem(getString(R.string.machines),
				BuilderReportMachinesFragment.class.getSimpleName()));

	}

	@Override
	public void onPause() {
		super.onPause();
		// In single-pane mode the adapter's highlighted row is cleared when leaving, so the menu
		// shows no selection on return. The cast requires the host to be a BuilderReportActivity.
		if (!((BuilderReportActivity) getActivity()).mTwoPane)
			adapter.setSelectedIndex(-1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_builderreportmenu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is rebuilt with the current activity for every new list view, including the
		// one created after a configuration change.
		adapter = new BuilderReportMenuAdapter(getActivity(), menuitems);
		setListAdapter(adapter);
		// Single choice mode is needed so that setItemChecked marks exactly one row as activated.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		boolean mTwoPane = ((BuilderReportActivity) getActivity()).mTwoPane;

		if (mTwoPane && mActivatedPosition != -1)
			adapter.setSelectedIndex(mActivatedPosition);

		// This runs only in two-pane mode when nothing is activated yet. Here -1 equals
		// ListView.INVALID_POSITION. onViewCreated runs before this method and may already have
		// restored a saved position, which skips this default selection.
		if (mTwoPane && mActivatedPosition == -1) {
			// Position 1 is the first entry, the day data item, because position 0 is the building
			// state category header. Reordering the list above must keep a selectable entry at
			// this index.
			mActivatedPosition = 1;
			setActivatedPosition(mActivatedPosition);
			adapter.setSelectedIndex(mActivatedPosition);
			Object item = adapter.getItem(mActivatedPosition);
			// This guard keeps a category header at the default position from being passed to the
			// host as a selection.
			if (item instanceof BuilderReportMenuItem)
				mCallbacks.onItemSelected(((BuilderReportMenuItem) item).getTag(),
						((BuilderReportMenuItem) item).getTitle());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// This fails fast at attach time instead of on the first click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only for a valid position, so a missing key on restore means nothing
		// was activated.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row. Any other position is checked, and
	 * single choice mode unchecks the old one. The field always ends up holding the argument.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// The adapter's own selected index and the list's checked state are both updated so the
		// highlight and the activation stay in step.
		adapter.setSelectedIndex(position);
		setActivatedPosition(position);

		// The fragment tag comes from the clicked row view's tag, and the title from its R.id.text
		// view. Both must be set on every selectable row.
		String tag = (String) view.getTag();
		TextView tview = (TextView) view.findViewById(R.id.text);
		mCallbacks.onItemSelected(tag, tview.getText().toString());
	}
}
