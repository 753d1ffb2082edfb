/*
 * Robolectric tests of the shop screens against the test server. They cover the goods list with
 * its category header, a category page that loads until no goods remain, and dragging the list
 * back to the top into pull-to-refresh. Each test starts the server, builds the activity, waits
 * with TestServer.idleUntil for list rows, and then reads view texts by id. drag is public because
 * the audio-book test also uses it to scroll a RecyclerView with a slow touch sequence.
 */
package cn.taldabex.bbsclient.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

	@Test
	public void showsTheGoodsAndCategoriesAndAGoodsItemOpensTheTaobaoTradeWhichStaysUnpaid() throws Exception {
		TestServer.start();
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		TestServer.idleUntil(() -> list.getChildCount() > 3);
		// Child 2 is taken as the first goods row; child 0 holds the refresh header, as the last
		// test reads it.
		View first = list.getChildAt(2);
		assertEquals("婴儿配方奶粉1段 900g", text(first, R.id.goods_name));
		assertEquals("¥ 198.00", text(first, R.id.new_price_tv));
		assertEquals("1520人已购", text(first, R.id.sales_num_tv));
		assertEquals("纸尿裤", text(activity.headerView, R.id.second_cate_tv));

		first.performClick();
		// A goods row opens the detail page through AlibcTrade rather than an app activity. So no
		// started activity is recorded and the shop screen stays open.
		assertEquals("520001", ((AlibcDetailPage) AlibcTrade.getLastPage()).getItemId());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		activity.headerView.findViewById(R.id.second_cate_linear).performClick();
		Intent cate = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopCateListActivity.class.getName(), cate.getComponent().getClassName());
		// The header's category link passes the id and name as string extras; the category test
		// below builds its Intent the same way.
		assertEquals("2", cate.getStringExtra("cate_id"));
		assertEquals("纸尿裤", cate.getStringExtra("cate_name"));
	}

	@Test
	public void aCategoryShowsItsGoodsPageByPageUntilTheEnd() throws Exception {
		TestServer.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopCateListActivity.class).putExtra("cate_id", "1").putExtra("cate_name", "奶粉辅食");
		ShopCateListActivity activity = Robolectric.buildActivity(ShopCateListActivity.class, intent).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		assertEquals("奶粉辅食", activity.titleView.getText().toString());
		TestServer.idleUntil(() -> list.getChildCount() > 3);
		assertEquals("有机米粉 宝宝辅食", text(list.getChildAt(2), R.id.goods_name));
		// Child 3, right after the first goods row, is taken as the footer. Its first child turns
		// into a TextView holding the no-more text once there is no further page.
		final ViewGroup footer = (ViewGroup) list.getChildAt(3);
		TestServer.idleUntil(() -> footer.getChildAt(0) instanceof TextView);
		assertEquals("没有更多了", ((TextView) footer.getChildAt(0)).getText().toString());
	}

	@Test
	public void draggingDownWhileTheHeaderIsPartlyScrolledOffScrollsBackToTheTopWhereItPullsToRefresh() throws Exception {
		TestServer.start();
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
		TestServer.idleUntil(() -> list.getChildCount() > 3);
		// An upward drag of 60 pixels leaves the list scrolled down, with the header partly off
		// the top.
		drag(list, 300, 240);
		assertTrue(list.getScrollY() > 0);
		// The downward drag of 100 pixels is longer than the scroll left by the first drag, so the
		// offset stops at 0 instead of going below it.
		drag(list, 240, 340);
		assertEquals(0, list.getScrollY());
		// Once the list is at the top, a further downward drag of 160 pixels puts the refresh
		// header at child 0 into its refreshing state.
		drag(list, 240, 400);
		assertEquals("正在刷新中..", text(list.getChildAt(0), R.id.tv_refresh_header_view_pull_down_state));
	}

	/** A slow drag of a finger on the view, from one height to another, that sets no fling going (RefreshRecyclerViewTest drags fast). */
	public static void drag(View view, int fromY, int toY) {
		// All events share one down time and are 100 ms apart. For example, from 400 to 0 the
		// moves go 360, 320 and so on down to 0, and the up comes 100 ms after the last move, at
		// the same height.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// The distance is multiplied before dividing by 10, so the tenth move lands exactly on
			// toY. For example, 300 to 240 gives 294, 288, and so on to 240.
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * Throws if id is not found under view or is not a TextView.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
