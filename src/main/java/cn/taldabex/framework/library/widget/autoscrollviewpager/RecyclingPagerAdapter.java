/*
 * A PagerAdapter that reuses page views the way a ListView reuses rows. destroyItem detaches a
 * page and pools it, and instantiateItem hands the most recently pooled view to the subclass's
 * getView as convertView. Each page object is its own view.
 */
package cn.taldabex.framework.library.widget.autoscrollviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter 的页像 ListView 一样复用：移走的页面交给下一次 getView 作 convertView
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	/**
	 * Used as a stack, so the last page destroyed is the first reused. It grows by one view per
	 * destroyItem not yet matched by an instantiateItem.
	 */
	private List<View> scrapViews = new ArrayList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// convertView is null when the pool is empty, so getView must then build a view. A reused
		// view may come from another position and has to be rebound.
		View convertView = scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrapViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so an identity check matches a page to its
		// view.
		return view == object;
	}
}
