/*
 * Builds the summary row for one ReportPlan, showing delivery date, delivery number with index,
 * company contact and document, with an optional selection checkbox. Clicking the row in the
 * standard layout calls startEditing. This opens a ReportPlanElementFragment with the plan in a
 * Bundle; the edited plan it returns is passed to the listener, and the held reportPlan field is
 * not reassigned here. isSelected is shared between the checkbox and isSelected().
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
import de.dortabex.models.ReportPlan;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;

public class ReportPlanElement implements EDElement {
    /**
     * Request code given with setTargetFragment when the edit fragment is shown.
     */
    public static final int CUSTOM_REPORTPLAN_VALUE_REQUEST = 20000;

    List<EDElement> listEntries;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private FragmentManager fm;
    /**
     * Tag of the fragment looked up in fm to receive the edit fragment's result.
     */
    private String receivingResultFragmentTag;
    private ReportPlan reportPlan;
    private boolean isSelected;
    private LayoutInflater inflater;
    private OnReportPlanChangedListener listener;

    public ReportPlanElement(FragmentManager fm, String receivingResultFragmentTag, Context context, ReportPlan reportPlan, OnReportPlanChangedListener listener) {
        this.fm = fm;
        this.receivingResultFragmentTag = receivingResultFragmentTag;
        this.reportPlan = reportPlan;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportPlan getReportPlan() {
        return reportPlan;
    }

    @Override
    public View getElementView(View convertView) {
        int layoutID = de.dortabex.R.layout.custom_builderreport_plan_element;
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            layoutID = de.dortabex.R.layout.custom_builderreport_plan_element_delete;
        }

        // A new view is inflated on every call; the incoming convertView is replaced.
        convertView = inflater.inflate(layoutID, null);

        ViewHolder holder = new ViewHolder();
        holder.layout = (RelativeLayout) convertView.findViewById(de.dortabex.R.id.layout);
        holder.textDeliveryDate = (TextView) convertView.findViewById(de.dortabex.R.id.text_date);
        holder.textDeliveryNumber = (TextView) convertView.findViewById(de.dortabex.R.id.text_deliverynumber);
        holder.textCompany = (TextView) convertView.findViewById(de.dortabex.R.id.text_company);
        holder.textDocument = (TextView) convertView.findViewById(de.dortabex.R.id.text_document);
        // findViewById returns null when the inflated layout has no checkbox, hence the null
        // checks below.
        holder.checkbox = (CheckBox) convertView.findViewById(de.dortabex.R.id.checkbox);

        if (holder.checkbox != null) {
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    isSelected = compoundButton.isChecked();
                }
            });
        }

        convertView.setTag(holder);
        holder = (ViewHolder) convertView.getTag();

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditing();
                }
            });
        }

        // The delivery date is shown in the short dd.MM.yy form.
        holder.textDeliveryDate.setText(DateHelper.getDateString(reportPlan.getDeliveryDate(), "dd.MM.yy"));
        // The number and the index are joined with a space; number "A12" with index 3 shows as
        // "A12 3".
        holder.textDeliveryNumber.setText(reportPlan.getDeliveryNumber() + " " + reportPlan.getDeliveryIndex());

        if (reportPlan.getCompany() == null) {
            holder.textCompany.setText(de.dortabex.R.string.no_company);
        } else {
            // This uses the person output format, whereas the obstruction row uses the company
            // format.
            String contactPerson = CompanyOutputFormat.getCompanyString(reportPlan.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
            holder.textCompany.setText(contactPerson);
        }

        holder.textDocument.setText(reportPlan.getDocument());

        // The checked state is set after the listener is attached, so the listener fires and
        // writes the same value back into isSelected.
        if (holder.checkbox != null) {
            holder.checkbox.setChecked(isSelected);
        }

        return convertView;
    }

    /**
     * Public so it can be called outside the row click as well; it needs fm to hold a fragment
     * under receivingResultFragmentTag to act as the target.
     */
    public void startEditing() {
        final Bundle arguments = new Bundle();
        arguments.putParcelable("reportPlan", reportPlan);

        final ReportPlanElementFragment fragment = new ReportPlanElementFragment();

        fragment.setArguments(arguments);
        fragment.setOnReportPlanValueChangedListener(new ReportPlanElementFragment.OnReportPlanValueChangedListener() {
            @Override
            public void onReportPlanValueChanged(ReportPlan newReportPlan) {
                if (listener != null) {
                    listener.onReportPlanChanged(newReportPlan);
                }
            }
        });
        fragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTPLAN_VALUE_REQUEST);
        fragment.show(fm, fragment.getClass().getSimpleName());
    }

    @Override
    public int getViewType() {
        return EDElementType.CUSTOM_PLAN.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public interface OnReportPlanChangedListener {
        void onReportPlanChanged(ReportPlan value);
    }

    /**
     * Collects the row's child views by id and is stored as the row's tag; checkbox stays null
     * when the layout has none.
     */
    private static class ViewHolder {
        RelativeLayout layout = null;
        TextView textDeliveryDate = null;
        TextView textDeliveryNumber = null;
        TextView textCompany = null;
        TextView textDocument = null;
        CheckBox checkbox = null;
    }
}
