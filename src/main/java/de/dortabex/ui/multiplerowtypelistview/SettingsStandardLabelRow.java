/*
 * Renders a settings row that pairs a label with its currently selected value, shown in italics.
 * On first use getView inflates the label layout and stores both text views in a holder on the
 * view's tag. Later calls with a recycled view read the holder back and only rebind the two
 * strings and the style.
 */
package de.dortabex.ui.multiplerowtypelistview;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dortabex.R;

public class SettingsStandardLabelRow implements Row {

    private final LayoutInflater inflater;
    private final String label;
    private final String selectedValue;

    public SettingsStandardLabelRow(LayoutInflater inflater, String label, String selectedValue) {
        this.inflater = inflater;
        this.label = label;
        this.selectedValue = selectedValue;
    }

    /**
     * Holds the two text views found once at inflation, so rebinding avoids repeated lookups.
     */
    private static class ViewHolder {
        final TextView textLabel;
        final TextView textSelectedValue;

        private ViewHolder(TextView textLabel, TextView textSelectedValue) {
            this.textLabel = textLabel;
            this.textSelectedValue = textSelectedValue;
        }
    }

    @Override
    public int getViewType() {
        return SettingsRowType.ITEM_TYPE_STANDARD_LABEL.ordinal();
    }

    @Override
    public View getView(View convertView) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            // Inflated with a null root, so the layout parameters declared on the layout's root
            // element are not applied here.
            rowView = (ViewGroup) inflater.inflate(R.layout.adapter_settings_standardlabel_row, null);

            viewHolder = new ViewHolder((TextView)rowView.findViewById(R.id.text_label),
                    (TextView)rowView.findViewById(R.id.text_selected_value));
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        viewHolder.textLabel.setText(label);
        viewHolder.textSelectedValue.setText(selectedValue);
        // Passing a null typeface with ITALIC selects the default font family in italic style; it
        // is reapplied on every bind, not only at inflation.
        viewHolder.textSelectedValue.setTypeface(null, Typeface.ITALIC);
        return rowView;
    }
}
