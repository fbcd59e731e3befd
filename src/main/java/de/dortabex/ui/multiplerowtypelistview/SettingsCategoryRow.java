/*
 * Renders a settings section header, a row holding a single headline string, in a category layout
 * that is inflated once and then reused whenever a recycled view is supplied.
 */
package de.dortabex.ui.multiplerowtypelistview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dortabex.R;

public class SettingsCategoryRow implements Row{

    private final LayoutInflater inflater;
    private final String headLine;

    public SettingsCategoryRow(LayoutInflater inflater, String headLine){
        this.inflater = inflater;
        this.headLine = headLine;
    }

    /**
     * Caches the header text view on the row view's tag so that recycled views skip the
     * findViewById lookup.
     */
    private static class ViewHolder {
        final TextView textHeader;

        private ViewHolder(TextView textHeader) {
            this.textHeader = textHeader;
        }
    }

    @Override
    public int getViewType() {
        // The enum ordinal serves as the view-type index, so reordering the SettingsRowType
        // constants changes the number reported here.
        return SettingsRowType.ITEM_TYPE_CATEGORY.ordinal();
    }

    @Override
    public View getView(View convertView) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = (ViewGroup) inflater.inflate(R.layout.adapter_settings_category_row, null);

            viewHolder = new ViewHolder((TextView)rowView.findViewById(R.id.text_header));
            rowView.setTag(viewHolder);
        } else {
            // Assumes the recycled view was created by this class, so its tag holds this
            // ViewHolder type; callers must only pass back views of the matching type.
            viewHolder = (ViewHolder)rowView.getTag();
        }
        viewHolder.textHeader.setText(headLine);
        return rowView;
    }
}
