/*
 * Lists the reports of the current diary file through a cursor loader and lets the user filter
 * them by a date range, sort them and pick several for export or sync in a contextual action mode.
 * Filter and sort state lives in fields, with the sort choice also saved in shared preferences,
 * and reloadData copies that state into the live loader before forcing a reload. Reloads come from
 * the date fields, the sort controls, a local broadcast and a ReloadDataEvent on the default
 * EventBus. Export, preview and sync requests are posted as events, and their results come back
 * through onEvent, which opens an email chooser or a preview screen.
 */
package de.dortabex.fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.ExportBuilderReportPreviewActivity;
import de.dortabex.adapters.BuilderReportListAdapter;
import de.dortabex.adapters.BuilderReportListCursorLoader;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReportExportData;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BuilderReportsListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private EditText editDateFrom, editDateTo;
	private TextView textEmpty;
	private ListView list;
	private Spinner spinnerSort;
	/**
	 * Ids the action modes start from; when empty at action mode creation it is replaced by the
	 * adapter's current selection, and only its size is read here (for the subtitle and the
	 * enabled state of the mode's items).
	 */
	private ArrayList<Integer> selectedBuilderReportEntryIds;
	private Button selectAllBtn;
	private RelativeLayout layoutDate;
    private LinearLayout filterDateLayout;

	private ActionMode actionMode;
	/**
	 * These two flags record which action mode is open, so onResume can reopen it and onDestroy
	 * knows whether actionMode must be finished; each is set in its mode's onCreateActionMode and
	 * cleared in onDestroyActionMode.
	 */
	private boolean actionModeEnabled = false;
    private boolean actionModeSyncEnabled = false;

	private BuilderReportListAdapter adapter = null;

	private Date dateFrom, dateTo;
	/**
	 * Swallows the first spinner selection callback, which follows setSelection in onCreateView,
	 * so restoring the saved sort does not write the preference back or reload; only later
	 * selections change sortBy.
	 */
	private boolean fireEvent = false;

	private int sortBy;
	private String sortDirection;

    /**
     * Kept so reloadData can push new filter and sort values into the loader; it stays null until
     * onCreateLoader runs, and until then reloadData does nothing.
     */
    private BuilderReportListCursorLoader loader;

    private BroadcastReceiver receiver = null;

	private static final int REQUEST_SEND_EMAIL = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter, filter dates, sort state and selection across
        // configuration changes, because onCreate runs only once while onCreateView runs again for
        // each new view.
        setRetainInstance(true);

		setHasOptionsMenu(true);

        // Any component can send the local broadcast "updateReportListUI" to refresh the list; the
        // receiver is registered only between onResume and onPause.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equalsIgnoreCase("updateReportListUI"))
                {
                    reloadData();
                    adapter.notifyDataSetChanged();
                }
            }
        };

		// A missing or empty stored direction falls back to ascending, so the later equals("asc")
		// checks never see null.
		sortDirection = SharedPreference.getInstance().getStringPreference("sort_direction");
		if (sortDirection == null || sortDirection.equals(""))
			sortDirection = "asc";
		
		selectedBuilderReportEntryIds = new ArrayList<Integer>();
		dateFrom = null;
		dateTo = null;
		
		// The stored value -1 is read as "no choice saved yet" and mapped to the first spinner
		// position.
		sortBy = SharedPreference.getInstance().getPreference("sort_by");
		if (sortBy == -1)
			sortBy = 0;

        String[] uiBindFrom = new String[] {"_id", "locked", "number", "inspection_date"};
        // The user_id column is bound only when the database reports a user id.
        if (SqlManager.getInstance().hasUserId())
        {
            uiBindFrom = new String[] {"_id", "user_id", "locked", "number", "inspection_date"};
        }

		int[] uiBindTo = new int[] {R.id.text_number, R.id.text_inspectiondate};
		// The adapter starts with no cursor; onLoadFinished later swaps one in, and its selection
		// listener keeps the action mode subtitle and item states in step with the number of
		// checked rows.
		adapter = new BuilderReportListAdapter(this, getActivity(), null, uiBindFrom,
				uiBindTo, new BuilderReportListAdapter.OnBuilderReportSelectedValueChangedListener()
        {
			@Override
			public void onBuilderReportSelectedValueChangedListener(int selectedValues) {
				setActionModeSubtitle(actionMode, selectedValues);

				// With zero rows checked every action item is disabled, so export, preview or sync
				// cannot be triggered on an empty selection.
				if (selectedValues > 0) {
					setActionModeItemsEnabled(actionMode, true);
				} else {
					setActionModeItemsEnabled(actionMode, false);
				}
			}
		});
		
		// Registering here and unregistering in onDestroy keeps onEvent receiving events for the
		// whole life of the retained instance, even while no view exists.
		EventBus.getDefault().register(this);
	}


    @Override
    public void onResume() {
        super.onResume();
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("updateReportListUI"));
        if (actionModeEnabled)
            showActionModeExport();
        if (actionModeSyncEnabled)
            showActionModeSync();

        // restartLoader throws away the old loader and builds a new one through onCreateLoader, so
        // the list reloads with the current dates and sort every time the fragment comes back to
        // the foreground.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
        // An open action mode is finished so it does not outlive the fragment; actionMode is set
        // whenever one of the flags is true.
        if (actionModeEnabled || actionModeSyncEnabled)
            actionMode.finish();
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        // Removes the temporary "bauskripttemp" folder in external storage: each file is deleted
        // one by one first, because File.delete only removes a directory once it is empty.
        File dir = new File(BaseActivity.getExternalStorage() + File.separator + "bauskripttemp");
        if (dir.exists() && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                File file = new File(dir, children[i]);
                if (!file.delete())
                {
                    L.e("Could not delete file");
                }
            }
            dir.delete();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_builderreportlist,
				container, false);

        filterDateLayout = (LinearLayout) view.findViewById(R.id.layout_date_fields);
        layoutDate = (RelativeLayout) view.findViewById(R.id.layout_date);

        // The date filter row is shown only when the adapter holds five or more rows;
        // onLoadFinished applies the same threshold once data arrives.
        if (adapter.getCount() >= 5)
        {
            filterDateLayout.setVisibility(View.VISIBLE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.VISIBLE);
        }
        else
        {
            filterDateLayout.setVisibility(View.GONE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.GONE);
        }

		editDateFrom = (EditText) view.findViewById(R.id.edit_datefrom);
		// Not focusable, so a tap opens the date picker instead of the keyboard; the field only
		// displays the chosen date.
		editDateFrom.setFocusable(false);
		editDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 selects the from-date and 2 the to-date in showDatePicker.
				showDatePicker(1);
			} 
		});
		
		ImageView imageClearDateFrom = (ImageView) view.findViewById(R.id.image_clear_datefrom);
		imageClearDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDateFrom.setText("");
				// Clearing the field also clears the filter value, and reloadData then reloads the
				// list without that bound.
				dateFrom = null;
				
				reloadData();
			}
		});
		
		editDateTo = (EditText) view.findViewById(R.id.edit_dateto);
		editDateTo.setFocusable(false);
		editDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(2);
			} 
		});
		
		ImageView imageClearDateTo = (ImageView) view.findViewById(R.id.image_clear_dateto);
		imageClearDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDateTo.setText("");
				dateTo = null;
				
				reloadData();
			}
		});
		
		spinnerSort = (Spinner) view.findViewById(R.id.spinner_sort);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
		        R.array.builderreportlist_sort, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSort.setAdapter(spinnerAdapter);
		// Spinner positions are used directly as the sortBy value handed to the loader, so the
		// order of the sort string array must match what the loader expects.
		spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (fireEvent == false) {
					fireEvent = true;
				}
				else {
					sortBy = position;
					SharedPreference.getInstance().savePreference("sort_by", sortBy);
					reloadData();
				} 
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Restores the saved sort; the callback this triggers is the one fireEvent ignores.
		spinnerSort.setSelection(sortBy);
		
		final ImageView imageSort = (ImageView) view.findViewById(R.id.image_sort);
		imageSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored direction and then reads it back, so the field, the icon and
				// the preference always agree; for example "asc" is saved as "desc", read back,
				// and the descending icon is shown.
				if (sortDirection.equals("asc"))
					SharedPreference.getInstance().savePreference("sort_direction", "desc");
				else
					SharedPreference.getInstance().savePreference("sort_direction", "asc");

                sortDirection = SharedPreference.getInstance().getStringPreference("sort_direction");
                if (sortDirection.equals("asc"))
                    imageSort.setBackgroundResource(R.drawable.sort_asc);
                else
                    imageSort.setBackgroundResource(R.drawable.sort_desc);

                reloadData();
			}
		});

        if (sortDirection.equals("asc"))
            imageSort.setBackgroundResource(R.drawable.sort_asc);
        else
            imageSort.setBackgroundResource(R.drawable.sort_desc);

		list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item at the tapped position is its cursor moved to that row, so the
				// "_id" column gives that report's id for the editor.
				Cursor cursor = (Cursor) adapter.getItem(position);
				int builderReportEntryId = cursor.getInt(cursor.getColumnIndex("_id"));
				Intent i = new Intent(getActivity(), BuilderReportActivity.class);
				i.putExtra("buildersEntryId", builderReportEntryId);
				startActivity(i);
			}
		});
		
		textEmpty = (TextView) view.findViewById(android.R.id.empty);
		// Before the first load the adapter normally has no rows, so the empty text starts visible
		// until onLoadFinished updates it.
		if (adapter.getCount() > 0)
			textEmpty.setVisibility(View.GONE);
		else
			textEmpty.setVisibility(View.VISIBLE);

		selectAllBtn = (Button) view.findViewById(R.id.selectAllBtn);
			
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu_fragment_builderreportslist, menu);

        // the sync item is only shown in entry export sync mode
        String diaryFileName = AppContext.getInstance().getCurrentBuildersDiaryFileName();
        // The menu item at index 1 is hidden by position, not by id, unless the diary is in entry
        // export sync mode; reordering the menu resource would hide a different item.
        int modus = SyncModusController.getInstance(getActivity()).getSyncModi(diaryFileName);
        if (modus != SyncModusController.SYNC_MODI_ENTRY_EXPORT)
        {
            MenuItem item = menu.getItem(1);
            item.setVisible(false);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_new) {
			addBuilderReport();
			return true;
		} else if (item.getItemId() == R.id.action_sync) {
			showActionModeSync();
			return true;
		} else if (item.getItemId() == R.id.action_share) {
			// A fresh export always starts from an empty id list, so onCreateActionMode takes the
			// adapter's current selection.
			selectedBuilderReportEntryIds.clear();
			showActionModeExport();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void addBuilderReport() {
		int buildersEntryId = SqlManager.getInstance().createBuilderReport(getActivity());
		
		// A returned id of -1 means no report was created; an alert message is shown for 8000 ms
		// and no editor is opened.
		if (buildersEntryId == -1) {
			// Could not create builder report
			AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
			AppMsg.makeText(getActivity(), R.string.msg_could_not_create_builderreport, duration).show();
		}
		else {
            if(SqlManager.getInstance().hasUserId())
            {
                AppContext context = AppContext.getInstance();
                String filepath = context.getCurrentBuildersDiaryFileName();
                // The ".bb2" extension is removed from the diary file name before it is passed to
                // the company sync.
                filepath = filepath.replace(".bb2", "");
                SyncModusController.getInstance(getActivity()).syncCompaniesWithDropbox(filepath, getActivity());
            }
			Intent i = new Intent(getActivity(), BuilderReportActivity.class);
			i.putExtra("buildersEntryId", buildersEntryId);
			// The editor is told this report was just created, so it can treat it differently from
			// an existing one.
			i.putExtra("fromNewCreation", true);
			startActivity(i);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader is built from the current field values and kept so reloadData can update it
		// later without a restart.
		loader = new BuilderReportListCursorLoader(getActivity(), sortBy, dateFrom, dateTo, sortDirection);
		return loader;
	}
 
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor swaps in the new cursor and closes the old one, which is the standard
		// CursorAdapter behaviour.
		adapter.changeCursor(cursor);
		
		if (textEmpty != null) {
			if (adapter.getCount() > 0)
				textEmpty.setVisibility(View.GONE);
			else
				textEmpty.setVisibility(View.VISIBLE);
		}
		
		// The filter row hides below five rows only when no date bound is set, so a filter that
		// narrows the list stays reachable; for example 12 reports filtered down to 3 keeps the
		// row visible because dateFrom or dateTo is not null.
		if (adapter.getCount() >= 5) {
            filterDateLayout.setVisibility(View.VISIBLE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.VISIBLE);
		} else if (dateFrom == null && dateTo == null) {
            filterDateLayout.setVisibility(View.GONE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.GONE);
		}
	}
 
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is resetting and its cursor will be closed, so the adapter drops it first;
		// the visibility rules below then run against an empty adapter.
		adapter.changeCursor(null);
		
		if (textEmpty != null) {
			if (adapter.getCount() > 0)
				textEmpty.setVisibility(View.GONE);
			else
				textEmpty.setVisibility(View.VISIBLE);
		}
		
		if (adapter.getCount() >= 5) {
            filterDateLayout.setVisibility(View.VISIBLE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.VISIBLE);
        } else if (dateFrom == null && dateTo == null) {
            filterDateLayout.setVisibility(View.GONE);
            if (layoutDate != null)
                layoutDate.setVisibility(View.GONE);
		}
	}
	
	public void reloadData() {
        if (loader != null) {
            loader.setDateFrom(dateFrom);
            loader.setDateTo(dateTo);
            loader.setSortBy(sortBy);
            loader.setSortDirection(sortDirection);
            // onContentChanged makes a started loader load again with the values just set; this is
            // how every filter, sort or event refresh reaches the database.
            loader.onContentChanged();
        }
	}
	
	private void showDatePicker(final int whichDate) {
		Date date = null;
		// whichDate selects the field to edit: 1 is the from-date and 2 the to-date; the picker
		// opens on the stored date, or on today when none is set.
		if (whichDate == 1)
			date = dateFrom;
		if (whichDate == 2)
			date = dateTo;
		
		// if date is null set to current date
		if (date == null)
			date = new Date();
		
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar selectedDate = Calendar.getInstance();
				// Calendar.set(year, month, day) leaves the other fields alone, so the chosen date
				// keeps the current time of day.
				selectedDate.set(year, monthOfYear, dayOfMonth);

				if (whichDate == 1) {
					dateFrom = selectedDate.getTime();
					editDateFrom.setText(DateHelper.getDateString(dateFrom, "dd.MM.yy"));
					reloadData();
				}
				if (whichDate == 2) {
					dateTo = selectedDate.getTime();
					editDateTo.setText(DateHelper.getDateString(dateTo, "dd.MM.yy"));
					reloadData();
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dpd.setTitle(getString(R.string.select_date));
		// The dialog acts as its own button listener, so the positive button triggers its
		// OnDateSetListener and the negative one only closes it.
		dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), dpd);
		dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), dpd);
		dpd.show();
	}
	
	public void editBuildersEntry(final int buildersEntryId) {
		ArrayList<String> options = new ArrayList<String>();

        options.add(getString(R.string.duplicate));
        // A locked report only offers "duplicate"; the list then has one entry, so only position 0
        // can be tapped.
        if(!SqlManager.getInstance().isLocked(buildersEntryId))
        {
            options.add(getString(R.string.edit_number));
            options.add(getString(R.string.delete));
        }

        final AlertDialogFragment dialog = new AlertDialogFragment();

        AdapterView.OnItemClickListener optionSelectedListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int whichOption, long id)
            {
                // Positions match the order of the options list above: 0 duplicate, 1 edit number,
                // 2 delete.
                switch (whichOption)
                {
                    case 0: duplicateBuildersEntry(buildersEntryId); break;
                    case 1: editBuildersEntryNumber(buildersEntryId); break;
                    case 2: deleteBuildersEntry(buildersEntryId); break;
                }
                dialog.dismiss();
            }
        };

        Bundle args = new Bundle();
        // The list is passed as a Serializable argument so the dialog can rebuild its options
        // after recreation.
        args.putSerializable("options", options);

        dialog.setArguments(args);
        dialog.setOnItemClickListener(optionSelectedListener);
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
	}

	private void editBuildersEntryNumber(final int buildersEntryId) {
		String buildersEntryNumber = SqlManager.getInstance().getBuildersEntryNumber(buildersEntryId);


        Bundle args = new Bundle();
		args.putString("buildersEntryNumber", buildersEntryNumber);
		args.putInt("buildersEntryId", buildersEntryId);
		
		EditBuilderReportNumberDialogFragment editNumberFragment = new EditBuilderReportNumberDialogFragment();
		editNumberFragment.setArguments(args);
		editNumberFragment.setOnNumberSelectedListener(new EditBuilderReportNumberDialogFragment.OnNumberSelectedListener() {
			@Override
			public void onNumberSelected(String buildersEntryNumber) {
				// The uniqueness check excludes this report's own id, and the draft label is
				// appended after that check; for example entering "12" saves "12" plus a space and
				// the localized draft word.
				if (SqlManager.getInstance().buildersEntryNumberExists(buildersEntryNumber, buildersEntryId) == false) {
					buildersEntryNumber = buildersEntryNumber + " " + getString(R.string.draft);
					
					if (SqlManager.getInstance().saveBuildersEntryNumber(buildersEntryNumber, buildersEntryId) == false) {
						AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
						AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_change_buildersentrynumber), duration).show();
					}
					else {
						// The posted ReloadDataEvent comes back to this fragment's onEvent, which
						// reloads the list so the new number shows.
						EventBus.getDefault().post(new Event.ReloadDataEvent());
					}
				}
				else {
					AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);
					AppMsg.makeText(getActivity(), getString(R.string.msg_buildersentrynumber_already_exists), duration).show();
				}
			}
		});
		editNumberFragment.show(getFragmentManager(), editNumberFragment.getClass().getSimpleName());
	}
	
	private void duplicateBuildersEntry(final int buildersEntryId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.duplicate);
		alert.setMessage(R.string.msg_really_duplicate);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The operation is described by a name, an argument array and a parallel array of
				// parameter types, which must stay in matching order; here one int, the report id.
				EventBus.getDefault().post(new Event.ExecuteDatabaseOperationEvent
						("duplicateReportBuildersEntry", new Object[] { buildersEntryId }, new Class[] {int.class}));
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void deleteBuildersEntry(final int buildersEntryId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.delete);
		alert.setMessage(R.string.msg_really_delete);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                EventBus.getDefault().post(new Event.ExecuteDatabaseOperationEvent
						("deleteReportBuildersEntry", new Object[] { buildersEntryId }, new Class[] {int.class}));
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	public void setActionModeSubtitle(ActionMode actionMode, int selectedValues) {
		if (actionMode != null) {
			// The count is inserted into the localized export preview text as a string, and
			// without an open mode nothing is set.
			String subtitle = String.format(getResources().getString(R.string.export_preview_text), String.valueOf(selectedValues));
			actionMode.setSubtitle(subtitle);
		}
	}
	
	private void setActionModeItemsEnabled(ActionMode actionMode, boolean enabled) {
		// Enables or disables every item of the mode's menu together, so each action requires at
		// least one checked row.
		Menu menu = actionMode.getMenu();
		for (int i = 0; i < menu.size(); i++)
			menu.getItem(i).setEnabled(enabled);
	}
	
	private void showActionModeSync() {
		actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// As in export mode, an empty id list is replaced by the adapter's current
				// selection, and its size sets the subtitle and the enabled state of the sync
				// item.
				if (selectedBuilderReportEntryIds.size() == 0) {
					selectedBuilderReportEntryIds = adapter.getSelectedBuilderReportEntryIds();
				}

                MenuInflater inflate = mode.getMenuInflater();
                inflate.inflate(R.menu.menu_fragment_builderreportslist_syncmode, menu);
                mode.setTitle(R.string.action_sync);

                setActionModeSubtitle(mode, selectedBuilderReportEntryIds.size());

                actionModeSyncEnabled = true;

			    // The export layout is reused for sync mode, so rows can be checked here as well.
			    adapter.setLayoutType(BuilderReportListAdapter.BuilderReportListAdapterLayoutType.LAYOUT_EXPORT);
                if (selectedBuilderReportEntryIds.size() > 0)
                    setActionModeItemsEnabled(mode, true);
                else
                    setActionModeItemsEnabled(mode, false);
                selectAllBtn.setVisibility(View.VISIBLE);
                selectAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In sync mode the button selects everything unless every row is already
                        // checked, so a partial selection becomes a full one.
                        if (adapter.allSelected())
                            adapter.deselectAll();
                        else
                            adapter.selectAll();
                    }
                });

                // Sync mode always opens with nothing checked, so a previous selection does not
                // carry over.
                adapter.deselectAll();

                AppContext context = AppContext.getInstance();
                String diaryFileName = context.getCurrentBuildersDiaryFileName();
                String lastExport = SharedPreference.getInstance().getStringPreference("LAST_EXPORTED_AT_"+diaryFileName);
                // select all entries of a diary created on this device that was never exported
                if (Helper.isDiaryCreatedOnDevice(getActivity()))
                    if (lastExport == null || lastExport.length() == 0)
                    {
                        // The automatic select-all is delayed by 400 ms and wrapped in a catch, so
                        // it runs after the mode setup has finished and a failing click only
                        // prints a stack trace.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    selectAllBtn.callOnClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 400);
                    }

                // Company data for the current diary is synced each time sync mode opens, using
                // the full diary file name.
                SyncModusController.getInstance(getActivity()).syncCompaniesWithDropbox(diaryFileName, getActivity());

				return true;
			}
 
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.action_sync_actionmode) {
                 	// The ids are read from the adapter when the item is tapped, so they always
                 	// match the rows checked at that moment.
                 	EventBus.getDefault().post(new Event.RequestBuilderReportSyncDataEvent(adapter.getSelectedBuilderReportEntryIds()));
					return true;
				}
				return false;
			}
 
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mode.setTitle("");
				mode.setSubtitle("");
 
				selectAllBtn.setVisibility(View.GONE);
                adapter.setLayoutType(BuilderReportListAdapter.BuilderReportListAdapterLayoutType.LAYOUT_STANDARD);
                actionModeSyncEnabled = false;
			}
 
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu needs no update when the mode is
				// invalidated.
				return false;
			}
		});		
	}

	private void showActionModeExport() {
		actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				if (selectedBuilderReportEntryIds.size() == 0) {
					selectedBuilderReportEntryIds = adapter.getSelectedBuilderReportEntryIds();
				}

                MenuInflater inflate = mode.getMenuInflater();
                inflate.inflate(R.menu.menu_fragment_builderreportslist_actionmode, menu);
                mode.setTitle(R.string.action_share);

                setActionModeSubtitle(mode, selectedBuilderReportEntryIds.size());

                actionModeEnabled = true;

                adapter.setLayoutType(BuilderReportListAdapter.BuilderReportListAdapterLayoutType.LAYOUT_EXPORT);
                if (selectedBuilderReportEntryIds.size() > 0)
                    setActionModeItemsEnabled(mode, true);
                else
                    setActionModeItemsEnabled(mode, false);
                selectAllBtn.setVisibility(View.VISIBLE);
                selectAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike sync mode, this button clears the selection if anything is
                        // checked and selects all rows only when nothing is.
                        if (adapter.somethingSelected())
                            adapter.deselectAll();
                        else
                            adapter.selectAll();
                    }
                });

				return true;
			}
 
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.action_preview_actionmode) {
                 	// Preview and send both post the adapter's current selection; their results
                 	// arrive in onEvent as BuilderReportExportPreviewDataReceivedEvent and
                 	// BuilderReportExportDataReceivedEvent.
                 	EventBus.getDefault().post(new Event.RequestBuilderReportExportPreviewDataEvent(adapter.getSelectedBuilderReportEntryIds()));
					return true;
				}
				else if (item.getItemId() == R.id.action_send_actionmode) {
                 	EventBus.getDefault().post(new Event.RequestBuilderReportExportDataEvent(adapter.getSelectedBuilderReportEntryIds()));
					return true;
				}
				return false;
			}
 
			@Override
			public void onDestroyActionMode(ActionMode mode) {	
				mode.setTitle("");
				mode.setSubtitle("");
 
				selectAllBtn.setVisibility(View.GONE);
                // Closing the mode puts the list back to its standard layout and clears the flag,
                // so onResume does not reopen it.
                adapter.setLayoutType(BuilderReportListAdapter.BuilderReportListAdapterLayoutType.LAYOUT_STANDARD);
                actionModeEnabled = false;
			}
 
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});		
	}
	
	/**
	 * Taking Object makes EventBus deliver every posted event type here, and each instanceof block
	 * picks the ones this fragment handles; the other types are ignored.
	 */
	public void onEvent(Object event) {
		if (event instanceof Event.ReloadDataEvent) {
			reloadData(); 
    	}
		
		if (event instanceof Event.BuilderReportExportDataReceivedEvent) {
			BuilderReportExportData data = ((Event.BuilderReportExportDataReceivedEvent)event).data;

			// A null result and one that reports failure both end in the same "could not export
			// reports" alert.
			if (data != null) {
                if (!data.isSuccess()) {
	    			AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
	    			AppMsg.makeText(getActivity(), R.string.msg_could_not_export_reports, duration).show();
                } else {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        // grant read access to the attachments
			            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, data.getEmailSubject());
                        sendIntent.putExtra(Intent.EXTRA_TEXT, data.getEmailText());
                        sendIntent.setType("text/plain");

                        // Each attachment URI goes into EXTRA_STREAM, which ACTION_SEND_MULTIPLE
                        // expects as a list.
                        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, data.getAttachments());

                        Intent chooser = Intent.createChooser(sendIntent, getString(R.string.export_email_subject));

			            chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Any exception while building or starting the chooser, for example when
                        // no app can handle it, is caught and reported as a mail composer failure.
                        startActivityForResult(chooser, REQUEST_SEND_EMAIL);
                    } catch (Exception e) {
                        AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                        AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_open_mail_composer), duration).show();
                    }
				}
			} else {
    			AppMsg.Style duration = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
    			AppMsg.makeText(getActivity(), R.string.msg_could_not_export_reports, duration).show();
			}
    	}
		
		if (event instanceof Event.BuilderReportExportPreviewDataReceivedEvent) {
			String html = ((Event.BuilderReportExportPreviewDataReceivedEvent)event).data;
			
			Intent i = new Intent(getActivity(), ExportBuilderReportPreviewActivity.class);
			// The preview HTML is passed as an intent extra, so its size is limited by what an
			// intent can carry.
			i.putExtra("html", html);
			startActivity(i);
    	}
	}

    /**
     * Lets other code check whether sync mode is open, or change the flag that controls reopening
     * it in onResume.
     */
    public boolean isActionModeSyncEnabled() {
        return actionModeSyncEnabled;
    }

    public void setActionModeSyncEnabled(boolean actionModeSyncEnabled) {
        this.actionModeSyncEnabled = actionModeSyncEnabled;
    }
}
