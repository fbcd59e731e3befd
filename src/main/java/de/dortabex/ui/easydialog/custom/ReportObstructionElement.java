/*
 * Builds the list row for one ReportObstruction, showing its company, description and removal
 * date, and opens a dialog to edit each one. getElementView inflates either the standard or the
 * delete layout, depending on the type last given to setLayoutType. In standard mode it wires the
 * company, description-label and autotext handlers; the description value and the date row are
 * wired in every mode. Each handler writes straight into the held ReportObstruction and then calls
 * the listener. The shown text is not updated by the handlers, so new values appear only when the
 * row is built again. The checkbox and isSelected() share the isSelected flag.
 */
package de.dortabex.ui.easydialog.custom;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportObstruction;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportObstructionElement implements EDElement {
    List<EDElement> listEntries;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private FragmentManager fm;
    private Context context;
    private ReportObstruction reportObstruction;
    /**
     * Selection mark for the delete layout. It starts false, is written only by the checkbox
     * handler and is read back through isSelected().
     */
    private boolean isSelected;
    private LayoutInflater inflater;
    private OnReportObstructionChangedListener listener;

    public ReportObstructionElement(FragmentManager fm, Context context, ReportObstruction reportObstruction, OnReportObstructionChangedListener listener) {
        this.fm = fm;
        this.context = context;
        this.reportObstruction = reportObstruction;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportObstruction getReportObstruction() {
        return reportObstruction;
    }

    @Override
    public View getElementView(View convertView) {
        int layoutID = de.dortabex.R.layout.custom_builderreport_obstruction_element;
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            layoutID = de.dortabex.R.layout.custom_builderreport_obstruction_element_delete;
        }

        // A new view is inflated on every call with no parent, and its children are then looked up
        // by position, not by id.
        ViewGroup convertViewGroup = (ViewGroup) inflater.inflate(layoutID, null);

        // The child order is fixed: 0 is the checkbox, 1 is the description (autotext) block, 2 is
        // the company (select) block and 3 is the date block. Both layouts must keep this order,
        // or the casts below fail.
        View viewCheckbox = convertViewGroup.getChildAt(0);
        View viewLayoutEdSelect = convertViewGroup.getChildAt(2);
        View viewLayoutEdAuto = convertViewGroup.getChildAt(1);
        View viewLayoutEdDate = convertViewGroup.getChildAt(3);

        CheckBox checkbox = null;

        // The checkbox is only taken in non-standard layouts; in the standard layout it stays
        // null, so the checkbox code below is skipped.
        if (eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            checkbox = (CheckBox) viewCheckbox;
        }

        // The constructor takes its arguments in the order description, company, date, checkbox,
        // which differs from the order of the child indices above.
        final ViewHolder holder = new ViewHolder(
                (RelativeLayout) viewLayoutEdAuto, (TextView) viewLayoutEdAuto.findViewById(de.dortabex.R.id.text_label), (TextView) viewLayoutEdAuto.findViewById(de.dortabex.R.id.text_value), (ImageView) viewLayoutEdAuto.findViewById(de.dortabex.R.id.button),
                (RelativeLayout) viewLayoutEdSelect, (TextView) viewLayoutEdSelect.findViewById(de.dortabex.R.id.text_label), (TextView) viewLayoutEdSelect.findViewById(de.dortabex.R.id.text_value),
                (RelativeLayout) viewLayoutEdDate, (TextView) viewLayoutEdDate.findViewById(de.dortabex.R.id.text_label), (TextView) viewLayoutEdDate.findViewById(de.dortabex.R.id.text_value),
                checkbox
        );
        convertViewGroup.setTag(holder);

        if (holder.checkbox != null) {
            holder.checkbox.setChecked(isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The flag is read back from the checkbox itself; this gives the same value as
                    // the b parameter.
                    isSelected = holder.checkbox.isChecked();
                }
            });
        }

        // The company can only be changed in the standard layout; in the delete layout the row is
        // display-only.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectView(context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
                }
            });
        }

        // Company
        holder.layoutEdSelectElementTextLabel.setText(context.getString(R.string.company));
        // With no company set, the value shows the tap_to_select text instead of a formatted
        // company name.
        if (reportObstruction.getCompany() != null) {
            String linkedObject = CompanyOutputFormat.getCompanyString(reportObstruction.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
            holder.layoutEdSelectElementTextValue.setText(linkedObject);
        } else {
            holder.layoutEdSelectElementTextValue.setText(de.dortabex.R.string.tap_to_select);
        }

        // Description
        holder.layoutEdAutoElementTextLabel.setText(context.getString(R.string.description));

        // Clicking the label opens the editor only in standard mode, but clicking the value text
        // (set up below) opens it in any mode.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }

        holder.layoutEdAutoElementTextValue.setHint(context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(reportObstruction.getDescription());
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });

        // The side button opens an autotext picker; the chosen string replaces the whole
        // description before the listener is called.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    // These argument keys are read by EDAutoTextElementFragment. The table and
                    // column values are passed through as fixed strings.
                    arguments.putString("fieldName", context.getString(R.string.description));
                    arguments.putString("tableName", "2");
                    arguments.putString("columnName", "3");

                    final EDAutoTextElementFragment dialog = new EDAutoTextElementFragment();

                    dialog.setArguments(arguments);
                    dialog.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String value) {
                            reportObstruction.setDescription(value);
                            if (listener != null) {
                                listener.onReportObstructionChanged(reportObstruction);
                            }
                        }
                    });
                    dialog.show(fm, "fragment_autotext_element");
                }
            });
        }

        // Date
        holder.layoutEdDateElementTextLabel.setText(context.getString(R.string.abolition));
        holder.layoutEdDateElementTextValue.setHint(context.getString(R.string.tap_to_select));

        // When no date is stored, the text stays empty and the tap_to_select hint shows.
        if (reportObstruction.getDate() != null) {
            holder.layoutEdDateElementTextValue.setText(DateHelper.getLongDateStringFromDate(reportObstruction.getDate()));
        }

        holder.layoutEdDateElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the stored date, or on today when none is set.
                Date currentDate = reportObstruction.getDate();
                if (currentDate == null) currentDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentDate);
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // A fresh Calendar keeps the current time of day and only replaces year,
                        // month and day. The month is zero-based, as DatePicker delivers it, so
                        // March arrives as 2.
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day);

                        reportObstruction.setDate(cal.getTime());

                        if (listener != null) {
                            listener.onReportObstructionChanged(reportObstruction);
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dialog.setTitle(context.getString(R.string.date));
                // The dialog itself is passed as the positive listener; DatePickerDialog's own
                // click handling then delivers onDateSet.
                dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, context.getString(de.dortabex.R.string.ok), dialog);
                // The neutral button clears the date to null and reports the change, so the row
                // can go back to the hint.
                dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, context.getString(de.dortabex.R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reportObstruction.setDate(null);

                        if (listener != null) {
                            listener.onReportObstructionChanged(reportObstruction);
                        }
                    }
                });
                // Cancel only closes the dialog; the model and the listener are not touched.
                dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, context.getString(de.dortabex.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();dialog.show();
            }
        });

        return convertViewGroup;
    }

    /**
     * Opens a text dialog prefilled with the current description. OK trims the input, stores it
     * and notifies the listener; Cancel changes nothing.
     */
    private void showEditView(final TextView viewText) {
        final EditText input = new EditText(context);

        input.setText(reportObstruction.getDescription());

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setMinLines(2);

        // Focus is requested again inside post(), so that the keyboard is asked for once the
        // EditText is attached to the dialog window.
        input.requestFocus();
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(input, 0);
            }
        });

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(de.dortabex.R.string.description));

        // The padding is 20dp on the left and right and 8dp on the top and bottom, converted to
        // pixels for this device.
        dialog.setView(input, (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8), (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8));

        dialog.setPositiveButton(de.dortabex.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Because of the trim, input made only of spaces is stored as an empty string.
                String value = input.getText().toString().trim();

                reportObstruction.setDescription(value);

                if (listener != null) {
                    listener.onReportObstructionChanged(reportObstruction);
                }
            }
        });

        dialog.setNegativeButton(de.dortabex.R.string.cancel, null);

        dialog.show();
    }

    private void showSelectView(final String fieldName, final TextView viewText) {
        // A current company is passed to the picker as a Parcelable. If it is not one, the error
        // is logged and no picker opens.
        if (reportObstruction.getCompany() != null && !(reportObstruction.getCompany() instanceof Parcelable)) {
            L.e("reportObstruction.getCompany() needs to implement Parcelable");
            return;
        }

        final Bundle arguments = new Bundle();
        arguments.putString("fieldName", fieldName);
        // This tag must match the one looked up for setTargetFragment below.
        arguments.putString("receivingResultFragmentTag", "BuilderReportObstructionsFragment");
        arguments.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
        arguments.putInt("category", 2);

        if (reportObstruction.getCompany() != null) {
            arguments.putParcelable("selectedValue", (Parcelable) reportObstruction.getCompany());
        }

        final CompanySelectElementFragment selectDialog = new CompanySelectElementFragment();
        selectDialog.setArguments(arguments);
        selectDialog.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject value) {
                // The picker must hand back a Company, or this cast throws.
                Company company = (Company) value;
                reportObstruction.setCompany(company);

                if (listener != null) {
                    listener.onReportObstructionChanged(reportObstruction);
                }
            }
        });
        selectDialog.setTargetFragment(fm.findFragmentByTag("BuilderReportObstructionsFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
        selectDialog.show(fm, selectDialog.getClass().getSimpleName());
    }

    @Override
    public int getViewType() {
        // The view type is the enum's ordinal, so reordering EDElementType changes the number the
        // adapter sees.
        return EDElementType.CUSTOM_OBSTRUCTION.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public interface OnReportObstructionChangedListener {
        void onReportObstructionChanged(ReportObstruction value);
    }

    /**
     * Holds the child views of one inflated row and is stored as the row's tag; checkbox is null
     * in the standard layout.
     */
    public static class ViewHolder {
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;
        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;
        public final RelativeLayout layoutEdDateElement;
        public final TextView layoutEdDateElementTextLabel;
        public final TextView layoutEdDateElementTextValue;
        public final CheckBox checkbox;

        /**
         * The parameters come in description, company, date order, not in the order the fields are
         * declared.
         */
        public ViewHolder(
                RelativeLayout layoutEdAutoElement, TextView layoutEdAutoElementTextLabel, TextView layoutEdAutoElementTextValue, ImageView layoutEdAutoElementButton,
                RelativeLayout layoutEdSelectElement, TextView layoutEdSelectElementTextLabel, TextView layoutEdSelectElementTextValue,
                RelativeLayout layoutEdDateElement, TextView layoutEdDateElementTextLabel, TextView layoutEdDateElementTextValue,
                CheckBox checkbox
        ) {
            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;
            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;
            this.layoutEdDateElement = layoutEdDateElement;
            this.layoutEdDateElementTextLabel = layoutEdDateElementTextLabel;
            this.layoutEdDateElementTextValue = layoutEdDateElementTextValue;
            this.checkbox = checkbox;
        }
    }
}
