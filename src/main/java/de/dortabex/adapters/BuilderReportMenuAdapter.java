/*
 * Shows a menu built from one Object list that mixes BuilderReportMenuCategory headers with
 * BuilderReportMenuItem entries. It reports two view types, so a recycled row is only reused for
 * an element of the same kind. Headers are disabled, and only items can be clicked and
 * highlighted. setSelectedIndex stores one highlighted position and redraws. Each item row carries
 * its item's tag for click handling.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dortabex.R;
import de.dortabex.models.BuilderReportMenuCategory;
import de.dortabex.models.BuilderReportMenuItem;

import java.util.List;

public class BuilderReportMenuAdapter extends BaseAdapter {
    private Context context;
    private List<Object> items;
    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selectedIndex = -1;

    public BuilderReportMenuAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() { return items.size(); }
    @Override
    public Object getItem(int position) { return items.get(position); }
    /**
     * Ids are just positions, so they change whenever the items list changes.
     */
    @Override
    public long getItemId(int position) { return position; }
    @Override
    public int getViewTypeCount() { return 2; } // 0: items, 1: header (category)
    @Override
    public int getItemViewType(int position) {
        // Anything that is not a BuilderReportMenuItem counts as header type 1.
        return getItem(position) instanceof BuilderReportMenuItem ? 0 : 1;
    }
    @Override
    public boolean areAllItemsEnabled() { return false; }
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof BuilderReportMenuItem;
    }

    public void setSelectedIndex(int position) {
        this.selectedIndex = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object it = getItem(position);

        if (it instanceof BuilderReportMenuCategory) {
            View v = convertView;
            if (v == null) v = LayoutInflater.from(context).inflate(R.layout.menu_builderreport_row_category, parent, false);
            ((TextView)v.findViewById(R.id.text)).setText(((BuilderReportMenuCategory) it).getTitle());
            // Headers sind nicht klickbar
            return v;
        } else {
            View v = convertView;
            if (v == null) v = LayoutInflater.from(context).inflate(R.layout.menu_builderreport_row_item, parent, false);

            TextView tv = ((TextView)v.findViewById(R.id.text));
            BuilderReportMenuItem it2 = (BuilderReportMenuItem) it;
            tv.setText(it2.getTitle());
            // Both branches set background and text colour, because a recycled row may still carry
            // the highlight from another position.
            if (position==selectedIndex) {
                v.setBackgroundColor(context.getResources().getColor(R.color.blue));
                tv.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                tv.setTextColor(context.getResources().getColor(R.color.darkblue));
            }

            // Für onClick
            v.setTag(it2.getTag());

            return v;
        }
    }
}
