/*
 * Renders one ReportTelephoneNotice as an EDAdapter row made of company, description and time
 * sub-rows, plus a selection checkbox in non-standard layouts. In the standard layout each sub-row
 * opens its own editor: a company picker fragment, a free-text dialog or an autotext picker for
 * the description, and a time picker dialog. Each editor writes into the shared notice object,
 * updates the visible TextView and then reports the whole notice to the listener. textCompany and
 * textDescription are re-pointed on every getElementView call, so editor results land in the most
 * recently built view. isSelected holds the checkbox state between view builds.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportTelephoneNotice;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;

import java.util.Date;

public class ReportTelephoneNoticeElement implements EDElement {

    public interface OnReportTelephoneNoticeChangedListener {
        void onReportTelephoneNoticeChanged(ReportTelephoneNotice res);
    }

    private OnReportTelephoneNoticeChangedListener listener;
    private Context context;
    private FragmentManager fm;
    private LayoutInflater inflater;
    private ReportTelephoneNotice reportTelephoneNotice;
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    private boolean isSelected;
    private TextView textCompany;
    private TextView textDescription;

    public ReportTelephoneNoticeElement(FragmentManager fm, Context context, ReportTelephoneNotice reportTelephoneNotice, OnReportTelephoneNoticeChangedListener listener) {
        this.fm = fm;
        this.context = context;
        this.reportTelephoneNotice = reportTelephoneNotice;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        // Standard layout until setLayoutType changes it, which enables the editors and hides the
        // checkbox.
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportTelephoneNotice getReportTelephoneNotice() {
        return this.reportTelephoneNotice;
    }

    @Override
    public View getElementView(View convertView) {
        // convertView is ignored; a fresh view and holder are inflated on every call.
        int viewId = R.layout.custom_builderreport_telephonenotice_element;
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) viewId = R.layout.custom_builderreport_telephonenotice_element_delete;
        ViewGroup ll = (ViewGroup) inflater.inflate(viewId, null);
        final ViewHolder holder;

        // Sub-rows are read by child position: 0 is the checkbox, used only outside the standard
        // layout, then 1 company, 2 description, 3 time. Both layout files must keep this order.
        View firstChild = ll.getChildAt(0);
        View companyRow = ll.getChildAt(1);
        View descriptionRow = ll.getChildAt(2);
        View timeRow = ll.getChildAt(3);
        View checkbox = null;
        // In the standard layout checkbox stays null, so the holder gets null and the selection
        // code below is skipped.
        if(eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) checkbox = firstChild;

        holder = new ViewHolder((RelativeLayout) companyRow, (TextView) companyRow.findViewById(R.id.text_label),
                (TextView) companyRow.findViewById(R.id.text_value),
                (RelativeLayout) descriptionRow,
                (TextView) descriptionRow.findViewById(R.id.text_label),
                (TextView) descriptionRow.findViewById(R.id.text_value),
                (ImageView) descriptionRow.findViewById(R.id.button),
                (RelativeLayout) timeRow,
                (TextView) timeRow.findViewById(R.id.text_label),
                (TextView) timeRow.findViewById(R.id.text_value),
                (CheckBox) checkbox);

        ll.setTag(holder);

        if(holder.checkbox != null) {
            holder.checkbox.setChecked(isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Stored on the element rather than the view, so the state survives
                    // re-inflation and is restored by setChecked above.
                    isSelected = compoundButton.isChecked();
                }
            });
        }

        // Kept so setValue can show the picked company after the picker returns.
        textCompany = holder.layoutEdSelectElementTextValue;

        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectView(context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
                }
            });
        }
        // set values
        holder.layoutEdSelectElementTextLabel.setText(context.getString(R.string.company));
        holder.layoutEdSelectElementTextValue.setHint(R.string.tap_to_select);
        // With no company the hint stays visible.
        if (reportTelephoneNotice.getCompany() != null) {
            final String text = CompanyOutputFormat.getCompanyString(reportTelephoneNotice.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
            holder.layoutEdSelectElementTextValue.setText(text);
        }

        textDescription = holder.layoutEdAutoElementTextValue;
        holder.layoutEdAutoElementTextLabel.setText(context.getString(R.string.description));

        // Only the label click is limited to the standard layout; the value click below is
        // registered in every layout, including the delete layout.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }
        holder.layoutEdAutoElementTextValue.setHint(context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(reportTelephoneNotice.getDescription());
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("fieldName", context.getString(R.string.description));
                    bundle.putString("tableName", "20");
                    bundle.putString("columnName", "2");
                    final EDAutoTextElementFragment fragment = new EDAutoTextElementFragment();
                    fragment.setArguments(bundle);
                    fragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String value) {
                            // Writes through textDescription, the view from the latest
                            // getElementView call, and not through this holder.
                            textDescription.setText(value);
                            reportTelephoneNotice.setDescription(value);
                            if(listener != null) listener.onReportTelephoneNoticeChanged(reportTelephoneNotice);
                        }
                    });
                    fragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        // set Time
        final int hour, minute;
        // Captured once per view build. A stored 09:05 gives hour 9 and minute 5; without a date
        // the current time is used, but only for the picker's start, since the row text stays
        // empty. The picker reopens at these values until the view is rebuilt.
        if (reportTelephoneNotice.getDate() != null) {
            hour = Integer.parseInt(DateHelper.getDateString(reportTelephoneNotice.getDate(), "HH"));
            minute = Integer.parseInt(DateHelper.getDateString(reportTelephoneNotice.getDate(), "mm"));
        } else {
            hour = Integer.parseInt(DateHelper.getDateString(new Date(), "HH"));
            minute = Integer.parseInt(DateHelper.getDateString(new Date(), "mm"));
        }
        holder.layoutEdTimeElementTextLabel.setText(context.getString(R.string.time));
        holder.layoutEdTimeElementTextValue.setHint(context.getString(R.string.tap_to_select));
        String val;
        // For example, hour 9 and minute 5 become "09:05".
        if (reportTelephoneNotice.getDate() != null)
            val = String.format("%02d", hour) + ":" + String.format("%02d", minute);
        else val = "";

        holder.layoutEdTimeElementTextValue.setText(val);

        final View.OnClickListener onTimeClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimePicker tp = new TimePicker(context);
                tp.setIs24HourView(true);
                tp.setCurrentHour(hour);
                tp.setCurrentMinute(minute);

                new AlertDialog.Builder(context).setTitle(context.getString(R.string.time)).
                        setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                holder.layoutEdTimeElementTextValue.setText("");
                                reportTelephoneNotice.setDate(null);
                                if(listener != null) listener.onReportTelephoneNoticeChanged(reportTelephoneNotice);
                            }
                        }).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                holder.layoutEdTimeElementTextValue.setText(String.format("%02d", tp.getCurrentHour()) + ":" + String.format("%02d", tp.getCurrentMinute()));
                                // DateHelper receives the current date together with the picked
                                // time as an "HH:mm" string; picking 7:30 passes "07:30".
                                reportTelephoneNotice.setDate(DateHelper.getDateFromTimeString(new Date(), String.format("%02d", tp.getCurrentHour()) + ":" + String.format("%02d", tp.getCurrentMinute())));
                                if(listener != null) listener.onReportTelephoneNoticeChanged(reportTelephoneNotice);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        L.d("Cancelled!");
                    }
                }).setView(tp).show();
            }
        };

        // Outside the standard layout the time row is display-only.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
            holder.layoutEdTimeElement.setOnClickListener(onTimeClickedListener);


        return ll;
    }

    /**
     * The input is prefilled from the model's description, not from the TextView, and allows
     * multiple lines with at least two visible.
     */
    private void showEditView(TextView v) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // keine Autocompletion
        input.setSingleLine(false);
        input.setText(reportTelephoneNotice.getDescription());
        input.setMinLines(2);
        input.requestFocus();
        // Deferred until the input is attached to the dialog window, because showing the soft
        // keyboard earlier may have no effect.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(input, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.description));
        // Insets of 20dp on the left and right and 8dp on the top and bottom, converted to pixels
        // for the current screen density.
        builder.setView(input, (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8),
                (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // store value
                String val = input.getText().toString().trim();
                textDescription.setText(val);
                reportTelephoneNotice.setDescription(val);
                if(listener != null) listener.onReportTelephoneNoticeChanged(reportTelephoneNotice);
            }
        });
        // Cancel leaves the notice unchanged and does not call the listener.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showSelectView(String fieldName, TextView v) {
        // The current company travels as a Parcelable under "selectedValue", so a non-Parcelable
        // company only logs an error and no picker opens.
        if (reportTelephoneNotice.getCompany() == null || reportTelephoneNotice.getCompany() instanceof Parcelable) {
            final Bundle bundle = new Bundle();
            bundle.putString("fieldName", fieldName);
            bundle.putString("receivingResultFragmentTag", "BuilderReportTelephoneNoticesFragment");
            bundle.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
            bundle.putInt("category", -1);
            if (reportTelephoneNotice.getCompany() != null)
                bundle.putParcelable("selectedValue", (Parcelable) reportTelephoneNotice.getCompany());
            final CompanySelectElementFragment fragment = new CompanySelectElementFragment();
            fragment.setArguments(bundle);
            fragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {

                @Override
                public void onValueSelected(EDObject value) {
                    // The picker result is cast to Company before being stored on the notice.
                    Company selectedCompany = (Company) value;
                    reportTelephoneNotice.setCompany(selectedCompany);
                    setValue(selectedCompany);
                    if(listener != null) listener.onReportTelephoneNoticeChanged(reportTelephoneNotice);
                }
            });
            fragment.setTargetFragment(fm.findFragmentByTag("BuilderReportTelephoneNoticesFragment"), 10000); //$NON-NLS-1$
            fragment.show(fm, fragment.getClass().getSimpleName());
        } else {
            L.e("reportTelephoneNotice.getCompany() needs to implement Parcelable");
        }
    }

    /**
     * Does nothing before the first getElementView, while textCompany is still null, or when value
     * is null. It shows value.toString(), whereas the initial render uses CompanyOutputFormat with
     * TYPE_PERSON.
     */
    public void setValue(EDObject value) {
        if (textCompany != null && value != null)
            textCompany.setText(value.toString());
    }

    @Override
    public int getViewType() {
        // The enum ordinal gives this element type its own adapter view type.
        return EDElementType.CUSTOM_TELEPHONENOTICE.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
        // Takes effect at the next getElementView; views already built keep their listeners.
        eDAdapterLayoutType = layoutType;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Attached to the row view as its tag; it groups the label, value and container views of the
     * three sub-rows and the optional checkbox.
     */
    public static class ViewHolder {

        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;

        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;

        public final RelativeLayout layoutEdTimeElement;
        public final TextView layoutEdTimeElementTextLabel;
        public final TextView layoutEdTimeElementTextValue;

        public final CheckBox checkbox;

        public ViewHolder(
                final RelativeLayout layoutEdSelectElement, final TextView layoutEdSelectElementTextLabel, final TextView layoutEdSelectElementTextValue,
                final RelativeLayout layoutEdAutoElement, final TextView layoutEdAutoElementTextLabel, final TextView layoutEdAutoElementTextValue, final ImageView layoutEdAutoElementButton,
                final RelativeLayout layoutEdTimeElement, final TextView layoutEdTimeElementTextLabel, final TextView layoutEdTimeElementTextValue, final CheckBox checkbox) {
            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;

            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;

            this.layoutEdTimeElement = layoutEdTimeElement;
            this.layoutEdTimeElementTextLabel = layoutEdTimeElementTextLabel;
            this.layoutEdTimeElementTextValue = layoutEdTimeElementTextValue;

            this.checkbox = checkbox;
        }
    }
}
