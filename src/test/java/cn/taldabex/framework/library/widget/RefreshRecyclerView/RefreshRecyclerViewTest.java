/*
 * Checks RefreshRecyclerView with a ClickableItemAdapter of thirty strings. After layout, both the
 * first and the last item text appear in the view tree and no next-page request has been made; one
 * upward drag then calls the load-more listener once. drag feeds a synthetic touch gesture into a
 * view, and texts collects every TextView text under a view.
 */
package cn.taldabex.framework.library.widget.RefreshRecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshRecyclerViewTest {

	@Test
	public void showsTheAdapterItemsAndAsksForTheNextPageAtTheEnd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> books = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			books.add("绘本" + i);
		}
		// The anonymous subclass supplies the row layout and binds each string into the row's
		// text1 view.
		ClickableItemAdapter<String> adapter = new ClickableItemAdapter<String>(activity, books, true) {
			@Override
			protected int getItemLayoutId() {
				return android.R.layout.simple_list_item_1;
			}

			@Override
			protected void convertItem(RecyclerViewHolder holder, String data, int position) {
				holder.setText(android.R.id.text1, data);
			}
		};
		final List<Boolean> loadMore = new ArrayList<Boolean>();
		// Both a load-more view and a listener are set; the listener records each call along with
		// its flag.
		adapter.setLoadMoreView(new TextView(activity));
		adapter.setLoadMoreListener(new HeaderFooterAdapter.OnLoadMoreListener() {
			public void onLoadMore(boolean beforePlayVideo) {
				loadMore.add(beforePlayVideo);
			}
		});
		RefreshRecyclerView list = new RefreshRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// Runs pending main-looper work so the list lays out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> shown = new ArrayList<String>();
		texts(list, shown);
		// Both the first and the last item must be present; if not, the failure message prints
		// every text that was found.
		assertTrue(shown.toString(), shown.contains("绘本0") && shown.contains("绘本29"));
		assertEquals(0, loadMore.size());

		// Dragging from y 400 up to y 20 moves toward the end of the list, and this must produce
		// exactly one load-more call.
		drag(list, 400, 20);
		assertEquals(1, loadMore.size());
	}

	/**
	 * Sends a down, ten moves and an up, all at x 100; move k sits at fromY plus k tenths of the
	 * distance, so from 400 to 20 the moves land at 362, 324 and so on down to 20.
	 */
	private static void drag(View view, float fromY, float toY) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
		}
		// The up comes one second after the down, and three simulated seconds are then run so any
		// scroll or fling settles before the assertions.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * Depth-first walk that adds each TextView's text in child order; other views without children
	 * add nothing.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
