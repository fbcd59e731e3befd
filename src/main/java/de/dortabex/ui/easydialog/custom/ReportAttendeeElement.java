/*
 * Shows one report attendee as a row in an easydialog list and opens an editing dialog for it.
 * getElementView inflates the standard or the delete layout, depending on the layout type passed
 * to setLayoutType. It shows the attendee's company, and in the standard layout a tap on the row
 * opens a ReportAttendeeElementFragment; startEditing opens the same dialog without a tap. Edited
 * attendees come back through OnReportAttendeeChangedListener. A checkbox, when the layout has
 * one, feeds the isSelected flag.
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
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportAttendee;
import de.dortabex.ui.easydialog.EDAdapter.EDAdapterLayoutType;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;

public class ReportAttendeeElement implements EDElement {
	/**
	 * Request code passed to setTargetFragment when the editing dialog is opened.
	 */
	public final static int CUSTOM_REPORTATTENDEE_VALUE_REQUEST = 20000;
	 
	List<EDElement> listEntries;
	private ReportAttendee reportAttendee;
	private OnReportAttendeeChangedListener listener;
	private FragmentManager fm;
	private String receivingResultFragmentTag;
	private LayoutInflater inflater;
	private EDAdapterLayoutType eDAdapterLayoutType;
	/**
	 * Mirrors the row checkbox and starts false; it lives on the element, so the state survives
	 * each re-inflation of the row.
	 */
	private boolean isSelected;
	
	public ReportAttendeeElement(FragmentManager fm, String receivingResultFragmentTag, Context context, ReportAttendee reportAttendee, OnReportAttendeeChangedListener listener) {
		this.fm = fm;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.reportAttendee = reportAttendee;
		this.listener = listener;
		// Built once from the constructor context and used by every getElementView call.
		this.inflater = LayoutInflater.from(context);
		this.eDAdapterLayoutType = EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
		isSelected = false;
	}
	
	public ReportAttendee getReportAttendee() {
		return reportAttendee;
	}

	@Override
	public View getElementView(View convertView) {
		int layout = R.layout.custom_builderreport_attendee_element;
		if(eDAdapterLayoutType == EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
			layout = R.layout.custom_builderreport_attendee_element_delete;

		// The passed convertView is always replaced by a fresh inflation, so the holder and
		// listeners below are rebuilt on each call.
		convertView = inflater.inflate(layout, null);
		
		ViewHolder vH = new ViewHolder();
		vH.layout = (RelativeLayout)convertView.findViewById(R.id.layout);
		vH.textValue = (TextView)convertView.findViewById(R.id.text_value);
		vH.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
		// findViewById returns null when the inflated layout has no checkbox, so only layouts that
		// contain one get the selection listener.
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
		// Only the standard layout makes the row open the editor; in the delete layout no click
		// listener is set here.
		if(eDAdapterLayoutType == EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
			viewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle();
					arguments.putParcelable("reportAttendee", reportAttendee);
					ReportAttendeeElementFragment frag = new ReportAttendeeElementFragment();
					frag.setArguments(arguments);
					frag.setOnReportAttendeeValueChangedListener(new ReportAttendeeElementFragment.OnReportAttendeeValueChangedListener() {
						@Override
						public void onReportAttendeeValueChanged(ReportAttendee reportAttendee) {
							if(listener != null)
								listener.onReportAttendeeChanged(reportAttendee);
						}
					});
					// The target is looked up by tag at click time; if no fragment carries that
					// tag, the target is null.
					frag.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTATTENDEE_VALUE_REQUEST);
					frag.show(fm, frag.getClass().getSimpleName());
				}
			});
		}
		
		// A null company shows the no_company string; otherwise the company is formatted in the
		// person style.
		if (reportAttendee.getCompany() == null)
			viewHolder.textValue.setText(R.string.no_company);
		else {
			viewHolder.textValue.setText(CompanyOutputFormat.getCompanyString(reportAttendee.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
		}
		
		// Restores the checkbox from isSelected; if the state changes, the listener above fires
		// with the same value, so isSelected keeps its value.
		if(viewHolder.checkbox != null)
			viewHolder.checkbox.setChecked(isSelected);
		return convertView;
	}

	/**
	 * Same dialog setup as the row click, for callers that start editing without a tap.
	 */
	public void startEditing() {
		Bundle arguments = new Bundle();
		arguments.putParcelable("reportAttendee", reportAttendee);
		ReportAttendeeElementFragment frag = new ReportAttendeeElementFragment();
		frag.setArguments(arguments);
		frag.setOnReportAttendeeValueChangedListener(new ReportAttendeeElementFragment.OnReportAttendeeValueChangedListener() {
			@Override
			public void onReportAttendeeValueChanged(ReportAttendee reportAttendee) {
				if(listener != null)
					listener.onReportAttendeeChanged(reportAttendee);
			}
		});
		frag.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTATTENDEE_VALUE_REQUEST);
		frag.show(fm, frag.getClass().getSimpleName());
	}
	
	@Override
	public int getViewType() {
		// The view type is the enum ordinal, so reordering EDElementType changes the value
		// returned here.
		return EDElementType.CUSTOM_ATTENDEE.ordinal();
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
		TextView textValue = null;
		CheckBox checkbox = null;
	}
	
	public interface OnReportAttendeeChangedListener {
		public void onReportAttendeeChanged(ReportAttendee reportAttendee);
	}
}
