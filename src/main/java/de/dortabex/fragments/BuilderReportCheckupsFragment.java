/*
 * Shows the entry's "tests" column as a single editable text row and writes changes back to the
 * entry. refreshListView loads the value, strips HTML if present, and rebuilds the row. Each
 * accepted edit saves the value, adds it to the autocomplete store and triggers another refresh.
 */
package de.dortabex.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement2;
import de.dortabex.ui.easydialog.EDElement;

import java.util.ArrayList;
import java.util.List;

public class BuilderReportCheckupsFragment extends Fragment {
	
	private EDAdapter adapter;
	
	private int buildersEntryId = -1;
	
	private ListView list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		Bundle b = getArguments();
		if(b!=null && b.containsKey("buildersEntryId"))
			buildersEntryId = b.getInt("buildersEntryId");
		
		// Created once and reused, because each refresh clears it and refills it.
		adapter = new EDAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_builderreport_checkups, container, false);
        list = (ListView)view.findViewById(android.R.id.list);
        list.setClickable(false);
        refreshListView();
		
		return view;
	}

	private void refreshListView() {
		// The id is put straight into the where clause, so "id = -1" is queried when no argument
		// was given.
		String checkups = SqlManager.getInstance().selectSingleValue("entry", "tests", "id = " + String.valueOf(buildersEntryId));
		
		List<EDElement> elements = new ArrayList<>();
		
		// HTML is only stripped when the value contains "<html>"; a null value is passed on
		// unchanged.
		if (checkups != null && checkups.contains("<html>"))
			checkups = BaseActivity.stripHtml(checkups);
		
		elements.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), getString(R.string.checkups), checkups, getString(R.string.tap_to_fill), true, "14", "6", new EDAutoTextElement2.OnTextChangedListener() {			
			@Override
			public void onTextChanged(String newValue) {
				ContentValues values = new ContentValues();
				values.put("tests", newValue);

				// For a locked entry the edit is not stored and the row is not refreshed.
				boolean isLocked = SqlManager.getInstance().isLocked(buildersEntryId);

				if(!isLocked) {
					SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
					// Also records the text for autocomplete under the device language.
					AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), newValue, "14", "6");
					
					// The refresh is posted to the UI thread because it rebuilds the list.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshListView();
						}
					});
				}
			}
		}));

		adapter.clear();
		adapter.addItems(elements);
		list.setAdapter(adapter);
	}
}
