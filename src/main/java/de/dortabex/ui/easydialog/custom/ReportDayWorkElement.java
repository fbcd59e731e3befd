/*
 * Shows a day-work comment as one row of an easydialog list and, when the row is tapped, opens
 * ReportDayWorkElementFragment to edit the ReportDayWork. The fragment reports the edited value
 * back through its own listener, and this element passes it on to the
 * OnReportDayWorkChangedListener given at construction. A boolean named
 * "ReportDayWorkElementVisible" in the private "reportDayWork" preferences decides each tap: when
 * it is false, the tap sets it to true and shows the dialog; when it is true, the tap only sets it
 * back to false.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.models.ReportDayWork;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;

public class ReportDayWorkElement implements EDElement{

	/**
	 * Request code handed to setTargetFragment along with the target fragment, so that fragment
	 * can tell these results apart.
	 */
	public static final int CUSTOM_REPORTDAYWORK_VALUE_REQUEST = 20000;

	private FragmentManager fm = null;
	private String receivingResultFragmentTag = null;
	private Context context = null;
	private LayoutInflater inflater = null;

	private boolean isSelected;

	private ReportDayWork reportDayWork = null;

	List<EDElement> listEntries;



	private OnReportDayWorkChangedListener listener = null;

	public ReportDayWorkElement(FragmentManager fm,
								String receivingResultFragmentTag,
								Context context,
								ReportDayWork reportDayWork,
								OnReportDayWorkChangedListener listener) {
		this.fm = fm;
		this.receivingResultFragmentTag = receivingResultFragmentTag;
		this.reportDayWork = reportDayWork;
		this.listener = listener;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.isSelected = false;
	}

	public ReportDayWork getReportDayWork(){
		return this.reportDayWork;
	}

	@Override
	public View getElementView(View v) {
		// The passed-in view is never reused; a fresh row is inflated with no parent on every
		// call.
		v = inflater.inflate(R.layout.custom_builderreport_daywork_element, null);
		ViewHolder holder = new ViewHolder();
		holder.layout = (RelativeLayout) v.findViewById(R.id.layout);
		holder.textValue = (TextView) v.findViewById(R.id.text_value);
		v.setTag(holder);

		ViewHolder tag = (ViewHolder) v.getTag();
		tag.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditing();
			}
		});

		// The label string is followed by ": " and the comment; a null comment is shown as the
		// text "null" by string concatenation.
		tag.textValue.setText(context.getString(R.string.daywork) + ": " + this.reportDayWork.getComment());

		return v;
	}

	public interface OnReportDayWorkChangedListener{
		public void onReportDayWorkChanged(ReportDayWork rd);
	}

	public void startEditing(){

		SharedPreferences sharedPreferences = this.context.getSharedPreferences("reportDayWork", Context.MODE_PRIVATE);
		// The flag is read from disk on each tap, so its state is shared by every element using
		// the same preferences file.
		if(!sharedPreferences.getBoolean("ReportDayWorkElementVisible", false)) {

			Bundle bundle = new Bundle();
			bundle.putParcelable("reportDayWork", this.reportDayWork);

			ReportDayWorkElementFragment reportDayWorkElementFragment = new ReportDayWorkElementFragment();
			// commit() writes synchronously, so the flag is already stored before the dialog is
			// shown.
			sharedPreferences.edit().putBoolean("ReportDayWorkElementVisible", true).commit();

			reportDayWorkElementFragment.setArguments(bundle);
			reportDayWorkElementFragment.setOnReportDayWorkValueChangedListener(new ReportDayWorkElementFragment.OnReportDayWorkValueChangedListener() {
				@Override
				public void onReportDayWorkValueChanged(ReportDayWork rd) {
					if (ReportDayWorkElement.this.listener != null) {
						ReportDayWorkElement.this.listener.onReportDayWorkChanged(rd);
					}
				}
			});
			// If no fragment carries the given tag, findFragmentByTag returns null and the dialog
			// gets no target.
			reportDayWorkElementFragment.setTargetFragment(fm.findFragmentByTag(this.receivingResultFragmentTag), CUSTOM_REPORTDAYWORK_VALUE_REQUEST);
			// The dialog is tagged with its simple class name, "ReportDayWorkElementFragment",
			// which the fragment itself later passes to CompanySelectElement.
			reportDayWorkElementFragment.show(this.fm, reportDayWorkElementFragment.getClass().getSimpleName());
		}else{
			// Resets the flag without opening anything, so the next tap opens the dialog again.
			sharedPreferences.edit().putBoolean("ReportDayWorkElementVisible", false).commit();
		}
	}

	@Override
	public int getViewType() {
		return EDElementType.CUSTOM_DAYWORK.ordinal();
	}

	@Override
	public boolean isSelected() {
		// Only the constructor assigns this field, so it stays false.
		return this.isSelected;
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType edAdapterLayoutType) {
		//nothing
	}

	private static class ViewHolder {
		RelativeLayout layout = null;
		TextView textValue = null;
	}


}
