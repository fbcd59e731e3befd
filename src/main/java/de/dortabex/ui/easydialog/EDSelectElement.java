/*
 * Shows one list row with a label and the current choice. Tapping the row opens an
 * EDSelectElementFragment with every option and the current one packed as Parcelables in its
 * arguments. The chosen value comes back through a callback. That callback first stores the value
 * in setValue and updates the on-screen text, then passes it on to this element's own listener.
 * Since textValue is kept from the latest getElementView call, setValue can change the visible
 * text without the list rebinding the row.
 */
package de.dortabex.ui.easydialog;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.logging.L;

import java.util.ArrayList;
import java.util.List;

public class EDSelectElement implements EDElement {

    /**
     * Request code given with setTargetFragment when the picker fragment is shown.
     */
    public static final int ED_SELECTELEMENT_VALUE_REQUEST = 10000;

    protected FragmentManager fm;
    protected LayoutInflater inflater;
    /**
     * Tag used to find, through fm, the fragment that becomes the picker's target; the lookup
     * gives null if nothing was added under that tag.
     */
    protected String receivingResultFragmentTag;
    protected String labelText;
    protected EDObject selectedObject;
    protected List<EDObject> objects;
    /**
     * Holds the value TextView from the most recent bind, so it is null until getElementView has
     * run once.
     */
    protected TextView textValue;
    public OnSelectedValueChangedListener onSelectedValueChangedListener;

    public interface OnSelectedValueChangedListener {
        void onSelectedValueChanged(EDObject newVal);
    }

    public EDSelectElement(FragmentManager fm, String receivingResultFragmentTag, String labelText, EDObject selectedObject, List<EDObject> objects, OnSelectedValueChangedListener onSelectedValueChangedListener) {
        this.fm = fm;
        this.inflater = LayoutInflater.from(AppContext.getContext());
        this.receivingResultFragmentTag = receivingResultFragmentTag;
        this.labelText = labelText;
        this.selectedObject = selectedObject;
        this.objects = objects;
        this.onSelectedValueChangedListener = onSelectedValueChangedListener;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType type) {
        // not needed
    }

    @Override
    public View getElementView(View convertView) {
        // A recycled convertView brings its ViewHolder in its tag, so the layout is inflated and
        // its children are looked up only for new views.
        ViewHolder holder = null;

        if (convertView == null) {
            // Get view
            convertView = inflater.inflate(R.layout.ed_selectelement, null);

            // Holder pattern (performance optimisation)
            holder = new ViewHolder((RelativeLayout) convertView.findViewById(R.id.layout),
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        this.textValue = holder.textValue;

        // Final copy of the holder, so that the anonymous click listener can capture it.
        final ViewHolder holder2 = holder;
        // set onclick listener
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView(EDSelectElement.this.labelText, holder2.textLabel);
            }
        });

        // fill view
        holder.textLabel.setText(this.labelText);

        // With no selection the row shows the tap_to_select prompt.
        if (this.selectedObject != null)
            holder.textValue.setText(this.selectedObject.toString());
        else
            holder.textValue.setText(R.string.tap_to_select);

        return convertView;
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the adapter's view type, keeping select rows from being
        // recycled into rows of other kinds.
        return EDElementType.EDELEMENT_TYPE_SELECT.ordinal();
    }

    private void showSelectView(String title, TextView view) {

        // Only selectedObject is checked here. Every entry in objects must also be Parcelable, or
        // the cast in the loop below throws ClassCastException.
        if (this.selectedObject != null && !(this.selectedObject instanceof Parcelable)) {
            L.e("selectedObject needs to implement Parcelable");
            return;
        }

        Bundle b = new Bundle();
        b.putString("fieldName", this.labelText);
        b.putString("receivingResultFragmentTag", this.receivingResultFragmentTag);

        ArrayList<Parcelable> parcelables = new ArrayList<>();

        for (EDObject obj : this.objects) {
            parcelables.add((Parcelable) (obj));
        }

        b.putParcelableArrayList("values", parcelables);

        if (this.selectedObject != null)
            b.putParcelable("selectedValue", (Parcelable) (this.selectedObject));

        final EDSelectElementFragment f = new EDSelectElementFragment();
        f.setArguments(b);

        f.setOnValueSelectedListener(new EDSelectElementFragment.OnValueSelectedListener() {
            @Override
            public void onValueSelected(EDObject newValue) {
                // The element's own value is updated first, so the row text has changed before the
                // outside listener runs.
                EDSelectElement.this.setValue(newValue);
                if (EDSelectElement.this.onSelectedValueChangedListener != null) {
                    EDSelectElement.this.onSelectedValueChangedListener.onSelectedValueChanged(newValue);
                }
            }
        });

        Fragment fragment = this.fm.findFragmentByTag(this.receivingResultFragmentTag);

        f.setTargetFragment(fragment, ED_SELECTELEMENT_VALUE_REQUEST);
        f.show(this.fm, f.getClass().getSimpleName());
    }

    /**
     * A null value clears the selection but leaves the old text on screen; the next bind then
     * shows tap_to_select.
     */
    public void setValue(EDObject newValue) {
        this.selectedObject = newValue;
        if (this.textValue != null && newValue != null) {
            this.textValue.setText(newValue.toString());
        }
    }

    public static class ViewHolder {

        public final RelativeLayout layout;
        public final TextView textLabel;
        public final TextView textValue;

        public ViewHolder(RelativeLayout layout, TextView textLabel, TextView textValue) {
            this.layout = layout;
            this.textLabel = textLabel;
            this.textValue = textValue;
        }
    }
}
