/*
 * Shows the stored people and companies in two swipeable tabs that share one CompanyListAdapter.
 * The adapter is attached to whichever tab's ListView matches the current category, and a cursor
 * loader fills it with rows. reloadData passes the current category and search term to the loader
 * and forces a new load; tab switches, search input, "SYNCREADY" broadcasts, deletions and
 * returning dialogs all call it. New entries come either from a picked address-book contact, which
 * getCompanyFromContactUri turns into a Company and saves, or from an edit dialog. In
 * add-and-return mode the new company id is handed to the calling activity, which is then
 * finished.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.devspark.appmsg.AppMsg;
import com.viewpagerindicator.TitlePageIndicator;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.adapters.CompanyListAdapter;
import de.dortabex.adapters.CompanyListCursorLoader;
import de.dortabex.adapters.SynchronizationPageAdapter;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabCompanyListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener
{
	/**
	 * Index of the tab shown first, derived from category in onCreate: category 1 gives tab 0 and
	 * category 2 gives tab 1.
	 */
	private int								page;

	/**
	 * 1 means persons and 2 means companies. It decides which ListView holds the adapter, what the
	 * loader filters on, and the category given to dialogs and imported contacts. onPageSelected
	 * updates it on every tab change.
	 */
	private int								category;
	/**
	 * List position to select after the next load finishes; onLoadFinished sets it back to 0 once
	 * it has been applied.
	 */
	private int								scrollToIndex			= -1;
	/**
	 * Company id to scroll to, set after an edit or an import; -1 means none. onLoadFinished turns
	 * it into scrollToIndex once the new cursor contains the row, then sets it back to -1.
	 */
	private int								scrollToCompanyId		= -1;
	private ViewPager						mViewPager;
	private ListView						listPersons;
	private ListView						listTrades;
	/**
	 * The same adapter serves both tabs, so at any moment only the ListView of the current
	 * category is attached to it.
	 */
	private CompanyListAdapter				companyListAdapter;
	private CompanyOutputFormat.CompanyOutputFormatType	outputFormatType;
	private SynchronizationPageAdapter				mAdapter;
	private BroadcastReceiver				broadcastreceiver;
	/**
	 * Read from the "addCompany" argument. When true, the creation flow opens at once and the new
	 * company id is returned to the calling activity.
	 */
	private boolean							addCompany;
	private ActionMode						actionMode;
	/**
	 * True while the delete action mode is shown; onResume uses it to reopen that mode and
	 * onDestroy uses it to finish it.
	 */
	private boolean							actionModeEnabled;
	/**
	 * Current filter text, where "" means no filter; it is pushed into the loader by reloadData.
	 */
	private String							searchTerm;
	private SearchView						searchView;
	/**
	 * Remembers that search mode was active, so onResume can expand the search view again with the
	 * previous query.
	 */
	private boolean							searchIsEnabled;

	/**
	 * Stays null until the loader manager calls onCreateLoader; until then reloadData only
	 * reattaches the adapter.
	 */
	private CompanyListCursorLoader			loader;

	public final static int					REQUEST_RELOAD_COMPANY_LIST	= 1000;
	public final static int					REQUEST_CONTACT				= 2000;
	public final static int					REQUEST_CODE_NEW_COMPANY_AND_RETURN	= 3000;
	/**
	 * Evaluates to 4000; each request code tells onActivityResult which flow produced the result.
	 */
	public final static int					REQUEST_CONTACT_AND_RETURN	= REQUEST_CODE_NEW_COMPANY_AND_RETURN + 1000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The retained instance keeps fields such as searchTerm and actionModeEnabled across
		// activity recreation, which lets onResume restore search and delete mode.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null)
		{
			// Only categories 1 and 2 are mapped to a tab and an output format; category 1 uses
			// person formatting and category 2 uses company formatting.
			if (args.containsKey("category"))
			{
				category = args.getInt("category");
				if (category == 1)
				{
					page = 0;
					outputFormatType = CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON;
				}

				if (category == 2)
				{
					page = 1;
					outputFormatType = CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY;
				}
			}

			if (args.containsKey("addCompany"))
			{
				addCompany = args.getBoolean("addCompany");
			}
			else
			{
				addCompany = false;
			}
		}
		else
		{
			// Without arguments the fragment opens on the persons tab.
			outputFormatType = CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON;
			category = 1;
			page = 0;
		}

		// The adapter starts with no cursor; rows arrive later through changeCursor in
		// onLoadFinished.
		companyListAdapter = new CompanyListAdapter(getActivity(), null, outputFormatType);
		actionModeEnabled = false;
		searchTerm = "";
		searchIsEnabled = false;

		// Reloads the list whenever a "SYNCREADY" local broadcast arrives. The reload is posted to
		// the UI thread because it touches ListViews, and it is skipped when the fragment has no
		// activity.
		broadcastreceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							reloadData();
						}
					});
				}
			}
		};
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The receiver is registered only while the fragment is resumed; onPause removes it again.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastreceiver, new IntentFilter("SYNCREADY"));

		// Reopens delete mode after a recreation, since the retained flag is still true.
		if (actionModeEnabled)
		{
			showActionModeDelete();
		}

		if (searchIsEnabled)
		{
			L.d("searchIsEnabled");
			// searchView was assigned in onCreateOptionsMenu. Passing false to setQuery restores
			// the text without submitting it.
			searchView.onActionViewExpanded();
			searchView.setQuery(searchTerm, false);
			searchView.setIconified(false);
		}

		companyListAdapter.notifyDataSetChanged();

		// Restarting loader 0 calls onCreateLoader again, so each resume builds a fresh loader for
		// the current category and replaces the loader field.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastreceiver);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastreceiver);

		// Close action mode
		if (actionModeEnabled)
		{
			// Finishing the mode also runs onDestroyActionMode, which restores the normal row
			// layout.
			actionMode.finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Setup UI
		View rootView = inflater.inflate(R.layout.fragment_tabcompanylist, container, false);

		getActivity().setTitle(R.string.companylist);

		// Setup paging for tabs
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Page order sets the tab positions: index 0 holds persons and index 1 holds companies,
		// matching the mapping in onPageSelected.
		List<View> views = new ArrayList<View>();

		View v;

		// 1st TAB: Persons
		v = inflater.inflate(R.layout.view_tabcompanylist_list, null);
		listPersons = (ListView) v.findViewById(R.id.list);
		listPersons.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The clicked row's tag is read as the Integer id of the company to edit.
				editCompany((Integer) v.getTag());
			}
		});
		// Each page view carries its title text as its tag.
		v.setTag(getString(R.string.header_persons));
		views.add(v);

		// 2nd TAB: Trades
		v = inflater.inflate(R.layout.view_tabcompanylist_list, null);
		listTrades = (ListView) v.findViewById(R.id.list);
		listTrades.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				editCompany((Integer) v.getTag());
			}
		});
		v.setTag(getString(R.string.header_company));
		views.add(v);

		// Only the list of the starting category gets the adapter; the other list stays empty
		// until the user switches to it.
		if (category == 1)
		{
			// Adapter is the same here (the listview simply displays another
			// cursor)
			listPersons.setAdapter(companyListAdapter);
		}
		else
		{
			listTrades.setAdapter(companyListAdapter);
		}

		// Create Paging Adapter
		mAdapter = new SynchronizationPageAdapter(views);
		// Set Adapter to ViewPager
		mViewPager.setAdapter(mAdapter);
		// Linking the Titlepageindicator to the ViewPager
		TitlePageIndicator indicator = (TitlePageIndicator) rootView.findViewById(R.id.titles);
		indicator.setViewPager(mViewPager);
		// Maps the selected page back to a category (0 to 1, 1 to 2). reloadData then moves the
		// shared adapter to the visible list and reloads it with the new category.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// new data category
				if (position == 0)
				{
					category = 1;
				}

				// new data category
				if (position == 1)
				{
					category = 2;
				}

				// Update main view (fill list in case the list has been changed)
				reloadData();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		// Opens the tab that matches the category given in the arguments.
		mViewPager.setCurrentItem(page);

		if (addCompany)
		{
			// -1 starts the new-entry flow instead of editing an existing row.
			editCompany(-1);
		}

		return rootView;
	}

	/**
	 * Reattaches the shared adapter to the list of the current category, then updates the loader's
	 * search term and category. onContentChanged makes the loader deliver a new cursor to
	 * onLoadFinished.
	 */
	public void reloadData()
	{
		if (category == 1)
		{
			listPersons.setAdapter(companyListAdapter);
		}
		else
		{
			listTrades.setAdapter(companyListAdapter);
		}

		// Update company loader
		if (loader != null)
		{
			loader.setSearchTerm(searchTerm);
			loader.setCategory(category);
			loader.onContentChanged();
		}
	}

	/**
	 * Ids other than -1 load that Company and open the edit dialog with
	 * REQUEST_RELOAD_COMPANY_LIST as request code, so its result reaches onActivityResult. -1
	 * starts creation, which may first show the GDPR dialog.
	 */
	private void editCompany(final int companyId)
	{
		if (companyId != -1)
		{
			Company company = SqlManager.getInstance().getCompany(companyId);

			// Setup dialog
			Bundle dialogBundle = new Bundle();
			dialogBundle.putInt("category", category);
			dialogBundle.putParcelable("company", company);

			EditCompanyDialogFragment mEditCompanyDialogFragment = new EditCompanyDialogFragment();
			mEditCompanyDialogFragment.setArguments(dialogBundle);
			mEditCompanyDialogFragment.setTargetFragment(this, REQUEST_RELOAD_COMPANY_LIST);
			mEditCompanyDialogFragment.show(getFragmentManager(), mEditCompanyDialogFragment.getClass().getSimpleName());
		}
		else
		{
			// Show dialog to select the contact source
			// check if the GDPR dialog still has to be shown
			boolean visible = SharedPreference.getInstance().getBooleanPreference("gdpr_not_shown");

			// The preference stays true until the neutral button of the GDPR dialog stores false.
			// The positive and negative buttons do nothing, so creation stops there. Any exception
			// in this block is caught and nothing is shown.
			if (visible)
			{
				// show the GDPR dialog only for German language
				try
				{
					// getLanguage gives a code such as "de"; only that code shows the GDPR dialog,
					// and every other language goes straight to the creation choice.
					String countryCode = Locale.getDefault().getLanguage();
					if (countryCode.equalsIgnoreCase("de"))
					{
						Helper.showGDPRDialog(getActivity(), new DortabexDialogInterface()
						{
							@Override
							public void positiveClicked(Object data)
							{
							}

							@Override
							public void neutralClicked(Object data)
							{
								// save prefence
								SharedPreference.getInstance().savePreference("gdpr_not_shown", false);
								showTheDialog(companyId);
							}

							@Override
							public void negativeClicked(Object data)
							{
							}
						});

					}
					else
					{
						showTheDialog(companyId);
					}
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				showTheDialog(companyId);
			}
		}
	}

	/**
	 * Shows a two-entry list: import from the address book, or enter manually. The branch is
	 * chosen by comparing the tapped item's text with the import label.
	 */
	private void showTheDialog(final int companyId)
	{
		// Optionally open contact list
		final Dialog dialog = new Dialog(getActivity());
		ListView lv = new ListView(getActivity());
		final ArrayAdapter<String> companyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
		companyAdapter.add(getString(R.string.import_from_addressbook));
		companyAdapter.add(getString(R.string.enter_manually));
		lv.setAdapter(companyAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Select from adressbook
				if (companyAdapter.getItem(position).equals(getString(R.string.import_from_addressbook)))
				{
					// The request code depends on addCompany, so onActivityResult knows whether to
					// hand the new id back and finish the activity.
					if (addCompany)
					{
						startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT_AND_RETURN);
					}
					else
					{
						startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
					}

				}
				// Enter manually
				else
				{
					// companyId is always -1 here, since showTheDialog is only reached from the
					// new-entry branch of editCompany.
					Company company = SqlManager.getInstance().getCompany(companyId);

					// Setup dialog
					Bundle dialogBundle = new Bundle();
					dialogBundle.putInt("category", category);
					dialogBundle.putBoolean("addCompany", addCompany);
					dialogBundle.putParcelable("company", company);

					EditCompanyDialogFragment mEditCompanyDialogFragment = new EditCompanyDialogFragment();
					mEditCompanyDialogFragment.setArguments(dialogBundle);

					// With addCompany set, the dialog result goes to the branch that returns the
					// id and finishes; otherwise it goes to the branch that reloads the list.
					if (addCompany)
					{
						mEditCompanyDialogFragment.setTargetFragment(TabCompanyListFragment.this, REQUEST_CODE_NEW_COMPANY_AND_RETURN);
					}
					else
					{
						mEditCompanyDialogFragment.setTargetFragment(TabCompanyListFragment.this, REQUEST_RELOAD_COMPANY_LIST);
					}

					mEditCompanyDialogFragment.show(getFragmentManager(), mEditCompanyDialogFragment.getClass().getSimpleName());
				}

				// Hide this dialog
				dialog.dismiss();
			}
		});

		dialog.setContentView(lv);

		// The dialog title follows the current tab: person for category 1, company otherwise.
		if (category == 1)
		{
			dialog.setTitle(R.string.create_new_person);
		}
		else
		{
			dialog.setTitle(R.string.create_new_company);
		}
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_fragment_companylist, menu);

		// Setup search view
		final MenuItem item = menu.findItem(R.id.action_search);
		// The search view is kept in a field because onResume and onQueryTextSubmit use it later.
		searchView = (SearchView) MenuItemCompat.getActionView(item);

		searchView.setQueryHint(getString(R.string.action_search));
		searchView.setOnQueryTextListener(this);
		// Leaving search clears the stored term and flag, so a later onResume does not reopen the
		// search. Returning false lets the SearchView close as usual.
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Leaving search mode, reset all data
				searchTerm = "";
				searchIsEnabled = false;
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// "New" starts creation with -1, and "delete" switches the list into selection mode.
		if (id == R.id.action_new)
		{
			editCompany(-1);
			return true;
		}

		if (id == R.id.action_delete)
		{
			showActionModeDelete();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Delete mode changes the row layout and reattaches the adapter so that all rows are rebuilt
	 * with the delete layout. onDestroyActionMode undoes both steps.
	 */
	private void showActionModeDelete()
	{
		// Show delete action mode
		actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback()
		{
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false reports that the action menu was not changed.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// Reset cursor adapter
				companyListAdapter.setLayout(R.layout.adapter_companylist_item);
				if (category == 1)
				{
					listPersons.setAdapter(companyListAdapter);
				}
				else
				{
					listTrades.setAdapter(companyListAdapter);
				}

				// Reset to default mode
				actionModeEnabled = false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.menu_fragment_companylist_actionmode, menu);
				mode.setTitle(R.string.action_delete);

				// Enable "select mode"
				actionModeEnabled = true;

				// Update cursor adapter
				companyListAdapter.setLayout(R.layout.adapter_companylist_item_delete);
				if (category == 1)
				{
					listPersons.setAdapter(companyListAdapter);
				}
				else
				{
					listTrades.setAdapter(companyListAdapter);
				}

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				int id = item.getItemId();

				if (id == R.id.action_delete_actionmode)
				{
					// After removal, the mode is closed when the adapter has no rows left. The
					// count still comes from the cursor that was current before reloadData.
					companyListAdapter.removeSelectedItems();

					if (companyListAdapter.getCount() == 0)
					{
						// Close edit mode
						if (mode != null)
						{
							mode.finish();
						}
					}

					// Reload data
					reloadData();
				}

				return true;
			}
		});
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Filters on every keystroke; returning false keeps the SearchView's default handling.
		searchTerm = newText;

		reloadData();

		// Remember that current view is in search mode
		searchIsEnabled = true;

		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// hide the keyboard
		searchView.clearFocus();

		searchTerm = query;

		reloadData();

		// Remember that current view is in search mode
		searchIsEnabled = true;

		return false;
	}

	/**
	 * Walks the adapter's cursor rows and compares each "_id" with companyId, returning the first
	 * matching position or -1. For example, ids 5, 9 and 12 with companyId 9 give 1.
	 */
	public int getIndexOfCompanyId(int companyId)
	{
		int index = -1;
		for (int i = 0; i < companyListAdapter.getCount(); i++)
		{
			Cursor c = (Cursor) companyListAdapter.getItem(i);
			int _id = c.getInt(c.getColumnIndex("_id"));
			if (_id == companyId)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled here; every result is still passed to super at the end.
		if (resultCode == Activity.RESULT_OK)
		{
			// new company has been entered manually, return its id to the
			// calling activity
			if (requestCode == REQUEST_CODE_NEW_COMPANY_AND_RETURN && data != null && data.hasExtra("companyId"))
			{
				Intent returnData = new Intent();
				returnData.putExtra("companyId", data.getIntExtra("companyId", -1));

				if (getActivity().getParent() == null)
				{
					getActivity().setResult(Activity.RESULT_OK, returnData);
				}
				else
				{
					getActivity().getParent().setResult(Activity.RESULT_OK, returnData);
				}

				getActivity().finish();
			}

			// Scroll to the modified company index
			if (requestCode == REQUEST_RELOAD_COMPANY_LIST)
			{

				// Obtain company id
				if (data != null && data.hasExtra("companyId"))
				{
					int companyId = data.getIntExtra("companyId", -1);

					// remember this company id, its index is determined once the list has reloaded
					scrollToCompanyId = companyId;
				}

				reloadData();
			}

			// Import the picked contact from the address book
			if (requestCode == REQUEST_CONTACT)
			{
				// saveCompany returns -1 when saving fails. Both that case and a missing pick show
				// an alert message for 8000 ms.
				if (data != null && data.getData() != null)
				{
					Uri uri = data.getData();
					Company company = getCompanyFromContactUri(uri);

					int companyId = SqlManager.getInstance().saveCompany(company, getActivity());
					// remember this company id, its index is determined once the list has reloaded
					scrollToCompanyId = companyId;

					if (companyId != -1)
					{
						reloadData();
					}
					else
					{
						AppMsg.Style st = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
						AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_import_contact), st).show();
					}
				}
				else
				{
					// Contact has not been choosen
					AppMsg.Style st = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
					AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_import_contact), st).show();
				}
			}

			// contact import when adding a company, return its id to the
			// calling activity and close this view
			if (requestCode == REQUEST_CONTACT_AND_RETURN)
			{
				// import and save the company
				Uri uri = data.getData();
				Company company = getCompanyFromContactUri(uri);
				int companyId = SqlManager.getInstance().saveCompany(company, getActivity());

				Intent returnData = new Intent();
				returnData.putExtra("companyId", companyId);

				if (getActivity().getParent() == null)
				{
					getActivity().setResult(Activity.RESULT_OK, returnData);
				}
				else
				{
					getActivity().getParent().setResult(Activity.RESULT_OK, returnData);
				}

				getActivity().finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the picked contact and then queries its Data rows by contact id for name, phones,
	 * email, postal address and organization. For the name, each phone type and the work address,
	 * the last matching row wins. Email stops at the first non-empty work address, and the
	 * organization comes from the first row. An exception in the outer block shows a permission
	 * toast and keeps only the fields read so far.
	 */
	private Company getCompanyFromContactUri(Uri uri)
	{
		String firstName = null;
		String lastName = null;
		String street = null;
		String zip = null;
		String city = null;
		String phoneWork = null;
		String phoneFax = null;
		String phoneMobile = null;
		String email = null;
		String company = null;

		// Access db and determine contact details
		try
		{
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cur = cr.query(uri, null, null, null, null);
			// An empty result leaves every field null, so the Company is built from empty strings
			// only.
			if (cur.moveToFirst())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor phoneCur = null;
				Cursor emailCur = null;

				// Get first+lastname
				try
				{
					String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
					String[] params = new String[2];
					params[0] = id;
					params[1] = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

					Cursor cursorName = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

					// Read values one by one from cursor:
					// it is possible that a contact has multiple names and
					// numbers
					while (cursorName.moveToNext())
					{
						firstName = cursorName.getString(cursorName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						lastName = cursorName.getString(cursorName.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					}

					cursorName.close();
				}
				catch (Exception e)
				{
					Toast.makeText(getActivity(), R.string.error_contact_permission, Toast.LENGTH_LONG).show();
				}

				// Get all contact numbers
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					try
					{
						phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]
								{ id }, null);

						// Read values one by one from cursor: it is possible
						// that a contact has multiple names and numbers
						while (phoneCur.moveToNext())
						{
							if (phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
							{
								phoneMobile = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}

							if (phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
							{
								phoneFax = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}

							if (phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
							{
								phoneWork = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}
						}

						phoneCur.close();
					}
					catch (Exception e)
					{
						Toast.makeText(getActivity(), R.string.error_contact_permission, Toast.LENGTH_LONG).show();
					}
				}

				// Get all email addresses
				emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]
						{ id }, null);

				while (emailCur.moveToNext())
				{
					String typeStr = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					// A null or non-numeric TYPE throws NumberFormatException and leaves type at
					// 0, which is not the work type, so that row is skipped.
					int type = 0;
					try
					{
						type = Integer.parseInt(typeStr);
					}
					catch (NumberFormatException nfe)
					{
					}

					if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					{
						// work email found
						email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

						// break if a non-empty work email has been found
						if (email != null && !email.equals(""))
						{
							break;
						}
					}
				}

				emailCur.close();

				// Read out postal address of contact
				String where2 = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
				String[] params2 = new String[2];
				params2[0] = id;
				params2[1] = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;

				Cursor cursorPostal = cr.query(ContactsContract.Data.CONTENT_URI, null, where2, params2, null);
				while (cursorPostal.moveToNext())
				{
					String typeStr = cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					// Same parsing as for email: an unreadable type falls back to 0 and the row is
					// ignored.
					int type = 0;
					try
					{
						type = Integer.parseInt(typeStr);
					}
					catch (NumberFormatException nfe)
					{
					}

					if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
					{
						// work address found
						street = cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						city = cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						zip = cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					}
				}

				cursorPostal.close();

				// Read out organization of contact
				String where3 = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
				String[] params3 = new String[2];
				params3[0] = id;
				params3[1] = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;

				Cursor cursorOrg = cr.query(ContactsContract.Data.CONTENT_URI, null, where3, params3, null);
				// Only the first organization row is used.
				if (cursorOrg.moveToFirst())
				{
					company = cursorOrg.getString(cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				}

				cursorOrg.close();
			}

			// Free
			cur.close();
		}
		catch (Exception e)
		{
			Toast.makeText(getActivity(), R.string.error_contact_permission, Toast.LENGTH_LONG).show();
		}

		// Every missing field becomes "", so the Company always receives non-null strings. The id
		// -1 and the current category are passed as well.
		if (firstName == null)
		{
			firstName = "";
		}

		if (lastName == null)
		{
			lastName = "";
		}

		if (company == null)
		{
			company = "";
		}

		if (street == null)
		{
			street = "";
		}

		if (zip == null)
		{
			zip = "";
		}

		if (city == null)
		{
			city = "";
		}

		if (phoneWork == null)
		{
			phoneWork = "";
		}

		if (phoneFax == null)
		{
			phoneFax = "";
		}

		if (phoneMobile == null)
		{
			phoneMobile = "";
		}

		if (email == null)
		{
			email = "";
		}

		return new Company(-1, category, "", firstName, lastName, company, street, zip, city, phoneWork, phoneFax, phoneMobile, email, 1);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Data access from database via cursors uses loader pattern
		loader = new CompanyListCursorLoader(AppContext.getContext(), category);
		return loader;
	}

	// update the list view
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The new cursor goes into the adapter before the id lookup, because getIndexOfCompanyId
		// reads the adapter's rows.
		companyListAdapter.changeCursor(data);

		// The remembered id becomes a position in the fresh cursor, or -1 if it is not there, and
		// is then cleared.
		if (scrollToCompanyId != -1)
		{
			scrollToIndex = getIndexOfCompanyId(scrollToCompanyId);
			scrollToCompanyId = -1;
		}

		if (category == 1)
		{
			// Posting waits until the list has taken the new rows. The index is then set back to
			// 0, so a later load without a target selects the top; for example, index 7 is
			// selected once and the next reload selects 0.
			listPersons.post(new Runnable()
			{
				@Override
				public void run()
				{
					listPersons.setSelection(scrollToIndex);
					scrollToIndex = 0;
				}
			});
		}
		else
		{
			listTrades.post(new Runnable()
			{
				@Override
				public void run()
				{
					listTrades.setSelection(scrollToIndex);
					scrollToIndex = 0;
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the cursor from the adapter when the loader is reset.
		companyListAdapter.changeCursor(null);
	}
}
