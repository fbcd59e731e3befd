/*
 * Lists the options of a select dialog and draws a check icon on the row whose value equals the
 * selected item's value. Matching uses getValue().equals, not object identity. The selected item
 * is kept apart from the items, so it need not be one of them. setSelectedItem replaces it and
 * makes the list redraw; getSelectedIndex tells where it sits.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortabex.R;

import java.util.List;

public class EDSelectElementAdapter extends BaseAdapter {

    private Context context;
    private List<EDObject> items;
    private EDObject selectedItem;

    public EDSelectElementAdapter(Context context, List<?> items, EDObject selectedItem) {
        this.context = context;
        // An unchecked cast: every entry of items must be an EDObject, or reading an entry throws
        // ClassCastException.
        this.items = (List<EDObject>) items;
        this.selectedItem = selectedItem;
    }

    /**
     * Gives the first index whose value equals the selection's value, or -1 when nothing is
     * selected or nothing matches. For example, with values A, B, C and B selected it returns 1.
     */
    public int getSelectedIndex() {
        if (this.selectedItem == null)
            return -1;

        int i = 0;
        for (EDObject obj : this.items) {
            if (obj.getValue().equals(this.selectedItem.getValue()))
                return i;
            i++;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public EDObject getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // get view
            convertView = LayoutInflater.from(this.context).inflate(R.layout.ed_selectelement_adapter, null);

            // holder pattern (performance optimisation)
            holder = new ViewHolder();
            holder.textValue = (TextView) convertView.findViewById(R.id.text_value);
            holder.imageSelected = (ImageView) convertView.findViewById(R.id.image_selected);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The flag is reset on every bind because a recycled holder may still carry the state of
        // another row.
        holder.selected = false;

        EDObject item = this.getItem(position);
        if (this.selectedItem != null && item.getValue().equals(this.selectedItem.getValue())) {
            holder.selected = true;
        }

        holder.textValue.setText(item.toString());
        // The icon is cleared before it may be set again, so a recycled row never keeps a check
        // mark from its previous position.
        holder.imageSelected.setBackgroundResource(0);

        if (holder.selected)
            holder.imageSelected.setBackgroundResource(R.drawable.ic_list_selected);

        return convertView;
    }

    public void setSelectedItem(EDObject item) {
        this.selectedItem = item;
        notifyDataSetChanged();
    }

    static class ViewHolder {

        public TextView textValue;
        public ImageView imageSelected;
        public boolean selected;
    }
}
