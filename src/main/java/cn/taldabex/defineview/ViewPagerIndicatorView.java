/*
 * Stacks a TabIndicatorView above a ViewPager and keeps the two in step. A page swipe moves the
 * indicator through onPageSelected, and choosing an indicator tab scrolls the pager through
 * onIndicateSelected. setupLayout must be given the pages before either view shows anything; it
 * splits a title-to-view map into matching title and page lists. The private adapter hands out the
 * caller's own view objects rather than creating new ones.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPagerIndicatorView extends LinearLayout implements ViewPager.OnPageChangeListener, TabIndicatorView.OnIndicateChangeListener {
    private ViewPager viewPager;
    private TabIndicatorView indicatorView;

    public ViewPagerIndicatorView(Context context, AttributeSet attr) {
        super(context, attr);
        initLayout();
    }

    public ViewPagerIndicatorView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setOrientation(VERTICAL);
        indicatorView = new TabIndicatorView(getContext());
        viewPager = new ViewPager(getContext());
        // The indicator takes only its own height, and the pager below it fills the rest of the
        // vertical space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(indicatorView, params);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        addView(viewPager, params2);
        indicatorView.setOnIndicateChangeListener(this);
        viewPager.setOnPageChangeListener(this);
    }

    public void setupLayout(Map<String, View> pagesInfo) {
        // A null or empty map is rejected with NullPointerException instead of producing a pager
        // with no pages.
        if (pagesInfo == null || pagesInfo.size() == 0) {
            throw new NullPointerException();
        }
        viewPager.setOffscreenPageLimit(1);
        List<String> mTitle = new ArrayList<String>();
        List<View> mPageView = new ArrayList<View>();
        // Titles and pages come from the same entry, so they share an index and follow the map's
        // iteration order. A HashMap gives no fixed order, while a LinkedHashMap keeps the
        // caller's insertion order.
        for (Map.Entry<String, View> entry : pagesInfo.entrySet()) {
            mTitle.add(entry.getKey());
            mPageView.add(entry.getValue());
        }
        indicatorView.setupLayout(mTitle);
        viewPager.setAdapter(new ViewListAdapter(mPageView));
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
        indicatorView.setCurrentTab(arg0, false);
    }

    @Override
    public void onIndicateSelected(int pos) {
        viewPager.setCurrentItem(pos, true);
    }

    private class ViewListAdapter extends PagerAdapter {
        private List<View> pages = new ArrayList<View>();

        public ViewListAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns each page view as its own key object, so an identity
            // comparison is enough.
            return (view == object);
        }

        /**
         * Removing the view on destroy lets instantiateItem add the same view again later, because
         * addView requires a child that has no parent.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(pages.get(position));
            return pages.get(position);
        }
    }
}
