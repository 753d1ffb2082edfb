package cn.taldabex.activity.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

/** The lists of the screens that show their tabs in a ViewPagerIndicatorView. */
class TabPages {

	/** The list (by id) of the tab page, shown as when the tab is chosen, once its adapter is set. */
	static ListView list(Activity screen, int page, int listId) throws Exception {
		// The pager is taken as the indicator view's second child.
		ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.viewpager_indicator_view)).getChildAt(1);
		pager.setCurrentItem(page, false);
		// Lets the page switch and its layout settle, so the child positions read below are
		// current.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll offset;
			// other kept pages sit at other offsets.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				list = (ListView) pager.getChildAt(i).findViewById(listId);
			}
		}
		// The lambda needs an effectively final copy, since list is reassigned in the loop.
		ListView shown = list;
		TestServer.idleUntil(() -> shown.getAdapter() != null);
		return shown;
	}
}
