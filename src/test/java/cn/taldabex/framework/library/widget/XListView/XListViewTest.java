/*
 * Checks XListView with two rows. A long downward pull calls onRefresh once, and after stopRefresh
 * a click on the footer calls onLoadMore. The listener records its calls in a list, so their order
 * is asserted as well.
 */
package cn.taldabex.framework.library.widget.XListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import cn.taldabex.bbsclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	@Test
	public void pullingDownRefreshesAndTheFooterLoadsMore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		XListView list = new XListView(activity);
		// Enables pulling to load more, which the footer click at the end relies on.
		list.setPullLoadEnable(true);
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "话题一", "话题二" }));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// The moves go from y 30 to 600 in steps of 30, twenty events, each stamped y milliseconds
		// after the down so that time and position grow together.
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 50, 600, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[refresh]", calls.toString());

		// The refresh is ended before the footer is clicked.
		list.stopRefresh();
		activity.findViewById(R.id.xlistview_footer).performClick();
		assertEquals("[refresh, more]", calls.toString());
	}
}
