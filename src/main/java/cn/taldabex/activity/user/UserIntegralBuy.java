/*
 * Shows a three-page swipeable points exchange screen whose tab strip and pager are kept in step
 * in both directions. A tab click stores the index in selectedPage and posts scrollRunnable, which
 * moves the pager. A page change reaches the adapter, which also acts as the pager's listener and
 * marks the matching tab selected. The adapter builds one fragment per title, so the titles array
 * sets the page count.
 */
package cn.taldabex.activity.user;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.MyPager;
import cn.taldabex.defineview.Tabs;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;

public class UserIntegralBuy extends BasicFragmentActivity {

    private MyPager pager;
    private Tabs tabs;
    private int titles[];
    private FragmentAdapter pagerAdapter;

    /**
     * Last tab index clicked, read by scrollRunnable when it runs rather than when it is posted.
     */
    private int selectedPage;

    /**
     * Created at field initialisation, so it posts to the thread that builds the activity,
     * normally the main thread.
     */
    Handler handler = new Handler();
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check covers a run before initViews has assigned the pager.
            int page = selectedPage;
            if (pager != null) {
                pager.setCurrentItem(page);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.user_integralbuy;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(this);
        topBar.setTitle("积分兑换");
        topBar.hideEdit();
        return topBar;
    }

    @Override
    public void initViews() {
        // Three entries, so getCount reports three pages and getItem sees positions 0 to 2.
        titles = new int[] {
                R.string.exchangegift,
                R.string.exchangerule,
                R.string.exchangerecord,
        };

        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());

        pager = (MyPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The adapter doubles as the page listener so swipes update the tab strip.
        pager.setOnPageChangeListener(pagerAdapter);

        tabs = (Tabs) findViewById(R.id.tabs_sliding);
        tabs.setOnTabClickListener(new Tabs.OnTabClickListener() {
            @Override
            public void onTabClick(int i) {
                selectedPage = i;
                // Removing before posting means rapid clicks leave a single pending scroll, to the
                // latest index.
                handler.removeCallbacks(scrollRunnable);
                handler.post(scrollRunnable);
            }
        });
        tabs.buildTabsFromRes(titles);

        pager.setCurrentItem(0);
    }

    protected class FragmentAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        public FragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Tied to titles, so adding a title also needs a matching case in getItem.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position without a case.
            Fragment fragment = null;
            // FragmentPagerAdapter calls this only when no fragment exists yet for that position,
            // so each case runs once per position.
            switch (position) {
                case 0:
                    fragment = new UserIntegralExchangeGiftFragment();
                    break;
                case 1:
                    fragment = new UserIntegralGiftRuleFragment();
                    break;
                case 2:
                    fragment = new UserIntegralRecordFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the tab highlight matched to the page, whether it was reached by swiping or by
            // a tab click.
            tabs.setItemSelected(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
}
