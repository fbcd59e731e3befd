/*
 * Builds and binds one editable row that shows a ReportDelay's description, company and date
 * inside an easy-dialog list. getElementView inflates a standard or delete layout, picked by the
 * type given to setLayoutType. It then wires each section to a dialog: a free-text editor, an
 * auto-text picker fragment, a company selection fragment or a date picker. Every dialog writes
 * its result straight into the shared reportDelay, updates the matching text view and then
 * notifies the optional listener. The textDescription and textCompany fields are re-pointed on
 * each getElementView call, so later callbacks and setValue write into the most recently built
 * row.
 */
package de.dortabex.ui.easydialog.custom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportDelay;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.Calendar;
import java.util.Date;

public class ReportDelayElement implements EDElement {

    private Context context;
    /**
     * Set to standard by the constructor and changed only by setLayoutType; a change takes effect
     * on the next getElementView call, not on a row already built.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    /**
     * The dialogs mutate this one object in place, so the instance the caller passed in, and the
     * one the listener receives, always holds the latest edits.
     */
    private ReportDelay reportDelay;
    /**
     * May be null; every place that notifies it checks for null first.
     */
    private OnReportDelayChangedListener listener;
    private LayoutInflater inflater;
    /**
     * Null until getElementView runs, then points at the description value view of the latest row;
     * the free-text and auto-text callbacks write through it.
     */
    private TextView textDescription;
    /**
     * Null until getElementView runs; setValue checks for null and skips the update if no row has
     * been built yet.
     */
    private TextView textCompany;
    /**
     * Used to show the dialog fragments and to look up the target fragment by its tag.
     */
    private FragmentManager fm;
    /**
     * Starts false and only changes when the user toggles the checkbox, which exists in
     * non-standard layouts only.
     */
    private boolean isSelected;

    /**
     * Called after each description, company or date change, including when the date is cleared,
     * with the same mutated reportDelay instance.
     */
    public interface OnReportDelayChangedListener {
        void onReportDelayChanged(ReportDelay reportDelay);
    }

    public ReportDelayElement(FragmentManager fm, Context context, ReportDelay reportDelay, OnReportDelayChangedListener listener) {
        this.fm = fm;
        this.context = context;
        this.reportDelay = reportDelay;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    /**
     * Returns the live model that the dialogs edit, so it reflects all changes made so far.
     */
    public ReportDelay getReportDelay() {
        return reportDelay;
    }

    @Override
    public View getElementView(View convertView) {

        // The delete layout type gets its own resource; every other type, standard included, uses
        // the plain delay layout.
        final int customBuilderreportReportElementResId;
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
            customBuilderreportReportElementResId = R.layout.custom_builderreport_delay_element_delete;
        else
            customBuilderreportReportElementResId = R.layout.custom_builderreport_delay_element;

        ViewGroup viewLayoutEdAutoElement;
            // convertView is ignored and a new layout is inflated on every call, so the holder and
            // listeners are always fresh for this element.
            viewLayoutEdAutoElement = (ViewGroup) inflater.inflate(customBuilderreportReportElementResId, null);

        // Sections are taken by child position, so both layouts need at least four children in
        // this order: checkbox, description, company, date. getChildAt returns null past the end,
        // and the casts and lookups below would then fail.
        View viewLayoutEdAutoElement_checkBox = viewLayoutEdAutoElement.getChildAt(0);
        View viewLayoutEdAutoElement_descripton = viewLayoutEdAutoElement.getChildAt(1);
        View viewLayoutEdAutoElement_company = viewLayoutEdAutoElement.getChildAt(2);
        View viewLayoutEdAutoElement_date = viewLayoutEdAutoElement.getChildAt(3);

        // define the edit checkbox
        CheckBox layoutEdAutoElement_checkBox = null;
        // In standard mode child 0 is read but not used, and the holder's checkbox stays null; any
        // other layout type treats child 0 as the CheckBox.
        if (this.eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
            layoutEdAutoElement_checkBox = (CheckBox) viewLayoutEdAutoElement_checkBox;

        // define the edit description
        RelativeLayout layoutEdAutoElement = (RelativeLayout) viewLayoutEdAutoElement_descripton;
        // Each section is searched only within its own subtree, so the three sections can reuse
        // the same text_label and text_value ids without clashing.
        TextView layoutEdAutoElementTextLabel = viewLayoutEdAutoElement_descripton.findViewById(R.id.text_label);
        TextView layoutEdAutoElementTextValue = viewLayoutEdAutoElement_descripton.findViewById(R.id.text_value);
        ImageView layoutEdAutoElementButton = viewLayoutEdAutoElement_descripton.findViewById(R.id.button);
        // define the edit company
        RelativeLayout layoutEdSelectElement = (RelativeLayout) viewLayoutEdAutoElement_company;
        TextView layoutEdSelectElementTextLabel = viewLayoutEdAutoElement_company.findViewById(R.id.text_label);
        TextView layoutEdSelectElementTextValue = viewLayoutEdAutoElement_company.findViewById(R.id.text_value);
        // define the edit date
        RelativeLayout layoutEdDateElement = (RelativeLayout) viewLayoutEdAutoElement_date;
        TextView layoutEdDateElementTextLabel = viewLayoutEdAutoElement_date.findViewById(R.id.text_label);
        TextView layoutEdDateElementTextValue = viewLayoutEdAutoElement_date.findViewById(R.id.text_value);

        // save the above assigned elements into a ViewHolder
        ViewHolder holder = new ViewHolder(layoutEdAutoElement, layoutEdAutoElementTextLabel, layoutEdAutoElementTextValue, layoutEdAutoElementButton,
                layoutEdSelectElement, layoutEdSelectElementTextLabel, layoutEdSelectElementTextValue, layoutEdDateElement, layoutEdDateElementTextLabel, layoutEdDateElementTextValue, layoutEdAutoElement_checkBox);

        // set the view's tag to this ViewHolder
        viewLayoutEdAutoElement.setTag(holder);

        // set the listener for the checkbox click
        if (holder.checkbox != null) {
            // Restores the stored selection, so a row rebuilt after scrolling keeps its checked
            // state.
            holder.checkbox.setChecked(this.isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the element's flag in sync so isSelected reports the checkbox state
                    // even after the view is gone.
                    ReportDelayElement.this.isSelected = buttonView.isChecked();
                }
            });
        }

        // get the layoutEdAutoElementTextValue
        this.textDescription = holder.layoutEdAutoElementTextValue;
        // initial set the layoutEdAutoElementTextLabel to the desired category
        holder.layoutEdAutoElementTextLabel.setText(this.context.getString(R.string.description));
        // set the OnClickListener of the label to open the edit view
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
            holder.layoutEdAutoElementTextLabel.setOnClickListener((view) -> {
                // The label opens the editor only in standard mode, while the value below opens it
                // in every layout type.
                this.showEditView(holder.layoutEdAutoElementTextValue);
            });
        // initial set the layoutEdAutoElementTextValue to the desired category
        holder.layoutEdAutoElementTextValue.setHint(this.context.getString(R.string.tap_to_fill));
        // When the description is empty the tap_to_fill hint shows instead.
        holder.layoutEdAutoElementTextValue.setText(this.reportDelay.getDescription());
        // set the OnClickListener of the value to open the edit view
        holder.layoutEdAutoElementTextValue.setOnClickListener((view) -> {
            // The passed view is where the edit dialog's result belongs, but the dialog writes
            // through the textDescription field, which is the same view as long as no newer row
            // has been built.
            this.showEditView(holder.layoutEdAutoElementTextValue);
        });
        // set the onCLickListener to the button
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
            holder.layoutEdAutoElementButton.setOnClickListener((view) -> {
                // an AutoText Field was clicked. Open a dialog to fill this field
                Bundle args = new Bundle();
                // 1st arg: this fields name as a string for the dialog title
                args.putString("fieldName", this.context.getString(R.string.description));
                // set the tableName and columnName
                args.putString("tableName", "1");
                // Table and column keys are handed to the auto-text fragment as given; their
                // meaning is defined by that fragment.
                args.putString("columnName", "3");
                EDAutoTextElementFragment edAutoTextElementFragment = new EDAutoTextElementFragment();
                edAutoTextElementFragment.setArguments(args);
                edAutoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                    @Override
                    public void onValueSelected(String value) {
                        // Updates both the visible text and the model before notifying, so the
                        // listener never sees a stale description.
                        ReportDelayElement.this.textDescription.setText(value);
                        ReportDelayElement.this.reportDelay.setDescription(value);

                        if (listener != null) {
                            listener.onReportDelayChanged(reportDelay);
                        }
                    }
                });
                // The tag identifies this fragment in the FragmentManager while it is shown.
                edAutoTextElementFragment.show(this.fm, "fragment_autotext_element");
            });

        // get the layoutEdSelectElementTextValue
        this.textCompany = holder.layoutEdSelectElementTextValue;
        // set the OnClickListener of the layout to open the select view
        if (this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
            holder.layoutEdSelectElement.setOnClickListener((view) -> {
                // The company row opens the selector only in standard mode; in other layouts it is
                // display-only.
                this.showSelectView(this.context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
            });
        // set the layoutEdSelectElementTextLabel always to the desired value
        holder.layoutEdSelectElementTextLabel.setText(this.context.getString(R.string.company));
        if (this.reportDelay.getCompany() != null) {
            String outputString;
            CompanyOutputFormat.CompanyOutputFormatType formatType = CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY;
            // Formats the company with the TYPE_COMPANY format, the same format passed to the
            // selector in showSelectView.
            outputString = CompanyOutputFormat.getCompanyString(this.reportDelay.getCompany(), formatType);
            holder.layoutEdSelectElementTextValue.setText(outputString);
        } else {
            // Without a company the placeholder is set as the actual text, not as a hint as the
            // other two sections do.
            holder.layoutEdSelectElementTextValue.setText(R.string.tap_to_select);
        }

        holder.layoutEdDateElementTextLabel.setText(this.context.getString(R.string.reworking));
        // set the layoutEdDateElementTextValue to hint
        holder.layoutEdDateElementTextValue.setHint(this.context.getString(R.string.tap_to_select));
        // initial set the date to value if there is a date
        if (this.reportDelay.getDate() != null)
            holder.layoutEdDateElementTextValue.setText(DateHelper.getLongDateStringFromDate(this.reportDelay.getDate()));
        // set the OnClickListener to open the date picker
        holder.layoutEdDateElement.setOnClickListener((view) -> {
            // The picker starts on the stored date, or on today when none is set.
            Date startDate = this.reportDelay.getDate();
            if (startDate == null)
                startDate = new Date();

            // create a Calendar Object with the set startDate
            Calendar dateCalendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based and the picker expects the same, so it is passed
            // through unchanged; for example, 15 March gives year, 2 and 15.
            dateCalendar.setTime(startDate);

            // create a DatePicker Dialog with the Calendar dates
            DatePickerDialog datePickerDialog;
            datePickerDialog = new DatePickerDialog(this.context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    // set(year, month, day) leaves the time fields as getInstance filled them, so
                    // the stored Date carries the time of day when the user confirmed, not
                    // midnight.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    // set the reportDelay date from Calendar
                    ReportDelayElement.this.reportDelay.setDate(calendar.getTime());
                    // The text view is refreshed from the model, so it shows exactly the stored
                    // date in the long format.
                    holder.layoutEdDateElementTextValue.setText(DateHelper.getLongDateStringFromDate(ReportDelayElement.this.reportDelay.getDate()));

                    if (listener != null) {
                        listener.onReportDelayChanged(reportDelay);
                    }
                }
            }, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
            // Replaces the picker's default title with the generic date string.
            datePickerDialog.setTitle(this.context.getString(R.string.date));
            // set Date Picker Dialog buttons
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.ok), datePickerDialog);
            // The neutral button clears the date from both the model and the view, so the
            // tap_to_select hint shows again, and the listener is still notified.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // delete the reportDelay date
                    ReportDelayElement.this.reportDelay.setDate(null);
                    holder.layoutEdDateElementTextValue.setText("");
                    if (listener != null) {
                        listener.onReportDelayChanged(reportDelay);
                    }
                }
            });
            // Cancel dismisses without touching the model or the view, and the listener is not
            // called.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // neither change the reportDelay nor the textValue
                    dialog.dismiss();
                }
            });
            datePickerDialog.show();
            datePickerDialog.show();
        });

        return viewLayoutEdAutoElement;
    }

    /**
     * Opens an AlertDialog with a multi-line EditText prefilled from the model; on OK the trimmed
     * text is stored in the model and shown in textDescription.
     */
    private void showEditView(TextView textViewToManipulate) {
        // This method opens the Edit Fields on click
        final EditText input = new EditText(this.context);
        // set the edittext inputType to text with sentence capitalization and no suggestions
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Multi-line input with at least two visible lines; setSingleLine(false) lets the text
        // wrap and take line breaks.
        input.setSingleLine(false);
        input.setText(this.reportDelay.getDescription());
        input.setMinLines(2);
        // request the focus and show the keyboard once the view is ready
        input.requestFocus();
        // Deferred with post until the EditText is attached to the dialog window, since a
        // soft-keyboard request for a view that is not yet shown has no effect.
        input.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) ReportDelayElement.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.requestFocusFromTouch();
                imm.showSoftInput(input, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getString(R.string.description));
        // Pads the input by 20dp left and right and 8dp top and bottom, converted to pixels for
        // the current screen density.
        builder.setView(input, (int) DeviceHelper.pxFromDp(this.context, 20), (int) DeviceHelper.pxFromDp(this.context, 8), (int) DeviceHelper.pxFromDp(this.context, 20), (int) DeviceHelper.pxFromDp(this.context, 8));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimming means input made only of spaces is stored as an empty description, and
                // the hint then shows in the row.
                String value = input.getText().toString().trim();
                // set the value to the description text view
                textDescription.setText(value);
                // Model and view are both updated before the listener is told, matching the
                // auto-text path.
                reportDelay.setDescription(value);
                // tell the listener
                if (listener != null)
                    listener.onReportDelayChanged(reportDelay);
            }
        });
        // A null listener on the negative button simply closes the dialog, leaving the model
        // unchanged.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Opens the company selection fragment with the field name, output format, the argument
     * category and the current company. A selection is sent back through the direct listener set
     * here.
     */
    private void showSelectView(String fieldName, TextView textViewToManipulate) {
        // an select field was clicked. Open a dialog to select
        Bundle args = new Bundle();
        // 1st arg: this fields name as a string for the dialog title
        args.putString("fieldName", fieldName);
        // tell the dialog fragment where to return its result
        args.putString("receivingResultFragmentTag", "BuilderReportDelaysFragment");
        // set the output format of the selectable items
        CompanyOutputFormat.CompanyOutputFormatType formatType = CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY;
        // Passed so the selector formats companies the same way the row does in getElementView.
        args.putSerializable("outputFormat", formatType);

        int category = 2;
        args.putInt("category", category);
        // Preselects the current company only when one is set; otherwise no selectedValue is sent.
        if (this.reportDelay.getCompany() != null)
            args.putParcelable("selectedValue", this.reportDelay.getCompany());

        // init the select element fragment
        CompanySelectElementFragment companySelectElementFragment = new CompanySelectElementFragment();
        companySelectElementFragment.setArguments(args);
        companySelectElementFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject eDObject) {
                // The cast assumes the company fragment only delivers Company objects.
                Company company = (Company) eDObject;
                reportDelay.setCompany(company);
                // Refreshes the row's company text through textCompany after the model has been
                // updated.
                setValue(company);
                if (listener != null)
                    listener.onReportDelayChanged(reportDelay);
            }
        });
        // Also registers the target fragment with the select-element request code; if no fragment
        // has that tag, findFragmentByTag returns null and no target is set.
        companySelectElementFragment.setTargetFragment(this.fm.findFragmentByTag("BuilderReportDelaysFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
        // Uses the class's simple name as the fragment tag.
        companySelectElementFragment.show(this.fm, companySelectElementFragment.getClass().getSimpleName());
    }

    /**
     * Updates only the visible company text, not reportDelay, and does nothing when no row has
     * been built yet or the value is null.
     */
    public void setValue(EDObject value) {
        // this method gives the user the possibility to set
        // the values without opening the dialog field
        if (this.textCompany != null && value != null)
            this.textCompany.setText(value.toString());
    }

    @Override
    public int getViewType() {
        // The adapter gets the enum ordinal as the view type, so reordering EDElementType changes
        // this number.
        return EDElementType.CUSTOM_DELAY.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        // Does not rebind the current view; the new type is used the next time getElementView
        // runs.
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        // Reflects the last checkbox toggle, or false if the checkbox was never shown or touched.
        return this.isSelected;
    }

    /**
     * Holds the views of one inflated row; getElementView stores it as the root view's tag and
     * uses it in its click handlers.
     */
    public static class ViewHolder {
        // this call saves all elements which this layout needs to operate
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;
        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;
        public final CheckBox checkbox;
        public final RelativeLayout layoutEdDateElement;
        public final TextView layoutEdDateElementTextLabel;
        public final TextView layoutEdDateElementTextValue;

        /**
         * The checkbox is null in standard mode, so code reading the holder must check it before
         * use.
         */
        public ViewHolder(RelativeLayout layoutEdAutoElement, TextView layoutEdAutoElementTextLabel, TextView layoutEdAutoElementTextValue, ImageView layoutEdAutoElementButton,
                          RelativeLayout layoutEdSelectElement, TextView layoutEdSelectElementTextLabel, TextView layoutEdSelectElementTextValue,
                          RelativeLayout layoutEdDateElement, TextView layoutEdDateElementTextLabel, TextView layoutEdDateElementTextValue,
                          @Nullable CheckBox checkbox) {
            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;
            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;
            this.checkbox = checkbox;
            this.layoutEdDateElement = layoutEdDateElement;
            this.layoutEdDateElementTextLabel = layoutEdDateElementTextLabel;
            this.layoutEdDateElementTextValue = layoutEdDateElementTextValue;
        }
    }
}
