/*
 * Shows one extra-order entry as a row in the easydialog list, with a company picker and an
 * editable description. getElementView inflates a new row for the current layout type, fills it
 * from the wrapped ReportExtraOrder, and stores the row's company and description TextViews in
 * fields so later callbacks can write into them. The description dialog, the autotext fragment and
 * the company picker each update both the model and the row's text, then notify the
 * OnReportExtraOrderChangedListener. The checkbox state is kept in the element rather than in the
 * view, so it survives a rebuild of the row.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportExtraOrder;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

public class ReportExtraOrderElement implements EDElement
{
    /**
     * Every edit path changes this object in place, and getReportExtraOrder returns this same
     * instance, so a caller holding it sees edits without being notified.
     */
    private ReportExtraOrder reportExtraOrder;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts as ED_ADAPTER_LAYOUT_STANDARD and is read only inside getElementView, so a call to
     * setLayoutType takes effect on the next row that is built.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

    private FragmentManager fm;
    private OnReportExtraOrderChangedListener listener;
    /**
     * Both are null until the first getElementView call and are replaced on each later call, so
     * callbacks always write into the most recently built row.
     */
    private TextView textCompany, textDescription;
    /**
     * Selection lives here so that a rebuilt row's checkbox can be restored from it.
     */
    private boolean isSelected;

    public ReportExtraOrderElement(FragmentManager fm, Context context, ReportExtraOrder reportExtraOrder, OnReportExtraOrderChangedListener listener)
    {
        this.fm = fm;
        this.context = context;
        this.reportExtraOrder = reportExtraOrder;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportExtraOrder getReportExtraOrder()
    {
        return this.reportExtraOrder;
    }

    @Override
    public View getElementView(View rowView)
    {
        // Only ED_ADAPTER_LAYOUT_DELETE switches to the delete layout file; any other type uses
        // the standard file.
        int layoutId = R.layout.custom_builderreport_extraorder_element;
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
        {
            layoutId = R.layout.custom_builderreport_extraorder_element_delete;
        }
        // A new row is inflated on every call; the rowView argument is never reused.
        final ViewGroup updatedRowView = (ViewGroup)inflater.inflate(layoutId, null);

        // Children are taken by position, so both layout files must keep the extra view at index
        // 0, the select RelativeLayout at index 1 and the edit RelativeLayout at index 2, or the
        // casts below fail.
        View viewAdditional = updatedRowView.getChildAt(0);
        View viewSelect = updatedRowView.getChildAt(1);
        View viewEdit = updatedRowView.getChildAt(2);
        View viewCheckbox = null;
        // In the standard layout no checkbox is used, and holder.checkbox stays null.
        if(this.eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            viewCheckbox = viewAdditional;
        }


        final ViewHolder holder = new ViewHolder(
                (RelativeLayout)viewSelect,
                (TextView) viewSelect.findViewById(R.id.text_label),
                (TextView) viewSelect.findViewById(R.id.text_value),
                (RelativeLayout)viewEdit,
                (TextView) viewEdit.findViewById(R.id.text_label),
                (TextView) viewEdit.findViewById(R.id.text_value),
                (ImageView) viewEdit.findViewById(R.id.button),
                (CheckBox) viewCheckbox
        );
        updatedRowView.setTag(holder);

        if(holder.checkbox != null)
        {
            // The stored state is applied before the listener is attached, so restoring it does
            // not fire onCheckedChanged.
            holder.checkbox.setChecked(this.isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    ReportExtraOrderElement.this.isSelected = buttonView.isChecked();
                }
            });
        }

        this.textCompany = holder.layoutEdSelectElementTextValue;

        // The company picker is wired only in the standard layout, so in other layouts tapping the
        // company part of the row does nothing.
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            holder.layoutEdSelectElement.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showSelectView(context.getString(R.string.company),
                            holder.layoutEdSelectElementTextLabel);
                }
            });
        }
        holder.layoutEdSelectElementTextLabel.setText(this.context.getString(R.string.company));

        // With no company set, the value shows the tap_to_select prompt instead of a formatted
        // company.
        if(this.reportExtraOrder.getCompany() != null)
        {
            String value = CompanyOutputFormat.getCompanyString(this.reportExtraOrder.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
            holder.layoutEdSelectElementTextValue.setText(value);
        }
        else
        {
            holder.layoutEdSelectElementTextValue.setText(R.string.tap_to_select);
        }

        this.textDescription = holder.layoutEdAutoElementTextValue;
        holder.layoutEdAutoElementTextLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        holder.layoutEdAutoElementTextLabel.setText(this.context.getString(R.string.description));
        // The description label opens the editor only in the standard layout.
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            holder.layoutEdAutoElementTextLabel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showEditView(holder.layoutEdAutoElementTextValue);
                }
            });
        }
        // The hint shows whenever the description text is empty.
        holder.layoutEdAutoElementTextValue.setHint(this.context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(this.reportExtraOrder.getDescription());
        // Unlike the label, the description value opens the editor in every layout type.
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });

        // The autotext button is wired only in the standard layout.
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The field name is the localized description label, while tableName and
                    // columnName are fixed string constants passed through unchanged to the
                    // autotext fragment.
                    Bundle args = new Bundle();
                    args.putString("fieldName", ReportExtraOrderElement.this.context.getString(R.string.description));
                    args.putString("tableName", "9");
                    args.putString("columnName", "3");
                    EDAutoTextElementFragment edAutoTextElementFragment = new EDAutoTextElementFragment();
                    edAutoTextElementFragment.setArguments(args);
                    edAutoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener()
                    {
                        @Override
                        public void onValueSelected(String value)
                        {
                            // A value picked here is stored as it arrives, without the trimming
                            // that the edit dialog applies.
                            ReportExtraOrderElement.this.textDescription.setText(value);
                            ReportExtraOrderElement.this.reportExtraOrder.setDescription(value);
                            if (ReportExtraOrderElement.this.listener != null)
                            {
                                ReportExtraOrderElement.this.listener.onReportExtraOrderChanged(ReportExtraOrderElement.this.reportExtraOrder);
                            }
                        }
                    });
                    edAutoTextElementFragment.show(fm, "fragment_autotext_element");
                }
            });
        }

        return updatedRowView;
    }

    /**
     * The dialog is prefilled from the model's description, not from the row's text, and on OK it
     * writes through the textDescription field.
     */
    private void showEditView(TextView textView)
    {
        final EditText input = new EditText(this.context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(this.reportExtraOrder.getDescription());
        input.setMinLines(2);
        input.setSingleLine(false);
        input.requestFocus();
        // Posting delays the focus request and the keyboard request until after this method
        // returns and the dialog below has been shown.
        input.post(new Runnable()
        {
            @Override
            public void run()
            {
                input.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager)ReportExtraOrderElement.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });

        final AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        alert.setTitle(this.context.getString(R.string.description));
        // The 20 and 8 offsets go through DeviceHelper.pxFromDp and are then cast to int, which
        // drops any fractional part.
        alert.setView(input, (int)DeviceHelper.pxFromDp(this.context, 20), (int)DeviceHelper.pxFromDp(this.context, 8), (int)DeviceHelper.pxFromDp(this.context, 20), (int)DeviceHelper.pxFromDp(this.context, 8));

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Surrounding whitespace is stripped before saving, so "  Roof repair \n" is
                // stored and shown as "Roof repair". Whitespace-only input becomes an empty
                // description.
                String value = input.getText().toString().trim();
                ReportExtraOrderElement.this.textDescription.setText(value);
                ReportExtraOrderElement.this.reportExtraOrder.setDescription(value);
                if(ReportExtraOrderElement.this.listener != null)
                {
                    ReportExtraOrderElement.this.listener.onReportExtraOrderChanged(ReportExtraOrderElement.this.reportExtraOrder);
                }
            }
        });

        // Cancel has no listener, so it only closes the dialog and leaves the model and listener
        // untouched.
        alert.setNegativeButton(R.string.cancel, null).show();
    }

    private void showSelectView(String fieldName, TextView textView)
    {
        // If a company is set but is not Parcelable, the error is logged and the picker is not
        // opened. A null company passes this check, and the picker opens with nothing preselected.
        if(this.reportExtraOrder.getCompany() != null && !(this.reportExtraOrder.getCompany() instanceof Parcelable))
        {
            L.e("reportExtraOrder.getCompany() needs to implement Parcelable");
            return;
        }
        Bundle args = new Bundle();
        args.putString("fieldName", fieldName);
        // This tag is the same one used to look up the target fragment below.
        args.putString("receivingResultFragmentTag", "BuilderReportExtraOrdersFragment");
        args.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
        args.putInt("category", 2);

        if(this.reportExtraOrder.getCompany() != null)
        {
            args.putParcelable("selectedValue", this.reportExtraOrder.getCompany());
        }

        CompanySelectElementFragment companySelectElementFragment = new CompanySelectElementFragment();
        companySelectElementFragment.setArguments(args);
        companySelectElementFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener()
        {
            @Override
            public void onValueSelected(EDObject value)
            {
                // The picker's result is cast to Company, so any other EDObject would throw
                // ClassCastException.
                Company company = (Company)value;
                ReportExtraOrderElement.this.reportExtraOrder.setCompany(company);
                setValue(company);
                if(ReportExtraOrderElement.this.listener != null)
                {
                    ReportExtraOrderElement.this.listener.onReportExtraOrderChanged(ReportExtraOrderElement.this.reportExtraOrder);
                }
            }
        });
        // findFragmentByTag returns null when no fragment with this tag is in fm.
        companySelectElementFragment.setTargetFragment(this.fm.findFragmentByTag("BuilderReportExtraOrdersFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);

        // The fragment's simple class name is used as the tag for showing the dialog.
        companySelectElementFragment.show(this.fm, companySelectElementFragment.getClass().getSimpleName());
    }

    /**
     * Does nothing before the first getElementView call or for a null value. It displays
     * value.toString(), while getElementView displays the TYPE_PERSON string, and the next rebuild
     * of the row replaces this text.
     */
    public void setValue(EDObject value)
    {
        if(this.textCompany == null || value == null)
        {
            return;
        }
        this.textCompany.setText(value.toString());
    }

    @Override
    public int getViewType()
    {
        // The enum ordinal serves as the adapter view type, so reordering EDElementType changes
        // this number.
        return EDElementType.CUSTOM_EXTRAORDER.ordinal();
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType edAdapterLayoutType)
    {
        this.eDAdapterLayoutType = edAdapterLayoutType;
    }

    @Override
    public boolean isSelected()
    {
        return this.isSelected;
    }

    /**
     * Called after the model has already been updated, and receives the same instance that this
     * element holds.
     */
    public interface OnReportExtraOrderChangedListener
    {
        void onReportExtraOrderChanged(ReportExtraOrder reportExtraOrder);
    }

    /**
     * Caches the row's views and is set as the row's tag; checkbox is null in the standard layout.
     */
    public static class ViewHolder
    {
        public final RelativeLayout layoutEdSelectElement;
        public final TextView layoutEdSelectElementTextLabel;
        public final TextView layoutEdSelectElementTextValue;
        public final RelativeLayout layoutEdAutoElement;
        public final TextView layoutEdAutoElementTextLabel;
        public final TextView layoutEdAutoElementTextValue;
        public final ImageView layoutEdAutoElementButton;
        public final CheckBox checkbox;

        public ViewHolder(RelativeLayout layoutEdSelectElement, TextView layoutEdSelectElementTextLabel, TextView layoutEdSelectElementTextValue,
                          RelativeLayout layoutEdAutoElement, TextView layoutEdAutoElementTextLabel, TextView layoutEdAutoElementTextValue, ImageView layoutEdAutoElementButton,
                          CheckBox checkbox)
        {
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
