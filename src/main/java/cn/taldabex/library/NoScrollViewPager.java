/*
 * Extends ViewPager so that, while noScroll is set, it neither handles nor intercepts touches,
 * leaving page changes to setCurrentItem calls.
 */
package cn.taldabex.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
	/**
	 * Starts true, so swiping stays off until setNoScroll(false) is called.
	 */
	private boolean noScroll = true;
	public NoScrollViewPager(Context context) {
		super(context);
	}
 	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** support-v4 r7 的 ViewPager 设适配器时立刻提交页面事务，在 Fragment 的 onActivityCreated 里（外层 ViewPager 的事务中）会重入，故留到下一轮消息再设 */
	public void setAdapter(final PagerAdapter adapter) {
		// Until the posted runnable runs on the UI thread, the pager still reports its previous
		// adapter.
		post(new Runnable() {
			public void run() {
				NoScrollViewPager.super.setAdapter(adapter);
			}
		});
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}
 
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
 
	public boolean onTouchEvent(MotionEvent arg0) {
		return noScroll? false:super.onTouchEvent(arg0);
	}
 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture with child views instead of starting a page drag.
		return noScroll? false:super.onInterceptTouchEvent(ev);
	}
 	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}
 
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
}
