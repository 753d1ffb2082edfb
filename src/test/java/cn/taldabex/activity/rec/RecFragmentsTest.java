/*
 * Tests three recommendation fragments by hosting each in a bare FragmentActivity and waiting for
 * its XListView to fill from the local server. The try-outs list is checked for its headers, first
 * row and a click that opens the book screen, then refreshed after its data changes. The daily
 * list loads one more day and then reports the last page. In the offline-activities list, a row
 * click opens the topic with its aid.
 */
package cn.taldabex.activity.rec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;

import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecFragmentsTest {

	/** The fragment in a FragmentActivity's r7 FragmentManager, as RecFragment's pager adds it; its list once loaded. */
	static XListView host(Fragment fragment, final int rows) throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Committing and then executing the pending transactions creates the fragment's view at
		// once, so getView() is not null on the next line.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		final XListView list = (XListView) fragment.getView().findViewById(R.id.MRJC_listview);
		// Counts rows on the wrapped adapter, so headers and footer count toward rows.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
		return list;
	}

	static View row(XListView list, int index) {
		ListAdapter adapter = list.getAdapter();
		// Offsets by the header count because the adapter is the wrapped one; index 0 is the first
		// data row.
		return adapter.getView(list.getHeaderViewsCount() + index, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tryOutsListWithItsAdAndARowOpensTheBook() throws Exception {
		ForumServer server = TestServer.start();
		SDSYFragment fragment = new SDSYFragment();
		XListView list = host(fragment, 5);
		// Two header views sit above the rows, the ad named in the test among them.
		assertEquals(2, list.getHeaderViewsCount());
		assertEquals("《猜猜我有多爱你》免费试读", text(row(list, 0), R.id.title));
		assertEquals("7", text(row(list, 0), R.id.days));

		row(list, 0).performClick();
		Intent opened = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals("cn.taldabex.activity.act.HBBookIndex", opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("id", 0));

		// Edits the stored row in place, then refreshes and waits for the new title. The header
		// count stays at 2, so a refresh must not add another header.
		server.data.table("tryouts").get(0).put("f_title", "新的试读");
		fragment.onRefresh();
		TestServer.idleUntil(() -> text(row(list, 0), R.id.title).equals("新的试读"));
		assertEquals(2, list.getHeaderViewsCount());
	}

	@Test
	public void dailyPicksOneDayAPageUntilTheLast() throws Exception {
		TestServer.start();
		MRJCFragment fragment = new MRJCFragment();
		XListView list = host(fragment, 3);
		assertEquals("2024-05-02", text(row(list, 0), R.id.time));
		assertEquals("睡前故事怎么讲才好听", text(row(list, 0), R.id.img_text));

		// Each load adds one day, bringing the wrapped count from 3 to 4, and the earlier day
		// appears in data row 1.
		fragment.onLoadMore();
		TestServer.idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("2024-05-01", text(row(list, 1), R.id.time));
		fragment.onLoadMore();
		// The toast is read straight after the second call, with no wait.
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineActivitiesOpenTheirTopic() throws Exception {
		TestServer.start();
		XXHDFragment fragment = new XXHDFragment();
		XListView list = host(fragment, 4);
		assertEquals("北京亲子绘本阅读会", text(row(list, 0), R.id.title));
		assertEquals("上海婴儿湿巾试用体验", text(row(list, 1), R.id.title));

		row(list, 1).performClick();
		Intent opened = shadowOf(fragment.getActivity()).getNextStartedActivity();
		// The topic id arrives as a string extra named "aid".
		assertEquals("902", opened.getStringExtra("aid"));
	}
}
