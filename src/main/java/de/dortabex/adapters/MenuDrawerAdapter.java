/*
 * Feeds a navigation drawer list in which MenuDrawerCategory headers and MenuDrawerItem entries
 * share one list. Headers and items get separate view types and layouts, and only items accept
 * clicks. When the row at activePosition is drawn, its view is passed to the MenuListener so the
 * caller can highlight it.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dortabex.R;
import de.dortabex.models.MenuDrawerCategory;
import de.dortabex.models.MenuDrawerItem;

import java.util.List;

public class MenuDrawerAdapter extends BaseAdapter {
	private List<Object> items;
	private Context context;
	/**
	 * -1 matches no row, so the listener is not called until a position is set; setting a position
	 * does not redraw, it takes effect at the next getView.
	 */
	private int activePosition = -1;
	private MenuListener listener;
	
	public MenuDrawerAdapter(final Context context, final List<Object> items) {
		this.context=context;
		this.items=items;
	}
	
	public void setListener(final MenuListener listener) {
		this.listener=listener;
	}
	
	public void setActivePosition(final int activePosition) {
		this.activePosition=activePosition;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Linear search that returns the first item whose tag equals the given one, or null when none
	 * matches.
	 */
	public Object getItem(final String tag) {
		// categories share the list with items and carry no tag
		for (final Object entry : items) {
			if (entry instanceof MenuDrawerItem && ((MenuDrawerItem)entry).getTag().equals(tag)) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public Object getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// Items are type 0 and everything else is type 1, so a recycled convertView always comes
		// from the matching layout.
		return getItem(position) instanceof MenuDrawerItem ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		return getItem(position) instanceof MenuDrawerItem;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Object item=getItem(position);
		if (item instanceof MenuDrawerCategory) {
			if (convertView==null) {
				// The category layout's root view is cast directly to TextView below.
				convertView=LayoutInflater.from(context).inflate(R.layout.menu_row_category, parent, false);
			}
			((TextView)convertView).setText(((MenuDrawerCategory)item).getTitle());
		} else {
			if (convertView==null) {
				convertView=LayoutInflater.from(context).inflate(R.layout.menu_row_item, parent, false);
			}
			final TextView text=(TextView)convertView.findViewById(R.id.text);
			final MenuDrawerItem menuItem=(MenuDrawerItem)item;
			text.setText(menuItem.getTitle());
			final ImageView image=(ImageView)convertView.findViewById(R.id.image);
			image.setImageResource(menuItem.getIconResource());
		}
		
		// The listener must already be set whenever the active row is drawn.
		if (position==activePosition) {
			listener.onActiveViewChanged(convertView);
		}
		
		return convertView;
	}
	
	public interface MenuListener {
		public void onActiveViewChanged(View activeView);
	}
}
