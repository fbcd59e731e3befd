/*
 * Renders a settings row showing one label string for the selectable row kind. Like the other
 * rows, it inflates its layout only when no recycled view is supplied, caches the label's text
 * view in a holder on the tag, and rebinds the label on every call.
 */
package de.dortabex.ui.multiplerowtypelistview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dortabex.R;

public class SettingsStandardSelectableRow implements Row {

    private final LayoutInflater inflater;
    private final String label;

    public SettingsStandardSelectableRow(LayoutInflater inflater, String label){
        this.inflater = inflater;
        this.label = label;
    }

    private static class ViewHolder {
        final TextView textLabel;

        private ViewHolder(TextView textLabel) {
            this.textLabel = textLabel;
        }
    }

    @Override
    public int getViewType() {
        return SettingsRowType.ITEM_TYPE_STANDARD_SELECTABLE.ordinal();
    }

    @Override
    public View getView(View convertView) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = (ViewGroup) inflater.inflate(R.layout.adapter_settings_standardselectable_row, null);

            // Tagging the view here is what lets later calls with this recycled view skip
            // inflation and lookup.
            viewHolder = new ViewHolder((TextView)rowView.findViewById(R.id.text_label));
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)rowView.getTag();
        }
        // Rebinding happens on both paths, because a recycled view still shows the text of
        // whichever row used it before.
        viewHolder.textLabel.setText(label);
        return rowView;
    }
}
