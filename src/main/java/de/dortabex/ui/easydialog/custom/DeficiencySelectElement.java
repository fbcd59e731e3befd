/*
 * Renders a labelled select row for a ReportDeficiency and, when tapped, opens a
 * DeficiencySelectElementFragment dialog to pick one. getElementView builds or reuses the row and
 * wires the tap to showSelectView. showSelectView puts the field label, the receiving fragment tag
 * and the current selection into the dialog's arguments. The dialog calls back with the chosen
 * value, which is stored through setValue and then passed to the change listener. A set
 * selectedObject must be Parcelable, because it travels to the dialog in a Bundle.
 */
package de.dortabex.ui.easydialog.custom;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;

/**
 * Custom ED Select Element class for deficiencies
 */
public class DeficiencySelectElement extends EDSelectElement {

    /**
     * Constructor - Sets variables
     * @param fm FragmentManager
     * @param labelText Field name
     * @param receivingFragmentTag Tag of the fragment receiving the result
     * @param selectedObject Current object
     */
    public DeficiencySelectElement(FragmentManager fm, String labelText, String receivingFragmentTag,
                                   EDObject selectedObject, OnSelectedValueChangedListener onSelectedValueChangedListener) {

        super(fm, labelText, receivingFragmentTag, selectedObject, null, onSelectedValueChangedListener);
    }

    /**
     * Button view
     * @param convertView View (maybe already initialised)
     * @return View
     */
    @Override
    public View getElementView(View convertView) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is passed in. The ViewHolder kept in
        // the tag spares the findViewById calls when the view is reused.
        if (convertView == null) {
            convertView = (ViewGroup) inflater.inflate(R.layout.ed_selectelement, null);

            holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.layout),
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Text value (used for select view)
        textValue = holder.textValue;

        // Click Listener
        final ViewHolder _holder = holder;
        // The listener is attached again on every call, so a recycled row opens the dialog for
        // this element rather than for the element that last used the view.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView(labelText, _holder.textLabel);
            }
        });

        // Text label
        holder.textLabel.setText(labelText);

        // Text value
        holder.textValue.setHint(R.string.tap_to_select);
        // The cast requires selectedObject to be a ReportDeficiency. Clearing the text on null
        // matters for recycled rows, which would otherwise keep the previous element's value.
        if (selectedObject != null) {
            String val = ((ReportDeficiency)selectedObject).getDescription();
            holder.textValue.setText(val);
        } else {
            holder.textValue.setText(null);
        }

        return convertView;
    }

    /**
     * Show select view when button is clicked
     */
    private void showSelectView(String fieldName, TextView textView) {

        // The selection can only reach the dialog through a Bundle, so a non-Parcelable object
        // logs an error and no dialog opens.
        if (selectedObject != null && !(selectedObject instanceof Parcelable)) {
            L.e("selectedObject needs to implement Parcelable");
            return;
        }

        // Bundle
        Bundle args = new Bundle();
        // These keys must match the ones DeficiencySelectElementFragment reads in onCreate. If
        // either side is renamed, the value is silently dropped.
        args.putString("fieldName", labelText);
        args.putString("receivingResultFragmentTag", receivingResultFragmentTag);

        // Selected Value
        if (selectedObject != null) {
            args.putParcelable("selectedValue", (Parcelable)selectedObject);
        }

        // Create Fragment
        DeficiencySelectElementFragment deficiencyFragment = new DeficiencySelectElementFragment();
        deficiencyFragment.setArguments(args);

        // Listener
        deficiencyFragment.setOnValueSelectedListener(new DeficiencySelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject value) {
                // The picked value is stored on this element first, then the outer listener is
                // notified with the same object.
                setValue(value);

                if (onSelectedValueChangedListener != null) {
                    onSelectedValueChangedListener.onSelectedValueChanged(value);
                }
            }
        });

        // Show
        deficiencyFragment.setTargetFragment(fm.findFragmentByTag(receivingResultFragmentTag), EDSelectElement.ED_SELECTELEMENT_VALUE_REQUEST);
        deficiencyFragment.show(fm, deficiencyFragment.getClass().getSimpleName());
    }
}
