/*
 * Shows one instruction entry as a row in the easydialog list, with a company picker and an
 * editable description. getElementView inflates a new row for the current layout type, fills it
 * from the wrapped ReportInstruction, and stores the row's company and description TextViews in
 * fields so that later callbacks can write into them. The description dialog, the autotext
 * fragment and the company picker each update both the model and the row's text, then notify the
 * OnReportInstructionChangedListener. The checkbox selection is kept in the element, so a rebuilt
 * row shows the same selection.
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
import de.dortabex.models.ReportInstruction;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElementFragment;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDElementType;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

import java.util.List;

public class ReportInstructionElement implements EDElement
{
    List<EDElement> listEntries;
    /**
     * All edit paths change this object in place, and getReportInstruction returns this same
     * instance.
     */
    private ReportInstruction reportInstruction;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Defaults to the standard layout and is read only when a row is built, so setLayoutType
     * affects the next getElementView call.
     */
    private EDAdapter.EDAdapterLayoutType eDAdapterLayoutType;

    private FragmentManager fm;
    private OnReportInstructionChangedListener listener;
    /**
     * Both are null until the first getElementView call and are reassigned on each later call, so
     * dialog and picker callbacks write into the latest row.
     */
    private TextView textCompany, textDescription;
    /**
     * Kept outside the view so that a new row's checkbox can be restored from it.
     */
    private boolean isSelected;

    public ReportInstructionElement(FragmentManager fm, Context context, ReportInstruction reportInstruction, OnReportInstructionChangedListener listener)
    {
        this.fm = fm;
        this.context = context;
        this.reportInstruction = reportInstruction;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.eDAdapterLayoutType = EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD;
        this.isSelected = false;
    }

    public ReportInstruction getReportInstruction()
    {
        return this.reportInstruction;
    }

    @Override
    public View getElementView(View rowView)
    {
        // Only ED_ADAPTER_LAYOUT_DELETE selects the delete layout; every other type uses the
        // standard file.
        int layoutId = R.layout.custom_builderreport_instruction_element;
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE)
        {
            layoutId = R.layout.custom_builderreport_instruction_element_delete;
        }
        // A fresh row is inflated on each call; the rowView argument is not reused.
        final ViewGroup updatedRowView =(ViewGroup)inflater.inflate(layoutId, null);

        // Children are read by index, so both layout files must keep the extra view first, the
        // select RelativeLayout second and the edit RelativeLayout third, or the casts fail.
        View viewAdditional = updatedRowView.getChildAt(0);
        View viewSelect = updatedRowView.getChildAt(1);
        View viewEdit = updatedRowView.getChildAt(2);
        View viewCheckbox = null;
        // The standard layout has no checkbox, so holder.checkbox stays null there.
        if(this.eDAdapterLayoutType != EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            viewCheckbox = viewAdditional;
        }

        final ViewHolder holder = new ViewHolder(
                (RelativeLayout) viewSelect,
                (TextView) viewSelect.findViewById(R.id.text_label),
                (TextView) viewSelect.findViewById(R.id.text_value),
                (RelativeLayout) viewEdit,
                (TextView) viewEdit.findViewById(R.id.text_label),
                (TextView) viewEdit.findViewById(R.id.text_value),
                (ImageView) viewEdit.findViewById(R.id.button),
                (CheckBox) viewCheckbox
        );
        updatedRowView.setTag(holder);

        if(holder.checkbox != null)
        {
            // The saved state is set before the listener is attached, so restoring it does not
            // count as a user change.
            holder.checkbox.setChecked(this.isSelected);
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    ReportInstructionElement.this.isSelected = buttonView.isChecked();
                }
            });
        }

        this.textCompany = holder.layoutEdSelectElementTextValue;

        // The company picker is wired only in the standard layout.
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

        // A null company shows the tap_to_select prompt.
        if(this.reportInstruction.getCompany() != null)
        {
            String value = CompanyOutputFormat.getCompanyString(this.reportInstruction.getCompany(), CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
            holder.layoutEdSelectElementTextValue.setText(value);
        }
        else
        {
            holder.layoutEdSelectElementTextValue.setText(R.string.tap_to_select);
        }

        this.textDescription = holder.layoutEdAutoElementTextValue;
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
        // The hint appears whenever the description is empty.
        holder.layoutEdAutoElementTextValue.setHint(this.context.getString(R.string.tap_to_fill));
        holder.layoutEdAutoElementTextValue.setText(this.reportInstruction.getDescription());
        // The description value opens the editor in every layout type, including the delete
        // layout.
        holder.layoutEdAutoElementTextValue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEditView(holder.layoutEdAutoElementTextValue);
            }
        });

        // The autotext button is active only in the standard layout.
        if(this.eDAdapterLayoutType == EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD)
        {
            holder.layoutEdAutoElementButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The localized description label is sent as fieldName, and tableName and
                    // columnName are fixed string constants passed through unchanged.
                    Bundle args = new Bundle();
                    args.putString("fieldName", ReportInstructionElement.this.context.getString(R.string.description));
                    args.putString("tableName", "8");
                    args.putString("columnName", "3");
                    EDAutoTextElementFragment edAutoTextElementFragment = new EDAutoTextElementFragment();
                    edAutoTextElementFragment.setArguments(args);
                    edAutoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener()
                    {
                        @Override
                        public void onValueSelected(String value)
                        {
                            // An autotext value is stored exactly as picked, with no trimming.
                            ReportInstructionElement.this.textDescription.setText(value);
                            ReportInstructionElement.this.reportInstruction.setDescription(value);
                            if (ReportInstructionElement.this.listener != null)
                            {
                                ReportInstructionElement.this.listener.onReportInstructionChanged(ReportInstructionElement.this.reportInstruction);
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
     * The editor is prefilled from the model's description rather than from the row, and on OK it
     * writes through the textDescription field.
     */
    private void showEditView(TextView textView)
    {
        final EditText input = new EditText(this.context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setText(this.reportInstruction.getDescription());
        input.setMinLines(2);
        input.requestFocus();
        // The posted runnable runs after this method has shown the dialog, and then requests focus
        // and the soft keyboard.
        input.post(new Runnable()
        {
            @Override
            public void run()
            {
                input.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager)ReportInstructionElement.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });

        final AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
        alert.setTitle(this.context.getString(R.string.description));
        // pxFromDp results for 20 and 8 are cast to int, so any fractional pixels are dropped.
        alert.setView(input, (int)DeviceHelper.pxFromDp(this.context, 20), (int)DeviceHelper.pxFromDp(this.context, 8), (int)DeviceHelper.pxFromDp(this.context, 20), (int)DeviceHelper.pxFromDp(this.context, 8));

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The input is trimmed, so "\n Check wiring  " is saved and shown as "Check
                // wiring", and whitespace-only input becomes an empty description.
                String value = input.getText().toString().trim();
                ReportInstructionElement.this.textDescription.setText(value);
                ReportInstructionElement.this.reportInstruction.setDescription(value);
                if(ReportInstructionElement.this.listener != null)
                {
                    ReportInstructionElement.this.listener.onReportInstructionChanged(ReportInstructionElement.this.reportInstruction);
                }
            }
        });

        // Cancel only dismisses the dialog; nothing is written and no listener is called.
        alert.setNegativeButton(R.string.cancel, null).show();
    }

    private void showSelectView(String fieldName, TextView textView)
    {
        // A set company that is not Parcelable is logged and stops the picker from opening. A null
        // company passes this check, and the picker opens with no preselection.
        if(this.reportInstruction.getCompany() != null && !(this.reportInstruction.getCompany() instanceof Parcelable))
        {
            L.e("reportInstruction.getCompany() needs to implement Parcelable");
            return;
        }
        Bundle args = new Bundle();
        args.putString("fieldName", fieldName);
        // This tag matches the one used to find the target fragment below.
        args.putString("receivingResultFragmentTag", "BuilderReportInstructionsFragment");
        args.putSerializable("outputFormat", CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON);
        args.putInt("category", 2);

        if(this.reportInstruction.getCompany() != null)
        {
            args.putParcelable("selectedValue", this.reportInstruction.getCompany());
        }

        // The picker's result arrives in the listener below; any non-Company EDObject would fail
        // the cast there.
        CompanySelectElementFragment companySelectElementFragment = new CompanySelectElementFragment();
        companySelectElementFragment.setArguments(args);
        companySelectElementFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener()
        {
            @Override
            public void onValueSelected(EDObject value)
            {
                Company company = (Company)value;
                ReportInstructionElement.this.reportInstruction.setCompany(company);
                // Shows the person format, as the next rebuild of the row does.
                setValue(company);
                if(ReportInstructionElement.this.listener != null)
                {
                    ReportInstructionElement.this.listener.onReportInstructionChanged(ReportInstructionElement.this.reportInstruction);
                }
            }
        });
        // findFragmentByTag returns null if fm holds no fragment with this tag.
        companySelectElementFragment.setTargetFragment(this.fm.findFragmentByTag("BuilderReportInstructionsFragment"), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);

        companySelectElementFragment.show(this.fm, companySelectElementFragment.getClass().getSimpleName());
    }

    /**
     * Does nothing before a row has been built or for a null value. A Company is shown in the
     * TYPE_PERSON format, and any other EDObject is shown through its toString.
     */
    public void setValue(EDObject value)
    {
        if(this.textCompany == null || value == null)
        {
            return;
        }
        if(value instanceof Company)
        {
            this.textCompany.setText(CompanyOutputFormat.getCompanyString((Company)value, CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON));
            return;
        }
        this.textCompany.setText(value.toString());
    }

    @Override
    public int getViewType()
    {
        // The enum ordinal is used as the adapter view type, so reordering EDElementType changes
        // this value.
        return EDElementType.CUSTOM_INSTRUCTION.ordinal();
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
     * Called after the model has already been changed, and receives the same instance this element
     * holds.
     */
    public interface OnReportInstructionChangedListener
    {
        void onReportInstructionChanged(ReportInstruction reportInstruction);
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
