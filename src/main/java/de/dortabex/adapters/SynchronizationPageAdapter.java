/*
 * Pages a fixed list of views in a ViewPager and uses each view itself as the page key.
 * instantiateItem adds the view to the pager and returns it, isViewFromObject matches that key
 * back to its view, and destroyItem removes it again.
 */
package de.dortabex.adapters;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class SynchronizationPageAdapter extends PagerAdapter {

	List<View> pages;

	public SynchronizationPageAdapter(List<View> pages) {
		super();
        this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View page = pages.get(position);
	    ((ViewPager) container).addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		try {
			((ViewPager) container).removeView((View)object);
		} catch (Exception e) {
			// A failed removal is only printed and otherwise ignored.
			e.printStackTrace();
		}
	}

  @Override
  public CharSequence getPageTitle(int position) {
		// The title comes from the view's tag, so a view without a tag gives the string "null".
		return String.valueOf(pages.get(position).getTag());
    }

}
