/*
 * Shows one report material as a list row and opens an editing dialog for it when the row is
 * tapped. getElementView builds the row from the layout picked by the type set through
 * setLayoutType, fills in material, quantity, unit and company, and in the standard layout wires a
 * tap to startEditing. startEditing hands the material to ReportMaterialElementFragment and passes
 * the saved result on to the OnReportMaterialChangedListener given at construction. The isSelected
 * flag is shared by the row's checkbox and isSelected(), so a rebuilt row shows the last checkbox
 * state.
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
import de.dortabex.models.ReportMaterial;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;
import java.util.Locale;

public class ReportMaterialElement implements EDElement {

    /**
     * Request code passed to setTargetFragment in startEditing, so the fragment found under
     * receivingResultFragmentTag can tell results of this editing dialog apart.
     */
    public final static int CUSTOM_REPORTMATERIAL_VALUE_REQUEST = 20000;
    List<EDElement> listEntries;
    private ReportMaterial reportMaterial;
    private LayoutInflater inflater;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private FragmentManager fm;
    private String receivingResultFragmentTag;
    private OnReportMaterialChangedListener listener;
    /**
     * Written by the checkbox listener and written back into the checkbox each time the row is
     * built; starts false.
     */
    private boolean isSelected;

    public ReportMaterialElement(FragmentManager fm, String receivingResultFragmentTag, Context context, ReportMaterial reportMaterial, OnReportMaterialChangedListener listener) {
        this.fm = fm;
        this.receivingResultFragmentTag = receivingResultFragmentTag;
        this.reportMaterial = reportMaterial;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        // Rows start in the standard layout, which is the only one that opens the editor on tap,
        // until setLayoutType changes it.
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportMaterial getReportMaterial() {
        return reportMaterial;
    }

    @Override
    public View getElementView(View convertView) {
        int resource = R.layout.custom_builderreport_material_element;

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            resource = R.layout.custom_builderreport_material_element_delete;
        }

        // A fresh row is inflated on every call; convertView is not reused.
        View row = inflater.inflate(resource, null);

        ViewHolder holder = new ViewHolder();
        holder.layout = row.findViewById(R.id.layout);
        holder.textMaterial = row.findViewById(R.id.text_material);
        holder.textQuantity = row.findViewById(R.id.text_quantity);
        holder.textUnit = row.findViewById(R.id.text_unit);
        holder.textCompany = row.findViewById(R.id.text_company);
        holder.checkbox = row.findViewById(R.id.checkbox);

        // Only layouts that contain a checkbox get the listener, so a missing checkbox is simply
        // skipped.
        if (holder.checkbox != null) {
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isSelected = buttonView.isChecked();
                }
            });
        }

        row.setTag(holder);

        ViewHolder viewHolder = (ViewHolder) row.getTag();

        // In any layout other than standard a tap does not open the editor.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditing();
                }
            });
        }

        viewHolder.textMaterial.setText(reportMaterial.getMaterial());

        // A quantity of 0 shows an empty field; other values use two decimals with a German
        // decimal comma, so 2.5 shows as "2,50".
        if (reportMaterial.getQuantity() != 0) {
            viewHolder.textQuantity.setText(String.format(Locale.GERMAN, "%.2f", reportMaterial.getQuantity()));
        } else {
            viewHolder.textQuantity.setText("");
        }

        viewHolder.textUnit.setText(reportMaterial.getUnit());

        // A material without a company shows the no_company string instead of a formatted name.
        if (reportMaterial.getCompany() == null) {
            viewHolder.textCompany.setText(R.string.no_company);
        } else {
            String displayName = CompanyOutputFormat.getCompanyString(reportMaterial.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
            viewHolder.textCompany.setText(displayName);
        }

        // The listener is already attached, so setChecked calls it and it writes the same value
        // back into isSelected.
        if (viewHolder.checkbox != null) {
            viewHolder.checkbox.setChecked(isSelected);
        }

        return row;
    }

    /**
     * Passes the material under the "reportMaterial" key. The fragment edits a clone, so this
     * element's reportMaterial stays as it was; the edited copy only comes back through the
     * listener when the user saves.
     */
    public void startEditing() {
        Bundle args = new Bundle();
        args.putParcelable("reportMaterial", reportMaterial);

        ReportMaterialElementFragment reportMaterialElementFragment = new ReportMaterialElementFragment();
        reportMaterialElementFragment.setArguments(args);
        reportMaterialElementFragment.setOnReportMaterialValueChangedListener(new ReportMaterialElementFragment.OnReportMaterialValueChangedListener() {
            @Override
            public void onReportMaterialValueChanged(ReportMaterial reportMaterial) {
                if (listener != null) {
                    listener.onReportMaterialChanged(reportMaterial);
                }
            }
        });
        // The target is the fragment registered under receivingResultFragmentTag; if no fragment
        // has that tag, the target is null.
        reportMaterialElementFragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), CUSTOM_REPORTMATERIAL_VALUE_REQUEST);
        // The dialog's tag is its simple class name, which is also the string the fragment passes
        // to its CompanySelectElement.
        reportMaterialElementFragment.show(fm, reportMaterialElementFragment.getClass().getSimpleName());
    }

    @Override
    public int getViewType() {
        // The adapter uses this ordinal to tell material rows apart from other element types.
        return EDElementType.CUSTOM_MATERIAL.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public interface OnReportMaterialChangedListener {
        public void onReportMaterialChanged(ReportMaterial reportMaterial);
    }

    private static class ViewHolder {
        RelativeLayout layout;
        TextView textMaterial;
        TextView textQuantity;
        TextView textUnit;
        TextView textCompany;
        CheckBox checkbox;

        public ViewHolder() {
            layout = null;
            textMaterial = null;
            textQuantity = null;
            textUnit = null;
            textCompany = null;
            checkbox = null;
        }
    }
}
