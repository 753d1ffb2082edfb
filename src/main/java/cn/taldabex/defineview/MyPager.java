/*
 * A ViewPager with no added behaviour. The two constructors cover creation in code and inflation
 * from XML.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 积分兑换页的 ViewPager：页可滑动，也由标签切换
 */
public class MyPager extends ViewPager {

	public MyPager(Context context) {
		super(context);
	}

	public MyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
