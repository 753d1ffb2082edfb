/*
 * Tests the tabs inside MainActivity against the test forum server: the forum tab with boards,
 * banner and feed, the recommendation and picture-book pagers, and the settings tab. started()
 * opens MainActivity and discards the screen it launches over itself. As a result, the next
 * started activity each test reads comes from its own clicks, and opened() returns that activity's
 * class name. Every wait polls with TestServer.idleUntil because lists and pagers fill from the
 * server asynchronously.
 */
package cn.taldabex.bbsclient.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.UserDataStore;

import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/** MainActivity as the launcher starts it, the screen it opens on top (city choice or splash) set aside. */
	public static MainActivity started() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	public static String opened(MainActivity main) {
		// A getComponent call on a missing intent throws, so a click that starts nothing fails the
		// test here.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void forumTabShowsBoardsBannerAndFeedAndOpensWhatItsButtonsName() throws Exception {
		final ForumServer server = TestServer.start();
		TestServer.loggedIn("晨晨妈");
		final MainActivity main = started();
		final XListView feed = (XListView) main.findViewById(R.id.new_listView);
		final ViewPager banner = (ViewPager) feed.findViewById(R.id.index_viewpager);
		// The feed is ready once it has more rows than headers and the banner pager inside its
		// header has an adapter.
		TestServer.idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > feed.getHeaderViewsCount() && banner.getAdapter() != null);
		ListView boards = (ListView) main.findViewById(R.id.motherList);
		// The first board opens the board list with forum id 1.
		boards.getAdapter().getView(0, null, boards).performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals("cn.taldabex.activity.bbs.BBSListActivity 1", list.getComponent().getClassName() + " " + list.getStringExtra("fid"));

		main.findViewById(R.id.bt_switch_fragment).performClick();
		assertEquals(View.VISIBLE, feed.getVisibility());
		final int first = feed.getHeaderViewsCount();
		// Positions below getHeaderViewsCount are headers, so clicking the last header opens
		// nothing. The first real row opens topic 903.
		feed.performItemClick(null, first - 1, feed.getAdapter().getItemId(first - 1));
		assertNull(shadowOf(main).getNextStartedActivity());
		feed.performItemClick(null, first, feed.getAdapter().getItemId(first));
		assertEquals("903", shadowOf(main).getNextStartedActivity().getStringExtra("aid"));
		// Each row view is built fresh from the adapter, so the like count is re-read from a new
		// view until it shows 1. The server must then hold the like row.
		feed.getAdapter().getView(first, null, feed).findViewById(R.id.linearlayout_dianzan).performClick();
		TestServer.idleUntil(() -> "1".equals(((TextView) feed.getAdapter().getView(first, null, feed).findViewById(R.id.tv_community_like)).getText().toString().trim()));
		assertEquals("903", String.valueOf(server.data.table("topic_likes").get(0).get("f_topic_id")));
		// Sharing waits for the server's share text before it starts the share screen.
		feed.getAdapter().getView(first, null, feed).findViewById(R.id.linear_share).performClick();
		TestServer.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("晒晒宝宝的第一本书", shadowOf(main).getNextStartedActivity().getStringExtra("title"));

		main.findViewById(R.id.button_publish).performClick();
		assertEquals("cn.taldabex.activity.bbs.BBSPostingActivity", opened(main));
		// With the stored uid overwritten, the question button starts an activity whose activity
		// extra names the posting screen, rather than opening the posting screen itself.
		new UserDataStore(RuntimeEnvironment.getApplication()).putString("", "uid");
		main.findViewById(R.id.button_question).performClick();
		assertEquals("cn.taldabex.activity.bbs.BBSPostingActivity", shadowOf(main).getNextStartedActivity().getStringExtra("activity"));
	}

	@Test
	public void recommendationAndPictureBookTabsShowTheirPagesAndSearch() throws Exception {
		TestServer.start();
		MainActivity main = started();
		final ViewPager rec = (ViewPager) main.findViewById(R.id.rec_viewpager), books = (ViewPager) main.findViewById(R.id.act_viewpager);
		TestServer.idleUntil(() -> rec.getAdapter() != null && books.getAdapter() != null && ((ListView) rec.findViewById(R.id.MRJC_listview)).getCount() > 2
				&& ((ListView) books.findViewById(R.id.hbtj_xlistview)).getAdapter() != null);
		// The picture-book category button moves its pager to page 1. Each pager's parent holds
		// its own search button, and both buttons open the same search screen.
		main.findViewById(R.id.hbfl).performClick();
		assertEquals(1, books.getCurrentItem());
		((View) rec.getParent()).findViewById(R.id.top_search).performClick();
		assertEquals("cn.taldabex.activity.checkgoto.MoreSearchActivity", opened(main));
		((View) books.getParent()).findViewById(R.id.top_search).performClick();
		assertEquals("cn.taldabex.activity.checkgoto.MoreSearchActivity", opened(main));
	}

	@Test
	public void settingsTabButtonsOpenTheirScreensOrDoTheirJob() throws Exception {
		TestServer.start();
		final MainActivity main = started();
		View settings = main.findViewById(R.id.setting_listview);
		// The settings tab shows the top bar's search and edit buttons.
		assertEquals(View.VISIBLE, ((View) settings.getParent()).findViewById(R.id.top_search).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_edit).getVisibility());
		int[] buttons = { R.id.btn_about, R.id.btn_feedback, R.id.btn_push, R.id.btn_jfdh, R.id.btn_app };
		String[] screens = { "SettingAboutActivity", "SettingFK", "SettingPush", "UserJfdh", "MoreAppActivity" };
		// Each button opens its screen. The class name is cut after its last dot before comparing.
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], opened(main).replaceAll(".*\\.", ""));
		}
		// Cache and rating act at once. Share and update wait on the server, as they do on the
		// settings screen.
		settings.findViewById(R.id.btn_cache).performClick();
		assertEquals("清理缓存成功", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.btn_score).performClick();
		assertEquals("market://details?id=cn.taldabex.bbsclient", shadowOf(main).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.btn_share).performClick();
		TestServer.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("育儿论坛", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
		settings.findViewById(R.id.btn_updata).performClick();
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("检测到新版本是否需要更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
