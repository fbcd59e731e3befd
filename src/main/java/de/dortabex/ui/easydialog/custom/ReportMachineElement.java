package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportMachine;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;

import java.util.List;

/**
 * Class for the list entry of a machine in the reports.
 *
 */
public class ReportMachineElement implements EDElement {
    /**
     * Entries of the easydialog-listview.
     */
    List<EDElement> listEntries;
    /**
     * Used Fragmentmanager.
     */
    private FragmentManager fm;
    /**
     * Fragmenttag of the fragment which receives the resulting machine.
     */
    private String receivingResultFragmentTag;
    /**
     * The {@link ReportMachine} that is represented in this class.
     */
    private ReportMachine reportMachine;
    /**
     * Inflater for building the view from custom_builderreport_machine_element.xml
     */
    private LayoutInflater inflater;
    /**
     * Defines, how the listview should be looking like.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

    /**
     * True, if this element is currently selected.
     */
    private boolean isSelected;

    /**
     * Constructor for a ReportMachine-list-entry. The {@link ReportMachine} is pre-selected and
     * will be shown in the {@link android.widget.ListView}. If the User edits the machine and
     * applies the changes, the listener's {@link OnReportMachineChangedListener#onReportMachineChanged(ReportMachine)}
     * is called.
     *
     * @param fm                          FragmentManager to open the edit dialog.
     * @param receivingResultFragmentTag  Tag out of the calling fragment.
     * @param context                     Context for inflater etc.
     * @param reportMachine               ReportMachine to show.
     * @param onReportMachineChangedListener Listener for the changed machine.
     */
    public ReportMachineElement(
            FragmentManager fm,
            String receivingResultFragmentTag,
            Context context,
            ReportMachine reportMachine,
            OnReportMachineChangedListener onReportMachineChangedListener) {
        this.fm = fm;
        this.receivingResultFragmentTag = receivingResultFragmentTag;
        this.reportMachine = reportMachine;
        this.listener = onReportMachineChangedListener;
        // Each call to getElementView reuses this inflater, so the context passed in is kept alive
        // for as long as this element exists.
        inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        // The selection lives on the element, not on the view, because the view is inflated again
        // on every call to getElementView.
        isSelected = false;
    }

    /**
     * @return The selected {@link ReportMachine}.
     */
    public ReportMachine getReportMachine() {
        return reportMachine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getElementView(View convertView) {
        int layout = R.layout.custom_builderreport_machine_element;

        // The delete layout is used only after setLayoutType switched to ED_ADAPTER_LAYOUT_DELETE;
        // any other type falls back to the standard layout.
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            layout = R.layout.custom_builderreport_machine_element_delete;
        }


        // A new view is inflated every time and the passed convertView is ignored, so the list
        // never recycles rows for this element. With no parent given, the layout_* attributes of
        // the XML root are not applied.
        convertView = inflater.inflate(layout, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
        viewHolder.textEquipment = (TextView) convertView.findViewById(R.id.text_equipment);
        viewHolder.textOperatingZone = (TextView) convertView.findViewById(R.id.text_operatingzone);
        viewHolder.textCompany = (TextView) convertView.findViewById(R.id.text_company);
        viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
        // Not every layout has a checkbox, so every use of it is guarded against null.
        if (viewHolder.checkbox != null) {
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is copied to the element so that setChecked can restore it when
                    // the row is next inflated.
                    isSelected = buttonView.isChecked();
                }
            });
        }
        convertView.setTag(viewHolder);
        // This is the same holder set just above; it is read back only through the tag.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Only the standard layout opens the editor on tap; in the delete layout a tap does
        // nothing.
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditing();
                }
            });
        }

        holder.textEquipment.setText(reportMachine.getEquipment());
        holder.textOperatingZone.setText(reportMachine.getOperatingZone());
        // A machine without a company shows the no_company text instead of an empty field.
        if (reportMachine.getCompany() == null) {
            holder.textCompany.setText(R.string.no_company);
        } else {
            String string = CompanyOutputFormat.getCompanyString(reportMachine.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
            holder.textCompany.setText(string);
        }

        if (holder.checkbox != null) {

            // The change listener is already attached, so this call fires it and writes the same
            // value back into isSelected.
            holder.checkbox.setChecked(isSelected);
        }

        return convertView;
    }

    /**
     * Open ReportMachineElementFragment to edit the machine.
     */
    public void startEditing() {

        Bundle bundle = new Bundle();
        // The key "reportMachine" must match the key that ReportMachineElementFragment.onCreate
        // reads.
        bundle.putParcelable("reportMachine", reportMachine);

        ReportMachineElementFragment elementFragment = new ReportMachineElementFragment();
        elementFragment.setArguments(bundle);
        // The fragment edits its own clone, so this element's reportMachine is not updated by an
        // edit. The new machine reaches the caller only through this callback, and it is dropped
        // when no listener was given.
        elementFragment.setOnReportMachineValueChangedListener(new ReportMachineElementFragment.OnReportMachineValueChangedListener() {
            @Override
            public void onReportMachineValueChanged(ReportMachine company) {
                if (listener != null) {
                    listener.onReportMachineChanged(company);
                }
            }
        });
        // Set the target fragment to receive the results.
        Fragment target = this.fm.findFragmentByTag(receivingResultFragmentTag);
        elementFragment.setTargetFragment(target, ReportMachineElement.CUSTOM_REPORTMACHINE_VALUE_REQUEST);

        // The dialog is shown under its simple class name, which is the same tag the fragment
        // passes to CompanySelectElement for its own results.
        elementFragment.show(fm, elementFragment.getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        // The view type is an enum ordinal, so reordering EDElementType changes this value.
        return EDElementType.CUSTOM_MACHINE.ordinal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        // The new type takes effect only the next time getElementView builds the row.
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    /**
     * This reflects the checkbox only after the row has been shown at least once; before that it
     * is always false.
     */
    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Listener to get the selected {@link ReportMachine} when changed.
     */
    public interface OnReportMachineChangedListener {

        /**
         * What should happen, when the {@link ReportMachine} is changed.
         *
         * @param machine The changed machine.
         */
        void onReportMachineChanged(ReportMachine machine);
    }

    /**
     * Viewholder for the views of the element.
     */
    private static class ViewHolder {
        /**
         * The holder is created fresh for each inflation and is only attached as the view's tag.
         */
        RelativeLayout layout = null;
        TextView textEquipment = null;
        TextView textOperatingZone = null;
        TextView textCompany = null;
        CheckBox checkbox = null;
    }

    /**
     * Target value for identification of a {@link ReportMachine}.
     */
    public static final int CUSTOM_REPORTMACHINE_VALUE_REQUEST = 20000;
    /**
     * Listener to get the selected {@link ReportMachine} when changed.
     */
    private OnReportMachineChangedListener listener;
}
