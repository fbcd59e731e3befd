/*
 * Dialog that edits a clone of a report attendee and hands it to a listener on save. onCreate
 * clones the attendee from the "reportAttendee" argument and restores the dataChanged flag.
 * onCreateView wires the back and save buttons and fills the list with a company select element
 * and a comment text element. The callbacks of both elements write into the clone and set
 * dataChanged. Save passes the clone to the listener and dismisses; back dismisses at once, or
 * asks first when something was changed.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportAttendee;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.ArrayList;
import java.util.List;

public class ReportAttendeeElementFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Clone made in onCreate; the list callbacks modify it and save delivers it.
	 */
	private ReportAttendee reportAttendee;
	private EDAdapter adapter;
	private ListView list;
	/**
	 * Set by every edit callback, decides whether back asks for confirmation, and is kept in the
	 * saved state bundle.
	 */
	private boolean dataChanged;
	private Button buttonBack;
	private Button buttonSave;
	private OnReportAttendeeValueChangedListener listener;
	
	/**
	 * Empty public constructor, needed so the framework can recreate the fragment.
	 */
	public ReportAttendeeElementFragment() {

	}
	
	public void setOnReportAttendeeValueChangedListener(OnReportAttendeeValueChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields, including the listener, which is not in the
		// bundle, across configuration changes.
		setRetainInstance(true);
		
		if(savedInstanceState != null) {
			dataChanged = savedInstanceState.getBoolean("dataChanged");
		} else {
			dataChanged = false;
		}
		
		Bundle arguments = getArguments();
		if(arguments != null && arguments.containsKey("reportAttendee")) {
			ReportAttendee attendee = (ReportAttendee)arguments.getParcelable("reportAttendee");
			// Without the argument, reportAttendee stays null and only an error is logged.
			if(attendee != null)
				reportAttendee = attendee.clone();
		}
		
		if(reportAttendee == null)
			L.e("reportAttendee is empty");
	}

	
	private void fillAdapter() {
		final List<EDElement> listEntries = new ArrayList<EDElement>();
		// The callbacks address items by index, so the company element must be added first (index
		// 0) and the comment element second (index 1).
		listEntries.add(new CompanySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.attendee_person),
				reportAttendee.getCompany(), 1, CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON, new EDSelectElement.OnSelectedValueChangedListener() {
				@Override
				public void onSelectedValueChanged(EDObject value) {
					// Updates the select element, the clone and the flag, then puts the element
					// back at index 0 so the list shows the new value.
					EDSelectElement phase = (EDSelectElement)adapter.getItem(0);
					phase.setValue(value);
					reportAttendee.setCompany((Company)value);
					dataChanged = true;
					adapter.setItem(phase, 0);
				}
			})
		);
		
		listEntries.add(new EDAutoTextElement(getFragmentManager(), getActivity(), getString(R.string.comment),
				reportAttendee.getComment(), getString(R.string.tap_to_fill), true, "19", "3", new EDAutoTextElement.OnTextChangedListener() {
					@Override
					public void onTextChanged(String text) {
						EDAutoTextElement activity = (EDAutoTextElement)adapter.getItem(1);
						activity.setValueText(text);
						reportAttendee.setComment(text);
						dataChanged = true;
						adapter.setItem(activity, 1);
					}
				}
		));

		// The callbacks read the adapter field only when they fire, so creating it after the
		// elements is enough.
		adapter = new EDAdapter();
		adapter.addItems(listEntries);
		list.setAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set Dialog Title
		getDialog().setTitle(R.string.attendee_person);
		
		View view = inflater.inflate(R.layout.custom_builderreport_attendee_element_fragment, container);
		
		buttonBack = (Button)view.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);
		buttonSave = (Button)view.findViewById(R.id.button_save);
		buttonSave.setOnClickListener(this);
		
		list = (ListView)view.findViewById(android.R.id.list);
		// list must be assigned before this call. Each new view rebuilds the elements from the
		// current clone, so earlier edits are shown again.
		fillAdapter();
	
		return view;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("dataChanged", dataChanged);
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message so the retained dialog is not dismissed with its view
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_back) {
			// Yes dismisses this dialog without calling the listener; No cancels only the
			// confirmation.
			if(dataChanged) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	    builder.setTitle(R.string.info);
				builder.setMessage(R.string.msg_unsaved_changes_really_quit)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				dismiss();
			}
		} else if(v.getId() == R.id.button_save) {
			// With no listener set, save only dismisses.
			if(listener != null)
				listener.onReportAttendeeValueChanged(reportAttendee);
			
			dismiss();
		}
	}
	
	public interface OnReportAttendeeValueChangedListener {
		public void onReportAttendeeValueChanged(ReportAttendee reportAttendee);
	}
}
