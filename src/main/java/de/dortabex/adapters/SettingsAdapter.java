/*
 * Displays a mixed settings list in which each Row builds its own view and reports its own view
 * type. Rows are appended with addItems and dropped with clear, and each call refreshes the list.
 */
package de.dortabex.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.dortabex.ui.multiplerowtypelistview.Row;
import de.dortabex.ui.multiplerowtypelistview.SettingsCategoryRow;
import de.dortabex.ui.multiplerowtypelistview.SettingsRowType;
import de.dortabex.ui.multiplerowtypelistview.SettingsStandardLabelRow;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {
	
	final List<Row> rows = new ArrayList<Row>();
	
	public SettingsAdapter() {
		super();
	}
	
	public void addItems(final List<Row> items) {
		rows.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Each row's getViewType must lie between 0 and this count minus one.
		return SettingsRowType.values().length; 
	}

	@Override
	public int getItemViewType(final int position) {
		return rows.get(position).getViewType();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(final int position) {
		// Returns the position itself, not the Row at that position.
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
	
	public void clear() {
		rows.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {		
		return rows.get(position).getView(convertView);
	}

	@Override
	public boolean isEnabled(final int position) {		
		// Category headers and plain label rows cannot be clicked.
		if (rows.get(position) instanceof SettingsCategoryRow || rows.get(position) instanceof SettingsStandardLabelRow) {
			return false;
		}
		return true;
	}

}
