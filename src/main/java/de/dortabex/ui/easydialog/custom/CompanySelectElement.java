/*
 * A select row whose value is a Company. getElementView builds or reuses the row and keeps its
 * value TextView in the inherited textValue, so setValue can later print a new company there. A
 * tap packs the label, result tag, output format, category and current value into a Bundle for
 * CompanySelectElementFragment. When that dialog reports a choice, the row updates first and the
 * outside listener follows. The list of choices is not held here but read by the dialog.
 */
package de.dortabex.ui.easydialog.custom;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

/**
 * Custom ED Select Element for persons and companies. The company is shown in the given output
 * format, and a tap opens CompanySelectElementFragment, which loads the companies itself.
 */
public class CompanySelectElement extends EDSelectElement {

    private int category;
    private CompanyOutputFormat.CompanyOutputFormatType outputFormat;

    /**
     * @param category 1 persons, 2 companies, -1 all
     */
    public CompanySelectElement(FragmentManager fm, String receivingResultFragmentTag, String labelText, EDObject selectedObject,
                                int category, CompanyOutputFormat.CompanyOutputFormatType outputFormat,
                                OnSelectedValueChangedListener onSelectedValueChangedListener) {
        // No object list goes to the base class because the dialog loads the companies for the
        // category itself.
        super(fm, receivingResultFragmentTag, labelText, selectedObject, null, onSelectedValueChangedListener);
        this.category = category;
        this.outputFormat = outputFormat;
    }

    @Override
    public View getElementView(View convertView) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_selectelement, null);

            // The holder is stored as the view's tag so a recycled row skips the findViewById
            // lookups.
            holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.layout),
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        textValue = holder.textValue;

        // Re-attached on every call, so a recycled view opens the dialog for this element.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });

        holder.textLabel.setText(labelText);
        holder.textValue.setHint(R.string.tap_to_select);
        // selectedObject is cast to Company, so any other type set as this element's value throws
        // ClassCastException here.
        holder.textValue.setText(CompanyOutputFormat.getCompanyString((Company) selectedObject, outputFormat));

        return convertView;
    }

    /**
     * Shows the company in this element's output format.
     */
    @Override
    public void setValue(EDObject newValue) {
        selectedObject = newValue;
        // Before getElementView has run, textValue is null; the value is still kept and printed
        // when the row is built.
        if (textValue != null && newValue != null) {
            textValue.setText(CompanyOutputFormat.getCompanyString((Company) newValue, outputFormat));
        }
    }

    private void showSelectView() {
        // A Bundle only carries the value as a Parcelable. A null value passes and just leaves out
        // the selectedValue key, so the dialog starts without a selected value.
        if (selectedObject != null && !(selectedObject instanceof Parcelable)) {
            L.e("selectedObject needs to implement Parcelable");
            return;
        }

        Bundle args = new Bundle();
        args.putString("fieldName", labelText);
        args.putString("receivingResultFragmentTag", receivingResultFragmentTag);
        args.putSerializable("outputFormat", outputFormat);
        args.putInt("category", category);
        if (selectedObject != null) {
            args.putParcelable("selectedValue", (Parcelable) selectedObject);
        }

        CompanySelectElementFragment companyFragment = new CompanySelectElementFragment();
        companyFragment.setArguments(args);

        companyFragment.setOnValueSelectedListener(new CompanySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject value) {
                // This element's value is updated before the outside listener is notified.
                setValue(value);

                if (onSelectedValueChangedListener != null) {
                    onSelectedValueChangedListener.onSelectedValueChanged(value);
                }
            }
        });

        // The target is looked up by the same tag that the dialog later uses to deliver its
        // result. The dialog itself is shown under the tag CompanySelectElementFragment.
        companyFragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), ED_SELECTELEMENT_VALUE_REQUEST);
        companyFragment.show(fm, companyFragment.getClass().getSimpleName());
    }
}
