/*
 * Shows one report building measure as a list row with its description, its company and its time
 * range. In the standard layout a tap on the row calls startEditing. startEditing opens a
 * ReportBuildingMeasureElementFragment, whose result reaches
 * OnReportBuildingMeasureChangedListener. setLayoutType picks the standard or the delete layout. A
 * checkbox, when the layout has one, feeds isSelected.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportBuildingMeasure;
import de.dortabex.ui.easydialog.EDAdapter.EDAdapterLayoutType;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;

public class ReportBuildingMeasureElement implements EDElement {
	/**
	 * Request code for setTargetFragment; it has the same value, 20000, as the attendee element's
	 * request code.
	 */
	public final static int CUSTOM_REPORTBUILDINGMEASURE_VALUE_REQUEST = 20000;
	 
	List<EDElement> listEntries;
	private ReportBuildingMeasure reportBuildingMeasure;
	private OnReportBuildingMeasureChangedListener listener;
	private FragmentManager fm;
	private String receivingResultFragmentTag;
	private LayoutInflater inflater;
	private EDAdapterLayoutType eDAdapterLayoutType;
	/**
	 * Kept for the string lookups when the time text is built.
	 */
	private Context context;
	/**
	 * Mirrors the row checkbox and starts false; getElementView restores the checkbox from it
	 * after each re-inflation.
	 */
	private boolean isSelected;
	
	public ReportBuildingMeasureElement(FragmentManager fm, String receivingResultFragmentTag, Context context, ReportBuildingMeasure reportBuildingMeasure, OnReportBuildingMeasureChangedListener listener) {
		this.fm = fm;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.reportBuildingMeasure = reportBuildingMeasure;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.eDAdapterLayoutType = EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		this.context = context;
		isSelected = false;
	}
	
	public ReportBuildingMeasure getReportBuildingMeasure() {
		return reportBuildingMeasure;
	}

	@Override
	public View getElementView(View convertView) {
		int layout = R.layout.custom_builderreport_buildingmeasure_element;
		if(eDAdapterLayoutType == EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
			layout = R.layout.custom_builderreport_buildingmeasure_element_delete;

		// The passed convertView is always replaced, so the holder and listeners are rebuilt on
		// each call.
		convertView = inflater.inflate(layout, null);
		
		ViewHolder vH = new ViewHolder();
		vH.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
		vH.textDescription = (TextView)convertView.findViewById(R.id.text_description);
		vH.textCompany = (TextView)convertView.findViewById(R.id.text_company);
		vH.textTime = (TextView)convertView.findViewById(R.id.text_time);
		vH.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
		// A layout without a checkbox yields null here and gets no selection listener.
		if(vH.checkbox != null) {
			vH.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					CheckBox checkbox = (CheckBox)buttonView;
					isSelected = checkbox.isChecked();
				}
			});
		}
		convertView.setTag(vH);
		
		final ViewHolder viewHolder = (ViewHolder)convertView.getTag();
		// Only the standard layout makes the row editable; the delete layout gets no click
		// listener here.
		if(eDAdapterLayoutType == EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
			viewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startEditing();
				}
			});
		}
		
		viewHolder.textDescription.setText(reportBuildingMeasure.getDescription());
		
		// Unlike the attendee row, the company is formatted in the company style; null shows
		// no_company.
		if (reportBuildingMeasure.getCompany() == null)
			viewHolder.textCompany.setText(R.string.no_company);
		else {
			viewHolder.textCompany.setText(CompanyOutputFormat.getCompanyString(reportBuildingMeasure.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY));
		}
		
		// The time text is built from optional parts, each formatted with the HH:mm pattern. From
		// 07:30 and to 16:00 give "07:30 <oclock> <until> 16:00 <oclock>". Only a to time gives
		// "<until> 16:00 <oclock>". Neither gives an empty text.
		String strTimeFormatted = "";
		viewHolder.textTime.setText(strTimeFormatted);

		if(reportBuildingMeasure.getTimeFrom() != null) {
			strTimeFormatted += DateHelper.getDateString(reportBuildingMeasure.getTimeFrom(), "HH:mm");
			// The trailing space separates the start part from the until part.
			strTimeFormatted += " "+context.getString(R.string.oclock)+" ";
		}
		
		if(reportBuildingMeasure.getTimeTo() != null) {
			strTimeFormatted += context.getString(R.string.until)+" ";
			strTimeFormatted += DateHelper.getDateString(reportBuildingMeasure.getTimeTo(), "HH:mm");
			strTimeFormatted += " "+context.getString(R.string.oclock);
		}
		
		viewHolder.textTime.setText(strTimeFormatted);
		
		// Restores the checkbox from isSelected; the listener, if it fires, writes the same value
		// back.
		if(viewHolder.checkbox != null)
			viewHolder.checkbox.setChecked(isSelected);
		return convertView;
	}

	public void startEditing() {
		Bundle arguments = new Bundle();
		// The measure is passed under the "reportBuildingMeasure" argument key.
		arguments.putParcelable("reportBuildingMeasure", reportBuildingMeasure);
		ReportBuildingMeasureElementFragment frag = new ReportBuildingMeasureElementFragment();
		frag.setArguments(arguments);
		frag.setOnReportBuildingMeasureValueChangedListener(new ReportBuildingMeasureElementFragment.OnReportBuildingMeasureValueChangedListener() {
			@Override
			public void onReportBuildingMeasureValueChanged(ReportBuildingMeasure reportBuildingMeasure) {
				if(listener != null)
					listener.onReportBuildingMeasureChanged(reportBuildingMeasure);
			}
		});
		// The target fragment is found by tag when the dialog opens; an unknown tag gives a null
		// target.
		frag.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTBUILDINGMEASURE_VALUE_REQUEST);
		frag.show(fm, frag.getClass().getSimpleName());
	}
	
	@Override
	public int getViewType() {
		// The view type is the enum ordinal, so reordering EDElementType changes the value
		// returned here.
		return EDElementType.CUSTOM_BUILDINGMEASURE.ordinal();
	}

	@Override
	public void setLayoutType(EDAdapterLayoutType eDAdapterLayoutType) {
		this.eDAdapterLayoutType = eDAdapterLayoutType;
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * Holds the row's views and is stored as the view's tag.
	 */
	private static class ViewHolder {
		RelativeLayout layout = null;
		TextView textDescription = null;
		TextView textCompany = null;
		TextView textTime = null;
		CheckBox checkbox = null;
	}
	
	public interface OnReportBuildingMeasureChangedListener {
		public void onReportBuildingMeasureChanged(ReportBuildingMeasure reportAttendee);
	}
}
