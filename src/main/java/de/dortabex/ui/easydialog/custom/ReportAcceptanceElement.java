/*
 * Renders one ReportAcceptance as a list element with a company row and a description row, plus a
 * checkbox header outside the standard layout. In the standard layout, tapping the company row
 * opens a CompanySelectElementFragment and the description button opens an
 * EDAutoTextElementFragment. Tapping the description text opens a free-text AlertDialog in any
 * layout. Each edit is written into the held ReportAcceptance, mirrored into the shown TextViews
 * and reported to the OnReportAcceptanceChangedListener. getElementView must run before the
 * pickers can update the row, because it fills the textCompany and textDescription fields they
 * write to.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportAcceptance;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.List;

/**
 * Custom element for ReportAcceptance
 */
public class ReportAcceptanceElement
        implements EDElement {

    private LayoutInflater inflater;
    private FragmentManager fm;
    private Context context;
    private OnReportAcceptanceChangedListener listener;
    List<EDElement> listEntries;
    /**
     * getElementView points this and textDescription at the TextViews of the most recently
     * inflated view. setValue and the dialog callbacks write through them.
     */
    private TextView textCompany;
    private TextView textDescription;
    private ReportAcceptance reportAcceptance;
    /**
     * Chooses between the standard and the delete layout. Only setLayoutType changes it, and the
     * change shows on the next getElementView call.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    /**
     * The checkbox state in non-standard layouts. It outlives each inflated view and is read
     * through isSelected.
     */
    private boolean isSelected;

    /**
     * Get the current ReportAcceptance
     * @return ReportAcceptance
     */
    public ReportAcceptance getReportAcceptance() {
        return reportAcceptance;
    }

    /**
     * On ReportAcceptance changed
     */
    public interface OnReportAcceptanceChangedListener {
        void onReportAcceptanceChanged(ReportAcceptance reportAcceptance);
    }

    /**
     * Constructor
     * @param fragmentManager FragmentManager
     * @param context Context
     * @param reportAcceptance ReportAcceptance
     */
    public ReportAcceptanceElement(FragmentManager fragmentManager, Context context, ReportAcceptance reportAcceptance, OnReportAcceptanceChangedListener listener) {
        this.fm = fragmentManager;
        this.context = context;
        this.reportAcceptance = reportAcceptance;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        // A new element starts in the standard layout with nothing checked.
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    @Override
    public View getElementView(View convertView) {

        // Type
        int layoutId = R.layout.custom_builderreport_acceptance_element; // Standard
        // Only ED_ADAPTER_LAYOUT_DELETE picks the delete layout; every other type uses the
        // standard one.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            layoutId = R.layout.custom_builderreport_acceptance_element_delete;
        }

        // convertView is ignored and a new view is inflated on every call, so the holder and its
        // listeners always belong to this element.
        ViewGroup convertViewGroup = (ViewGroup)inflater.inflate(layoutId, null);
        View header = null;
        // Children are taken by position: index 0 is the checkbox header, 1 the company row and 2
        // the description row. Both layouts must keep that order, and in the delete layout the
        // child at index 0 must be a CheckBox.
        View company = convertViewGroup.getChildAt(1);
        View entry = convertViewGroup.getChildAt(2);

        // The checkbox header is only used outside the standard layout
        if (eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            header = convertViewGroup.getChildAt(0);
        }

        // In the standard layout header stays null, so holder.checkbox is null and the checkbox
        // block below is skipped.
        final ViewHolder holder = new ViewHolder(
                (RelativeLayout)company,
                (TextView)company.findViewById(R.id.text_label),
                (TextView)company.findViewById(R.id.text_value),
                (RelativeLayout)entry,
                (TextView)entry.findViewById(R.id.text_label),
                (TextView)entry.findViewById(R.id.text_value),
                (ImageButton)entry.findViewById(R.id.button),
                (CheckBox)header
        );

        convertViewGroup.setTag(holder);

        // Delete Mode
        if (holder.checkbox != null) {
            // The stored state is restored before the listener is attached, so setting it does not
            // fire the listener.
            holder.checkbox.setChecked(isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isSelected is the only copy of the checked state that survives re-inflation.
                    isSelected = holder.checkbox.isChecked();
                }
            });
        }

        // Text value (used for select view)
        textCompany = holder.layoutEdSelectElementTextValue;
        // Only the standard layout lets the company row open the picker; elsewhere the row just
        // shows the value.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectView(context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
                }
            });
        }
        // Text label
        holder.layoutEdSelectElementTextLabel.setText(context.getString(R.string.company));
        // Text value
        holder.layoutEdSelectElementTextValue.setHint(context.getString(R.string.tap_to_select));
        // With no company set, the row shows only the hint.
        if (reportAcceptance.getCompany() != null) {
            String val = CompanyOutputFormat.getCompanyString(reportAcceptance.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
            holder.layoutEdSelectElementTextValue.setText(val);
        }

        // Text value (used for select view)
        textDescription = holder.layoutEdAutoElementTextValue;
        // Text label
        holder.layoutEdAutoElementTextLabel.setText(context.getString(R.string.description));
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }
        // Text value
        holder.layoutEdAutoElementTextValue.setHint(context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(reportAcceptance.getDescription());
        // Unlike the label and the button, the description text opens the editor in every layout.
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arguments
                    Bundle args = new Bundle();
                    args.putString("fieldName", context.getString(R.string.description));
                    String strKindOfConstruction = "4";
                    args.putString("tableName", strKindOfConstruction);
                    String strCategory = "3";
                    args.putString("columnName", strCategory);

                    // Dialog
                    EDAutoTextElementFragment fragment = new EDAutoTextElementFragment();
                    fragment.setArguments(args);
                    fragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String title) {
                            // Writes through the textDescription field, which is the view from the
                            // latest getElementView call. The model is updated before the listener
                            // is told.
                            textDescription.setText(title);
                            reportAcceptance.setDescription(title);
                            if (listener != null) {
                                listener.onReportAcceptanceChanged(reportAcceptance);
                            }
                        }
                    });

                    fragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        return convertViewGroup;
    }

    /**
     * Show EditView for description
     * @param description TextView
     */
    private void showEditView(final TextView description) {

        // Input Field
        final EditText input = new EditText(context);
        // Plain text with sentence capitalisation and no suggestions, starting from the stored
        // description.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(false);
        input.setText(reportAcceptance.getDescription());
        input.setMinLines(2);
        input.requestFocus();
        // The view is not yet on screen when this line runs. Focus and the soft keyboard are
        // requested from a posted Runnable, which runs once the view can take them.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }});

        // Dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.description));
        // Padding of 20dp on the left and right and 8dp on the top and bottom, converted to device
        // pixels.
        alertDialog.setView(input,
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8),
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8)
        );
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The text is trimmed before it is stored, so "  ok " is saved as "ok" and an
                // all-blank entry becomes an empty description.
                String value = input.getText().toString().trim();
                textDescription.setText(value);
                reportAcceptance.setDescription(value);
                if (listener != null) {
                    listener.onReportAcceptanceChanged(reportAcceptance);
                }
            }
        });
        // Cancel has no handler, so the model and the view stay unchanged.
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * Show select view for company
     * @param fieldName Company
     */
    private void showSelectView(String fieldName, TextView textView) {
        // A non-Parcelable company cannot go into the Bundle, so an error is logged and no picker
        // opens.
        if (reportAcceptance.getCompany() != null && !(reportAcceptance.getCompany() instanceof Parcelable)) {
            L.e("reportAcceptance.getCompany() needs to implement Parcelable");
            return;
        }

        // Bundle
        Bundle args = new Bundle();
        args.putString("fieldName", fieldName);
        // The receiving tag is fixed here. The same tag is used for the target fragment below, so
        // both must name the same fragment.
        args.putString("receivingResultFragmentTag", "BuilderReportAcceptancesFragment");
        args.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
        int category = 2;
        args.putInt("category", category);

        // Selected Value
        if (reportAcceptance.getCompany() != null) {
            // Passes the current company so the picker can show it as selected.
            args.putParcelable("selectedValue", reportAcceptance.getCompany());
        }

        // Create Fragment
        CompanySelectElementFragment companyFragment = new CompanySelectElementFragment();
        companyFragment.setArguments(args);

        // Listener
        companyFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject value) {
                // The cast requires the picker to return a Company. The model is updated first,
                // then the row text, then the listener.
                Company company = (Company)value;
                reportAcceptance.setCompany(company);
                setValue(company);
                if (listener != null) {
                    listener.onReportAcceptanceChanged(reportAcceptance);
                }
            }
        });

        // Show
        companyFragment.setTargetFragment(fm.findFragmentByTag("BuilderReportAcceptancesFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
        companyFragment.show(fm, companyFragment.getClass().getSimpleName());
    }

    /**
     * Set value
     * @param object Company
     */
    public void setValue(EDObject object) {
        // Does nothing when object is null or before getElementView has set textCompany. The row
        // shows object.toString(), while a freshly built view uses the CompanyOutputFormat text.
        if (textCompany != null && object != null) {
            textCompany.setText(object.toString());
        }
    }

    @Override
    public int getViewType() {
        // The ordinal of CUSTOM_ACCEPTANCE is this element's view type, so reordering that enum
        // changes the value.
        return EDElementType.CUSTOM_ACCEPTANCE.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * ViewHolder - stored in each ConvertView
     */
    public static class ViewHolder {
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;
        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageButton layoutEdAutoElementButton;
        public final CheckBox checkbox;
        public ViewHolder(RelativeLayout layoutEdSelectElement, TextView layoutEdSelectElementTextLabel, TextView layoutEdSelectElementTextValue,
                          RelativeLayout layoutEdAutoElement, TextView layoutEdAutoElementTextLabel, TextView layoutEdAutoElementTextValue, ImageButton layoutEdAutoElementButton,
                          CheckBox checkbox) {
            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;
            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;
            this.checkbox = checkbox;
        }
    }
}
