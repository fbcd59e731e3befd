/*
 * Supplies the rows of the deficiency picker list; each row shows a description, and the selected
 * entry also shows a tick image. Selection is matched by description, ignoring case, not by object
 * identity, so a copy of the selected object still matches the freshly loaded items.
 * getSelectedIndex gives the position of that match for scrolling, and setSelectedItem changes the
 * selection and redraws the list.
 */
package de.dortabex.ui.easydialog.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortabex.R;
import de.dortabex.models.ReportDeficiency;

import java.util.List;

/**
 * Custom ED Select Element Adapter for deficiencies
 */
public class DeficiencySelectElementAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference and not copied; the fragment builds a new adapter each time it reloads.
     */
    private List<ReportDeficiency> items;
    private ReportDeficiency selectedItem;

    /**
     * Constructor
     * @param context Activity context
     * @param items List of items
     * @param selectedItem Selected item
     */
    public DeficiencySelectElementAdapter(Context context, List<ReportDeficiency> items, ReportDeficiency selectedItem)
    {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
    }

    /**
     * Get index of selected item
     * @return Index or -1
     */
    public int getSelectedIndex() {
        if (selectedItem == null) {
            return -1;
        }

        // Returns the position of the first item whose description equals the selection's,
        // ignoring case. For example, the selection "Crack" against the items ["Gap", "crack"]
        // gives 1. No selection, or no match, gives -1. Item descriptions must be non-null.
        int pos = 0;
        for (ReportDeficiency item : items) {
            if (item.getDescription().equalsIgnoreCase(selectedItem.getDescription())) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ReportDeficiency getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and do not identify a
        // deficiency across reloads.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates only for a new row; a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.ed_selectelement_adapter, null);

            ViewHolder newHolder = new ViewHolder();
            newHolder.textValue = convertView.findViewById(R.id.text_value);
            newHolder.imageSelected = convertView.findViewById(R.id.image_selected);

            convertView.setTag(newHolder);
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();

        // Selected
        holder.selected = false;
        // The flag was reset just above because a recycled holder keeps the value from the row it
        // last showed. The match uses the same description rule as getSelectedIndex, so every row
        // with an equal description gets the tick.
        ReportDeficiency item = getItem(position);
        if (selectedItem != null &&
                item.getDescription().equalsIgnoreCase(selectedItem.getDescription())) {
            holder.selected = true;
        }

        // Text value
        String val = item.getDescription();
        holder.textValue.setText(val);

        // Image selected
        holder.imageSelected.setBackgroundResource(0);
        if (holder.selected) {
            holder.imageSelected.setBackgroundResource(R.drawable.ic_list_selected);
        }

        return convertView;
    }

    /**
     * Set selected object
     * @param item Item
     */
    public void setSelectedItem(ReportDeficiency item) {
        selectedItem = item;
        // Redraws the list so the tick moves to the new item.
        notifyDataSetChanged();
    }

    static class ViewHolder {
        public boolean selected;
        public TextView textValue;
        public ImageView imageSelected;
    }
}
