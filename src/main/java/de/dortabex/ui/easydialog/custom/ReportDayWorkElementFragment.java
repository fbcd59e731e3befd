/*
 * Runs a dialog that edits the company and comment of a ReportDayWork through a two-row EDAdapter
 * list, with back and save buttons. onCreate reads the ReportDayWork from the "reportDayWork"
 * argument. onCreateView inflates the layout, wires both buttons and the ListView, and then calls
 * fillAdapter, which needs that ListView. Each row's change callback writes the new value into its
 * row element at a fixed adapter position and into reportDayWork, then sets dataChanged. Save
 * hands reportDayWork to the listener and closes the dialog; back asks for confirmation only when
 * dataChanged is set.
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
import de.dortabex.models.ReportDayWork;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.ArrayList;
import java.util.List;

public class ReportDayWorkElementFragment extends DialogFragment implements View.OnClickListener{

	private ReportDayWork reportDayWork = null;

	private EDAdapter adapter = null;
	private ListView list = null;
	private Button buttonBack = null;
	private Button buttonSave = null;

	private boolean dataChanged;
	private OnReportDayWorkValueChangedListener listener = null;

	public void setOnReportDayWorkValueChangedListener(OnReportDayWorkValueChangedListener listener){
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields, including the listener and reportDayWork, across
		// configuration changes; dataChanged is also restored from saved state below.
		setRetainInstance(true);
		if(savedInstanceState != null) {
			dataChanged = savedInstanceState.getBoolean("dataChanged");
		}else{
			dataChanged = false;
		}

		Bundle b = getArguments();
		if(b != null && b.containsKey("reportDayWork")){
			reportDayWork = b.getParcelable("reportDayWork");
		}

		// A missing value is only logged; setup carries on.
		if(this.reportDayWork == null){
			L.e("reportDayWork is empty");
		}


	}

	private void fillAdapter(){
		List<EDElement> list = new ArrayList<EDElement>();

		// Row order fixes the adapter positions the callbacks use: company at 0, comment at 1. The
		// tag passed is this class's simple name, the same tag ReportDayWorkElement shows this
		// dialog under, so the select element can find this fragment.
		list.add(new CompanySelectElement(getFragmentManager(),
				getClass().getSimpleName(),
				getString(R.string.company),
				reportDayWork.getCompany(),
				2,
				CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY,
				new EDSelectElement.OnSelectedValueChangedListener() {
					@Override
					public void onSelectedValueChanged(EDObject newValue) {
						//element should update!
						EDElement element = null;
						// adapter is assigned only after both elements are built, but this
						// callback runs later on user input, so the field is set by then.
						element = (EDElement) adapter.getItem(0);
						((EDSelectElement) element).setValue(newValue);
						reportDayWork.setCompany((Company) newValue);
						dataChanged = true;
						// Storing the element again at its position makes the adapter refresh that
						// row.
						adapter.setItem(element, 0);
					}
				}));

		list.add(new EDAutoTextElement(getFragmentManager(),
				getActivity(),
				getString(R.string.daywork),
				reportDayWork.getComment(),
				getString(R.string.tap_to_fill),
				true, "0", "3",

				new EDAutoTextElement.OnTextChangedListener() {

					@Override
					public void onTextChanged(String value) {
						EDAutoTextElement element = (EDAutoTextElement) adapter.getItem(1);
						element.setValueText(value);
						reportDayWork.setComment(value);
						dataChanged = true;
						adapter.setItem(element, 1);
					}

				}));

		this.adapter = new EDAdapter();
		this.adapter.addItems(list);
		// this.list is the ListView field; the local variable named list holds the elements.
		this.list.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.daywork);
		View v = inflater.inflate(R.layout.custom_builderreport_daywork_element_fragment, container);

		buttonBack = (Button) v.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(this);

		buttonSave = (Button) v.findViewById(R.id.button_save);
		buttonSave.setOnClickListener(this);
		list = (ListView) v.findViewById(android.R.id.list);
		fillAdapter();
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the unsaved-changes flag so the back-button confirmation still applies after the
		// fragment is recreated.
		savedInstanceState.putBoolean("dataChanged", dataChanged);
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog, clearing the dismiss message stops the dialog from being
		// dismissed when only its view is destroyed, such as on rotation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_back){
			// Leaving with unsaved edits asks first; choosing yes dismisses without calling the
			// listener.
			if(dataChanged){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.info);
				builder.setMessage(R.string.msg_unsaved_changes_really_quit)
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										dismiss();
									}
								})
						.setNegativeButton(
								R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// Closes only the confirmation, leaving the edit dialog
										// open.
										dialog.cancel();
									}
								});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}else{
				dismiss();
			}
		}else if(v.getId() == R.id.button_save){
			//call callback method and close dialog
			if(this.listener != null){
				// Passes the same object the row callbacks have been changing.
				this.listener.onReportDayWorkValueChanged(this.reportDayWork);
			}
			dismiss();
		}
	}

	public interface OnReportDayWorkValueChangedListener{
		public void onReportDayWorkValueChanged(ReportDayWork r);
	}
}
