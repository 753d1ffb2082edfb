/*
 * Robolectric tests of the picture-book screens against the server's seed data, with
 * TestServer.start() resetting that data in each test. They check the home page's three header
 * lists, that tapping a shared book opens its detail screen, and that a refresh picks up a renamed
 * book. They also check that a category opens a paged book list and that a list with no category
 * closes.
 */
package cn.taldabex.activity.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;

import forum.Data;
import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HBActivityTest {

	/**
	 * Returns the text of the TextView with the given id inside the view.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Adapter positions include the list's header views, so the header count is added to turn a
	 * data index into a position.
	 */
	static View item(ListView list, int index) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(list.getHeaderViewsCount() + index, null, list);
	}

	@Test
	public void homePageListsPicksTryOutsAndSharedBooksAndRefreshes() throws Exception {
		ForumServer server = TestServer.start();
		HBActivity activity = Robolectric.buildActivity(HBActivity.class).setup().get();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
		// Position 0 is the home fragment.
		HBTJFragment home = (HBTJFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.act_viewpager + ":0");
		XListView list = (XListView) home.getView().findViewById(R.id.hbtj_xlistview);
		// Position 1 of the list's adapter is taken to be the header that holds the pick, try-read
		// and share lists.
		View header = list.getAdapter().getView(1, null, list);
		ListView picks = (ListView) header.findViewById(R.id.bjtj_list);
		// The picks list gets its adapter only after the home request has answered, so this waits
		// for the data.
		TestServer.idleUntil(() -> picks.getAdapter() != null);
		assertEquals("猜猜我有多爱你", text(item(picks, 0), R.id.title));
		assertEquals(2, picks.getAdapter().getCount());
		assertEquals(3, ((ListView) header.findViewById(R.id.tryread_list)).getAdapter().getCount());
		ListAdapter shares = ((android.widget.GridView) header.findViewById(R.id.share_list)).getAdapter();
		assertEquals(5, shares.getCount());
		assertEquals(View.VISIBLE, header.findViewById(R.id.index_viewpager).getVisibility());

		// The share at index 1 is expected to open HBBookIndex for book id 2.
		shares.getView(1, null, null).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(HBBookIndex.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("id", 0));

		// Book 1 is renamed on the server so that only a real refetch can show the new title.
		server.data.find("books", "f_id", 1).put("f_title", "新书推荐");
		home.onRefresh();
		TestServer.idleUntil(() -> text(item(picks, 0), R.id.title).equals("新书推荐"));
		// The count is still 2 after the refresh, which shows the picks were replaced rather than
		// added.
		assertEquals(2, picks.getAdapter().getCount());
	}

	@Test
	public void categoryPageOpensABookListThatPages() throws Exception {
		ForumServer server = TestServer.start();
		HBActivity activity = Robolectric.buildActivity(HBActivity.class).setup().get();
		// Tapping the hbfl tab moves the pager to page 1, the category fragment.
		activity.findViewById(R.id.hbfl).performClick();
		HBCateFragment categories = (HBCateFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.act_viewpager + ":1");
		XListView grid = (XListView) categories.getView().findViewById(R.id.hbcate_xlistview);
		TestServer.idleUntil(() -> grid.getAdapter() != null);
		// The 2 taken off are the rows the XListView's adapter holds beyond the data rows.
		assertEquals(2, grid.getAdapter().getCount() - 2);
		View row = item(grid, 0);
		assertEquals("认知", text(row, R.id.mid_name));
		// The left cell of the first row is expected to open category tid 1.
		row.findViewById(R.id.left).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, opened.getIntExtra("tid", 0));

		for (int i = 0; i < 10; i++) {
			// Ten more books go into category 1, so it needs two pages: 10 rows at first and 12
			// after one load-more.
			server.data.insert("books", Data.row("f_title", "亲情绘本" + i, "f_cid", 1, "f_img", "", "f_content", "简介"));
		}
		HBCateListActivity books = Robolectric.buildActivity(HBCateListActivity.class, opened).setup().get();
		XListView list = (XListView) books.findViewById(R.id.hbcate_xlistview);
		TestServer.idleUntil(() -> list.getAdapter() != null);
		assertEquals("亲情", ((TextView) books.findViewById(R.id.top_title)).getText().toString());
		assertEquals("猜猜我有多爱你", text(item(list, 0), R.id.title));
		assertEquals(10, list.getAdapter().getCount() - 2);
		books.onLoadMore();
		TestServer.idleUntil(() -> list.getAdapter().getCount() - 2 == 12);
		books.onLoadMore();
		// Asserted without waiting, so the last-page toast must appear during the onLoadMore call
		// itself.
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

		item(list, 11).performClick();
		// Row 11 is expected to be a newly inserted book, so its id must be above 5.
		assertTrue(shadowOf(books).getNextStartedActivity().getIntExtra("id", 0) > 5);
	}

	@Test
	public void aBookListWithoutCategoryCloses() {
		// An intent with no category extra is expected to show the "错误的类型" toast and finish the
		// screen.
		HBCateListActivity books = Robolectric.buildActivity(HBCateListActivity.class, new Intent()).setup().get();
		assertTrue(ShadowToast.showedToast("错误的类型"));
		assertTrue(books.isFinishing());
	}
}
