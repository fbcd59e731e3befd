/*
 * Renders one ReportDeficiency as a row of an EDAdapter list and edits its fields in place through
 * dialogs. getElementView inflates one of two layouts, binds the fixed child views into a
 * ViewHolder and attaches click handlers; most editing handlers are attached only in the standard
 * layout. The handlers open an AlertDialog with an EditText, a DatePickerDialog, an
 * EDAutoTextElementFragment or a CompanySelectElementFragment, write the chosen value into the
 * shared reportDeficiency and then call the optional listener with that same object. Description
 * edits are first compared, ignoring case, against the other deficiencies of the same builders
 * entry from SqlManager, and a duplicate is reverted without notifying the listener. setLayoutType
 * only affects views built by later getElementView calls, and the checkbox state kept in
 * isSelected is what isSelected() reports.
 */
package de.dortabex.ui.easydialog.custom;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

import com.devspark.appmsg.AppMsg;

import de.dortabex.R;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements EDElement so an EDAdapter can ask it for a row view, a view type and a selection
 * state. Apart from clearing the date text, the edit paths never rewrite the row's text views; the
 * shown values change only when getElementView builds the row again.
 */
public class ReportDeficiencyElement implements EDElement {

    List<EDElement> listEntries;

    /**
     * Used to show the picker fragments and to look up the target fragment for the company picker.
     */
    private FragmentManager fm;
    /**
     * Must be an Activity at runtime, because the duplicate-description branches cast it to
     * Activity for the keyboard and the AppMsg alert.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * The single model instance that every editor mutates directly and then passes to the
     * listener.
     */
    private ReportDeficiency reportDeficiency;
    /**
     * Starts as standard; selects both the layout file and whether the label, button and company
     * click handlers are attached.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;
    /**
     * Starts false and changes only through the checkbox, which exists only in non-standard
     * layouts.
     */
    private boolean isSelected;

    /**
     * Holds the description from before the latest edit attempt so that a duplicate can be
     * reverted; it is set back to null once the revert has happened.
     */
    private String oldText;
    /**
     * Description label view from the most recent getElementView call, used as the argument when
     * the delayed runnable reopens the description editor.
     */
    private TextView theSavedTextView;

    /**
     * May be null; every caller checks for null before notifying.
     */
    private OnReportDeficiencyChangedListener listener;


    /**
     * Only stores the arguments and prepares the inflater; no view is built until getElementView
     * is called.
     */
    public ReportDeficiencyElement(FragmentManager fm, Context context, ReportDeficiency reportDeficiency, OnReportDeficiencyChangedListener listener) {
        this.fm = fm;
        this.context = context;
        this.reportDeficiency = reportDeficiency;
        this.listener = listener;

        inflater = LayoutInflater.from(context);

        eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        isSelected = false;
    }

    /**
     * Fired after any field of the deficiency was changed, or after the date was cleared, always
     * with the same ReportDeficiency instance this element holds.
     */
    public interface OnReportDeficiencyChangedListener {
        void onReportDeficiencyChanged(ReportDeficiency reportDeficiency);
    }

    public ReportDeficiency getReportDeficiency() {
        return reportDeficiency;
    }

    /**
     * Inflates a new view on every call and ignores convertView, so the returned row never reuses
     * an older one and each call attaches a fresh set of listeners.
     */
    @Override
    public View getElementView(View convertView) {

        // Both layouts must contain the same seven children in the same order, because the
        // children are read by index below.
        final int standardLayout = R.layout.custom_builderreport_deficiency_element;
        final int companyDeleteLayout = R.layout.custom_builderreport_deficiency_element_delete;

        int layout = standardLayout;
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE) {
            layout = companyDeleteLayout;
        }
        // With a null root the inflated root's own layout_* attributes are not applied; the
        // returned ViewGroup is what the adapter receives.
        ViewGroup viewGroup = (ViewGroup)inflater.inflate(layout, null);

        // Child order is fixed: 0 checkbox, 1 description, 2 room name, 3 room book number, 4
        // company, 5 date, 6 photo count. Reordering the XML breaks the casts in the ViewHolder
        // call.
        final View checkBoxLayout = viewGroup.getChildAt(0);

        final View edAutoElement = viewGroup.getChildAt(1);
        final View edAutoElementRoomname = viewGroup.getChildAt(2);
        final View edAutoElementRoombooknumber = viewGroup.getChildAt(3);
        final View edSelectElement = viewGroup.getChildAt(4);
        final View edDateElement = viewGroup.getChildAt(5);
        final View edTextElement = viewGroup.getChildAt(6);

        // The room rows are only hidden; they are still bound and still get their values and click
        // handlers below.
        if(SqlManager.hasOldDatabase()) {
            edAutoElementRoomname.setVisibility(View.GONE);
            edAutoElementRoombooknumber.setVisibility(View.GONE);
        }
        // Hiding the photo row goes with the count being forced to 0 further down when the same
        // check fails.
        if(!SqlManager.hasNewDefiencyHandle()) {
            edTextElement.setVisibility(View.GONE);
        }

        // Only non-standard layouts pass the checkbox, so holder.checkbox is null in the standard
        // layout and every use must check for that.
        View checkBoxView = null;
        if(eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            checkBoxView = checkBoxLayout;
        }

        // Arguments follow the ViewHolder constructor's parameter order (description, room name,
        // room book number, company, date, photo count, checkbox), which differs from the order
        // the fields are declared in.
        final ViewHolder holder = new ViewHolder(
                // Component elements for auto element
                (RelativeLayout) edAutoElement,
                (TextView)edAutoElement.findViewById(R.id.text_label),
                (TextView)edAutoElement.findViewById(R.id.text_value),
                (ImageView)edAutoElement.findViewById(R.id.button),
                // Component elements for auto element roomname
                (RelativeLayout) edAutoElementRoomname,
                (TextView)edAutoElementRoomname.findViewById(R.id.text_label),
                (TextView)edAutoElementRoomname.findViewById(R.id.text_value),
                (ImageView)edAutoElementRoomname.findViewById(R.id.button),
                // Component elements for auto element roombooknumber
                (RelativeLayout) edAutoElementRoombooknumber,
                (TextView)edAutoElementRoombooknumber.findViewById(R.id.text_label),
                (TextView)edAutoElementRoombooknumber.findViewById(R.id.text_value),
                (ImageView)edAutoElementRoombooknumber.findViewById(R.id.button),
                // Component elements for select element
                (RelativeLayout) edSelectElement,
                (TextView)edSelectElement.findViewById(R.id.text_label),
                (TextView)edSelectElement.findViewById(R.id.text_value),
                // Component elements for date element
                (RelativeLayout) edDateElement,
                (TextView)edDateElement.findViewById(R.id.text_label),
                (TextView)edDateElement.findViewById(R.id.text_value),
                (RelativeLayout) edTextElement,
                (TextView)edTextElement.findViewById(R.id.text_label),
                (TextView)edTextElement.findViewById(R.id.text_value),
                (CheckBox)checkBoxView
        );
        // Stores the holder on the row so adapter code can reach the bound child views from the
        // returned view.
        viewGroup.setTag(holder);

        // Restores the stored selection before attaching the listener, so setChecked here does not
        // write back into isSelected.
        if(holder.checkbox != null) {
            holder.checkbox.setChecked(isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps the element's selection in step with the checkbox; isSelected()
                    // returns this value.
                    isSelected = buttonView.isChecked();
                }
            });
        }

        //////////////////////////////////////////// Company //////////////////////////////////////////////////////////////////////
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            // The company picker opens only in the standard layout; in other layouts the company
            // row just displays its value.
            holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectView(context.getString(R.string.company), holder.layoutEdSelectElementTextLabel);
                }
            });
        }
        // Text Label
        holder.layoutEdSelectElementTextLabel.setText(context.getString(R.string.company));

        // Text Value
        if(reportDeficiency.getCompany() != null) {
            // Formats the company with TYPE_COMPANY, the same format the company picker receives
            // as its outputFormat argument.
            String companyString = CompanyOutputFormat.getCompanyString(reportDeficiency.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
            holder.layoutEdSelectElementTextValue.setText(companyString);
        }
        else {
            // With no company the value slot shows the tap_to_select prompt instead of staying
            // empty.
            holder.layoutEdSelectElementTextValue.setText(R.string.tap_to_select);
        }




        //////////////////////////////////////////// Description //////////////////////////////////////////////////////////////////////
        holder.layoutEdAutoElementTextLabel.setText(context.getString(R.string.description));
        // Overwritten on every getElementView call, so it always refers to the label of the most
        // recently built row.
        theSavedTextView = holder.layoutEdAutoElementTextLabel;
        
        // The label click is attached only in the standard layout, while the value click below is
        // attached in every layout type, including the delete layout.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }

        // Text Value
        holder.layoutEdAutoElementTextValue.setHint(context.getString(R.string.tap_to_fill));
        // A null description leaves the text empty so the tap_to_fill hint shows.
        holder.layoutEdAutoElementTextValue.setText(reportDeficiency.getDescription());

        // Attached regardless of layout type, so the description can be edited from any layout.
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });

        // Button
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            // The lookup button exists only as a handler in the standard layout; the other layouts
            // keep the ImageView without a click action.
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment receives field name, table and column as strings; 3+"" produces
                    // the string "3".
                    Bundle args = new Bundle();
                    args.putString("fieldName", context.getString(R.string.description));
                    args.putString("tableName", 3+"");
                    args.putString("columnName", 3+"");

                    EDAutoTextElementFragment autoTextElementFragment = new EDAutoTextElementFragment();
                    autoTextElementFragment.setArguments(args);
                    autoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String value) {
                            // Runs the same duplicate check as the dialog editor, but reverts at
                            // once without reopening anything.
                            oldText = reportDeficiency.getDescription();
                            // The picked value is trimmed before it is stored, so "  Crack "
                            // becomes "Crack".
                            String stringValue = value.trim();
                            reportDeficiency.setDescription(stringValue);
                            // Loads every deficiency of the same builders entry, including this
                            // one as stored, to compare descriptions.
                            List<ReportDeficiency> deficiencies = SqlManager.getInstance().getReportDeficiencies(reportDeficiency.getBuildersEntryId());
                            for (ReportDeficiency currReportConcern : deficiencies) {
                                // The comparison ignores case and skips this deficiency by id; for
                                // example a stored "Crack in wall" with id 5 rejects "crack IN
                                // WALL" entered on id 7, but not the same text on id 5.
                                if (currReportConcern.getDescription().equalsIgnoreCase(reportDeficiency.getDescription()) && (currReportConcern.getId() != reportDeficiency.getId())) {
                                    System.out.println("Def descirpiont: " + currReportConcern.getDescription() + " and report description: " + reportDeficiency.getDescription());

                                    //hide Keyboard
                                    View field = ((Activity) context).getCurrentFocus();
                                    // Hides the keyboard only when a view has focus, so the alert
                                    // is not covered by it.
                                    if (field != null) {
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                                    }

                                    // The alert uses AppMsg's alert colour and stays up for 8000
                                    // ms.
                                    AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                    AppMsg msg = AppMsg.makeText((Activity) context, context.getString(R.string.deficiency_alreay_exists), style);
                                    msg.show();
                                    // Puts the previous description back before returning, so the
                                    // rejected text never reaches the listener.
                                    reportDeficiency.setDescription(oldText);
                                    oldText = null;
                                    return;
                                }
                            }
                            // Reached only when no other deficiency of the entry has the same
                            // description.
                            if (listener != null) {
                                listener.onReportDeficiencyChanged(reportDeficiency);
                            }
                        }
                    });
                    // Every picker in this class is shown under the same tag,
                    // fragment_autotext_element.
                    autoTextElementFragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        //////////////////////////////////////////// Roomname //////////////////////////////////////////////////////////////////////
        holder.layoutEdAutoElementTextLabelRoomname.setText(context.getString(R.string.roomname));
        // Label click for room name, again only in the standard layout.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabelRoomname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditViewRoomname(holder.layoutEdAutoElementTextValueRoomname);
                }
            });
        }

        // Text Value
        holder.layoutEdAutoElementTextValueRoomname.setHint(context.getString(R.string.tap_to_fill));
        // A null room name leaves the text empty and shows the hint.
        holder.layoutEdAutoElementTextValueRoomname.setText(reportDeficiency.getRoomname());
        // Like the description value, this click is attached in every layout type.
        holder.layoutEdAutoElementTextValueRoomname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditViewRoomname(holder.layoutEdAutoElementTextValueRoomname);
            }
        });

        // Button
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementButtonRoomname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("fieldName", context.getString(R.string.roomname));
                    args.putString("tableName", 3+"");
                    // Same table string as the description picker, but column string "6".
                    args.putString("columnName", 6+"");

                    EDAutoTextElementFragment autoTextElementFragment = new EDAutoTextElementFragment();
                    autoTextElementFragment.setArguments(args);
                    autoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String value) {
                            // The picked room name is stored as returned, with no trimming and no
                            // duplicate check, unlike the description path.
                            reportDeficiency.setRoomname(value);
                            if (listener != null) {
                                listener.onReportDeficiencyChanged(reportDeficiency);
                            }
                        }
                    });
                    autoTextElementFragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        //////////////////////////////////////////// Roombooknumber //////////////////////////////////////////////////////////////////////
        holder.layoutEdAutoElementTextLabelRoombooknumber.setText(context.getString(R.string.roombooknumber));
        // Label click for room book number, only in the standard layout.
        if (eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementTextLabelRoombooknumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditViewRoombook(holder.layoutEdAutoElementTextValueRoombooknumber);
                }
            });
        }

        // Text Value
        holder.layoutEdAutoElementTextValueRoombooknumber.setHint(context.getString(R.string.tap_to_fill));
        // A null room book number leaves the text empty and shows the hint.
        holder.layoutEdAutoElementTextValueRoombooknumber.setText(reportDeficiency.getRoombook_number());
        // Attached in every layout type.
        holder.layoutEdAutoElementTextValueRoombooknumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditViewRoombook(holder.layoutEdAutoElementTextValueRoombooknumber);
            }
        });

        // Button
        if(eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD) {
            holder.layoutEdAutoElementButtonRoombooknumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("fieldName", context.getString(R.string.roombooknumber));
                    args.putString("tableName", 3+"");
                    // Same table string, column string "7".
                    args.putString("columnName", 7+"");

                    EDAutoTextElementFragment autoTextElementFragment = new EDAutoTextElementFragment();
                    autoTextElementFragment.setArguments(args);
                    autoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                        @Override
                        public void onValueSelected(String value) {
                            // Stored as returned, with no trimming, before the listener is
                            // notified.
                            reportDeficiency.setRoombook_number(value);

                            if (listener != null) {
                                listener.onReportDeficiencyChanged(reportDeficiency);
                            }
                        }
                    });
                    autoTextElementFragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        //////////////////////////////////////////// Date //////////////////////////////////////////////////////////////////////
        holder.layoutEdDateElementTextLabel.setText(context.getString(R.string.abolition));
        // The hint shows whenever no date text is set, including after the date is cleared.
        holder.layoutEdDateElementTextValue.setHint(context.getString(R.string.tap_to_select));
        if(reportDeficiency.getDate() != null) {
            // Only set when a date exists; otherwise the freshly inflated view keeps its empty
            // text.
            holder.layoutEdDateElementTextValue.setText(DateHelper.getLongDateStringFromDate(reportDeficiency.getDate()));
        }
        // The date picker opens from every layout type.
        holder.layoutEdDateElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored date the picker starts on today's date.
                Date date = reportDeficiency.getDate();
                if(date == null) {
                    date = new Date();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // DatePickerDialog months are zero-based like Calendar.MONTH, so the initial
                // values pass straight through; picking 5 March yields mm = 2. calendar.set(yy,
                // mm, dd) keeps the current time of day from getInstance, so the stored Date
                // carries the time at which it was picked.
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int yy, int mm, int dd) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(yy, mm, dd);
                        reportDeficiency.setDate(calendar.getTime());

                        if(listener != null) {
                            listener.onReportDeficiencyChanged(reportDeficiency);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                // Title set explicitly; the positive button below reuses the dialog itself as
                // listener so OK delivers the picked date.
                dialog.setTitle(context.getString(R.string.date));
                // ok button
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), dialog);
                // neutral button
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    // The neutral button removes the date and clears the shown text directly, the
                    // one place where the row is updated without rebuilding it.
                    public void onClick(DialogInterface dialog, int which) {
                        // Set to null before notifying, so the listener sees a deficiency without
                        // a date.
                        reportDeficiency.setDate(null);
                        holder.layoutEdDateElementTextValue.setText("");
                        if(listener != null) {
                            listener.onReportDeficiencyChanged(reportDeficiency);
                        }
                    }
                });
                // cancel button
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the picker; the model and the listener are left untouched.
                        dialog.dismiss();
                    }
                });
                // The stored date changes only through the OK or delete buttons.
                dialog.show();
            }
        });

        //////////////////////////////////////////// Image Count //////////////////////////////////////////////////////////////////////
        holder.layoutEdTextElementTextLabel.setText(R.string.photos);
        // Stays 0 when the database lacks the new deficiency handling, which matches the hidden
        // photo row.
        int image_cnt = 0;
        if(SqlManager.hasNewDefiencyHandle()) {
            image_cnt = reportDeficiency.getImage_cnt();
        }
        // The count is shown as a plain decimal string, e.g. 3 becomes "3".
        holder.layoutEdTextElementTextValue.setText(image_cnt+"");

        // Returned with the holder attached as tag and all handlers bound to this element's state.
        return viewGroup;
    }

    /**
     * Opens a multi-line dialog prefilled from the model rather than from the passed view; on OK
     * it trims the input, checks it for duplicates and either notifies the listener or schedules a
     * revert and reopen.
     */
    private void showEditView(final TextView view) {

        final EditText input = new EditText(context);
        // Unlike the room editors, this one turns off keyboard suggestions for the description.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(false);
        input.setText(reportDeficiency.getDescription());
        input.setMinLines(2);

        // Focus is requested now and again in the posted runnable, which runs once the input is
        // attached, so the soft keyboard can open.
        input.requestFocus();

        // Allows a soft keyboard to show
        input.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the dialog shows the input; showSoftInput has no effect on a view
                // that is not yet attached and focused.
                input.requestFocusFromTouch();
                InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        });

        // The input is placed with 20 dp horizontal and 8 dp vertical padding, converted to pixels
        // for the device.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.description));

        // Specify the layout padding manually
        builder.setView(
                input,
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8),
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8));

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Captured before the model is changed, so the duplicate branch can restore it.
                oldText = reportDeficiency.getDescription();
                // Trimmed before comparing and storing, so surrounding spaces cannot hide a
                // duplicate.
                String stringValue = input.getText().toString().trim();
                reportDeficiency.setDescription(stringValue);
                // Same per-entry query and case-insensitive, id-excluding comparison as in the
                // picker path.
                List<ReportDeficiency> deficiencies = SqlManager.getInstance().getReportDeficiencies(reportDeficiency.getBuildersEntryId());
                for(ReportDeficiency currReportConcern : deficiencies) {
                    if(currReportConcern.getDescription().equalsIgnoreCase(reportDeficiency.getDescription()) && (currReportConcern.getId() != reportDeficiency.getId())) {
                        System.out.println("Def descirpiont: " + currReportConcern.getDescription() + " and report description: " + reportDeficiency.getDescription());

                        //hide Keyboard
                        View field = ((Activity)context).getCurrentFocus();
                        // Keyboard is hidden only if some view in the activity still has focus.
                        if(field != null) {
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                        }

                        // Same 8000 ms alert as the picker path.
                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                        AppMsg msg = AppMsg.makeText((Activity)context, context.getString(R.string.deficiency_alreay_exists), style);
                        msg.show();
                        // Restore the previous description and reopen the editor after the message
                        final Handler handler = new Handler();
                        // Until this runnable fires after 1200 ms the model still holds the
                        // rejected description. It then writes oldText into the input and the
                        // model, and the new dialog opened by showEditView prefills from the
                        // model, so it shows the restored text.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped when oldText was already cleared, for example by the
                                // picker path's revert; the editor is still reopened.
                                if(oldText != null) {
                                    input.setText(oldText);
                                    reportDeficiency.setDescription(oldText);
                                    oldText = null;
                                }
                                // Opens a new dialog; the one that handled OK has already been
                                // dismissed by the button.
                                showEditView(theSavedTextView);
                            }
                        }, 1200);

                        // Leaves without notifying, so a rejected description never reaches the
                        // listener.
                        return;
                    }
                }
                // Reached only after no other deficiency of the entry matched the trimmed text.
                if(listener != null) {
                    listener.onReportDeficiencyChanged(reportDeficiency);
                }

            }
        });
        // Cancel only clears the dismissed dialog's input; the model keeps its description.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                input.setText("");
            }
        });

        // Each call builds and shows a new dialog, so repeated taps can stack dialogs.
        builder.show();
    }


    /**
     * Room name editor: same dialog and keyboard handling as the description editor, but on OK it
     * stores the trimmed text without a duplicate check.
     */
    private void showEditViewRoomname(final TextView view) {

        final EditText input = new EditText(context);
        // Keeps keyboard suggestions, unlike the description input.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);
        input.setText(reportDeficiency.getRoomname());
        input.setMinLines(2);

        // Allows a soft keyboard to show
        input.requestFocus();
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.roomname));

        // Specify the layout padding manually
        builder.setView(
                input,
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8),
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8));

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String stringValue = input.getText().toString().trim();
                // Trimmed before storing, so "  B2 " becomes "B2".
                reportDeficiency.setRoomname(stringValue);
                if(listener != null) {
                    listener.onReportDeficiencyChanged(reportDeficiency);
                }
            }
        });

        // A null listener lets the button just dismiss the dialog, leaving the model unchanged.
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Room book number editor, built the same way as the room name editor and writing the trimmed
     * text on OK.
     */
    private void showEditViewRoombook(final TextView view) {

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);
        input.setText(reportDeficiency.getRoombook_number());
        input.setMinLines(2);

        // Allows a soft keyboard to show
        input.requestFocus();
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.roombooknumber));

        // Specify the layout padding manually
        builder.setView(
                input,
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8),
                (int)DeviceHelper.pxFromDp(context, 20),
                (int)DeviceHelper.pxFromDp(context, 8));

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String stringValue = input.getText().toString().trim();
                // Trimmed and stored even when empty, so clearing the field stores an empty string
                // rather than null.
                reportDeficiency.setRoombook_number(stringValue);
                if(listener != null) {
                    listener.onReportDeficiencyChanged(reportDeficiency);
                }
            }
        });
        // Cancel only dismisses; nothing is written or notified.
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Opens the company picker preselected with the current company; the chosen value replaces the
     * company and notifies the listener.
     */
    private void showSelectView(String fieldName, final TextView view) {
        // A non-null company must be Parcelable to be put in the arguments; otherwise this logs an
        // error and returns without showing the picker.
        if(reportDeficiency.getCompany() != null && !(reportDeficiency.getCompany() instanceof Parcelable)) {
            L.e("reportDeficiency.getCompany() needs to implement Parcelable");
            return;
        }

        Bundle args = new Bundle();
        args.putString("fieldName", fieldName);
        // The picker receives a result tag, the company output format, and category as the int 2.
        args.putString("receivingResultFragmentTag", "BuilderReportDeficienciesFragment");
        args.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
        args.putInt("category", 2);
        if(reportDeficiency.getCompany() != null) {
            // Only passed when a company exists; with none, the picker opens without a
            // preselection.
            args.putParcelable("selectedValue", reportDeficiency.getCompany());
        }

        CompanySelectElementFragment companySelectElementFragment = new CompanySelectElementFragment();
        companySelectElementFragment.setArguments(args);
        companySelectElementFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject value) {
                // The picker's value must be a Company, or this cast throws ClassCastException.
                Company selectedCompany = (Company)value;
                reportDeficiency.setCompany(selectedCompany);

                if(listener != null) {
                    listener.onReportDeficiencyChanged(reportDeficiency);
                }
            }
        });
        // The model is updated through the listener set above. The target fragment is looked up
        // by tag.
        companySelectElementFragment.setTargetFragment(fm.findFragmentByTag("BuilderReportConcernsFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
        // Shown under the simple class name of the fragment as its tag.
        companySelectElementFragment.show(fm, companySelectElementFragment.getClass().getSimpleName());
    }

    @Override
    public int getViewType() {
        // Returns the enum ordinal, so reordering EDElementType changes the view type the adapter
        // receives.
        return EDElementType.CUSTOM_DEFICIENCY.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType eDAdapterLayoutType) {
        // Affects only views built by later getElementView calls; rows already built keep their
        // layout and handlers.
        this.eDAdapterLayoutType = eDAdapterLayoutType;
    }

    @Override
    public boolean isSelected() {
        // Reflects the checkbox of the last built row; it stays false in the standard layout,
        // which has no checkbox.
        return isSelected;
    }

    /**
     * Plain holder of the row's child views, filled once per getElementView call; checkbox is null
     * in the standard layout.
     */
    public static class ViewHolder {

        // select
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;

        // roomname
        public final RelativeLayout layoutEdAutoElementRoomname;
        public final TextView layoutEdAutoElementTextLabelRoomname;
        public final TextView layoutEdAutoElementTextValueRoomname;
        public final ImageView layoutEdAutoElementButtonRoomname;

        // roombooknumber
        public final RelativeLayout layoutEdAutoElementRoombooknumber;
        public final TextView layoutEdAutoElementTextLabelRoombooknumber;
        public final TextView layoutEdAutoElementTextValueRoombooknumber;
        public final ImageView layoutEdAutoElementButtonRoombooknumber;

        // autoText
        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;

        // date
        public final RelativeLayout layoutEdDateElement;
        public final TextView layoutEdDateElementTextLabel;
        public final TextView layoutEdDateElementTextValue;

        // text
        public final RelativeLayout layoutEdTextElement;
        public final TextView layoutEdTextElementTextLabel;
        public final TextView layoutEdTextElementTextValue;

        // checkbox
        public final CheckBox checkbox;

        /**
         * Parameter order (description, room name, room book number, company, date, photo count,
         * checkbox) differs from field declaration order, so call sites must follow this list.
         */
        public ViewHolder(
                RelativeLayout layoutEdAutoElement, TextView layoutEdAutoElementTextLabel, TextView layoutEdAutoElementTextValue, ImageView layoutEdAutoElementButton,
                RelativeLayout layoutEdAutoElementRoomname, TextView layoutEdAutoElementTextLabelRoomname, TextView layoutEdAutoElementTextValueRoomname, ImageView layoutEdAutoElementButtonRoomname,
                RelativeLayout layoutEdAutoElementRoombooknumber, TextView layoutEdAutoElementTextLabelRoombooknumber, TextView layoutEdAutoElementTextValueRoombooknumber, ImageView layoutEdAutoElementButtonRoombooknumber,
                RelativeLayout layoutEdSelectElement, TextView layoutEdSelectElementTextLabel, TextView layoutEdSelectElementTextValue,
                RelativeLayout layoutEdDateElement, TextView layoutEdDateElementTextLabel, TextView layoutEdDateElementTextValue,
                RelativeLayout layoutEdTextElement, TextView layoutEdTextElementTextLabel, TextView layoutEdTextElementTextValue,
                CheckBox checkbox
        ) {

            this.layoutEdSelectElement = layoutEdSelectElement;
            this.layoutEdSelectElementTextLabel = layoutEdSelectElementTextLabel;
            this.layoutEdSelectElementTextValue = layoutEdSelectElementTextValue;

            this.layoutEdAutoElementRoomname = layoutEdAutoElementRoomname;
            this.layoutEdAutoElementTextLabelRoomname = layoutEdAutoElementTextLabelRoomname;
            this.layoutEdAutoElementTextValueRoomname = layoutEdAutoElementTextValueRoomname;
            this.layoutEdAutoElementButtonRoomname = layoutEdAutoElementButtonRoomname;

            this.layoutEdAutoElementRoombooknumber = layoutEdAutoElementRoombooknumber;
            this.layoutEdAutoElementTextLabelRoombooknumber = layoutEdAutoElementTextLabelRoombooknumber;
            this.layoutEdAutoElementTextValueRoombooknumber = layoutEdAutoElementTextValueRoombooknumber;
            this.layoutEdAutoElementButtonRoombooknumber = layoutEdAutoElementButtonRoombooknumber;

            this.layoutEdAutoElement = layoutEdAutoElement;
            this.layoutEdAutoElementTextLabel = layoutEdAutoElementTextLabel;
            this.layoutEdAutoElementTextValue = layoutEdAutoElementTextValue;
            this.layoutEdAutoElementButton = layoutEdAutoElementButton;

            this.layoutEdDateElement = layoutEdDateElement;
            this.layoutEdDateElementTextLabel = layoutEdDateElementTextLabel;
            this.layoutEdDateElementTextValue = layoutEdDateElementTextValue;

            this.layoutEdTextElement = layoutEdTextElement;
            this.layoutEdTextElementTextLabel = layoutEdTextElementTextLabel;
            this.layoutEdTextElementTextValue = layoutEdTextElementTextValue;

            this.checkbox = checkbox;
        }

    }
}
