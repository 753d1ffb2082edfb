/*
 * Robolectric tests of the "my topics" screen and its four tabs: published, replied, essence and
 * drafts. Each test seeds the test server's tables directly; the last loggedIn user is the app's
 * session. Rows are read through tab, row and title. Opening a row is checked through the next
 * started intent, and deletion through the row's delete control, the confirm dialog and the server
 * data. Adapter counts include one header and one footer, so n items give n + 2.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserMyTopicTest {

	@Test
	public void publishedTopicsArePagedOpenTheTopicAndOneIsDeleted() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> me = TestServer.loggedIn("发帖妈妈");
		Map<String, Object> last = null;
		for (int i = 1; i <= 12; i++) {
			// 12 topics with times 1 to 12, so 话题12 is the newest and comes first.
			last = topic(server, me, "话题" + i, i);
		}
		Activity screen = Robolectric.buildActivity(UserMyTopic.class).setup().get();
		// 12 is 10 topics on the first page plus the header and the footer.
		ListView published = tab(screen, 0, 12);
		assertEquals("话题12", title(published, 1));
		published.performItemClick(published, 1, 0);
		// Opening a topic passes its f_id as "aid".
		assertEquals(String.valueOf(last.get("f_id")), shadowOf(screen).getNextStartedActivity().getStringExtra("aid"));

		// The menu image reveals the delete control; here the confirm dialog's btn_cancel button
		// is the one that goes ahead with the deletion.
		row(published, 1).findViewById(R.id.tv_topic_menuImg).performClick();
		row(published, 1).findViewById(R.id.topic_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// After deletion 话题11 moves up to the first row, and the server row for 话题12 is gone.
		TestServer.idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && "话题11".equals(title(published, 1)));
		assertNull(server.data.find("topics", "f_title", "话题12"));

		screen.findViewById(R.id.xlistview_footer).performClick();
		// The footer loads the next page: the 11 remaining topics plus the header and the footer
		// make 13.
		TestServer.idleUntil(() -> published.getAdapter().getCount() == 13);
		screen.findViewById(R.id.xlistview_footer).performClick();
		// With every topic loaded, another footer click shows the last-page alert.
		assertEquals("已经达到最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void repliedEssenceAndDraftTabsListMineAndTheirRowsOpenAndDelete() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> other = topic(server, TestServer.loggedIn("楼主"), "宝宝发烧怎么办", 2);
		Map<String, Object> me = TestServer.loggedIn("回帖妈妈");
		// Marked as essence through f_digest, so it appears in tab 2.
		topic(server, me, "我的精华帖", 1).put("f_digest", 1);
		// A reply by the session user on the other user's topic, so the replied tab lists that
		// topic's title.
		server.data.insert("replies", Data.row("f_topic_id", other.get("f_id"), "f_user_id", me.get("f_id"), "f_uname", "回帖妈妈", "f_pid", 0, "f_content", "多喝水", "f_timefield", 3));
		Map<String, Object> draft = server.data.insert("drafts", Data.row("f_user_id", me.get("f_id"), "f_forum_id", 1, "f_title", "没写完的话题", "f_content", "草稿", "f_timefield", 4));
		Activity screen = Robolectric.buildActivity(UserMyTopic.class).setup().get();

		ListView replied = tab(screen, 1, 3);
		assertEquals("宝宝发烧怎么办", title(replied, 1));
		row(replied, 1).findViewById(R.id.topic_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		TestServer.idleUntil(() -> server.data.where("replies", "f_user_id", me.get("f_id")).isEmpty());

		assertEquals("我的精华帖", title(tab(screen, 2, 3), 1));

		ListView drafts = tab(screen, 3, 3);
		assertEquals("没写完的话题", title(drafts, 1));
		drafts.performItemClick(drafts, 1, 0);
		Intent editor = shadowOf(screen).getNextStartedActivity();
		// Opening a draft starts BBSPostingActivity with the draft's id and its forum id 1 as cid.
		assertEquals("BBSPostingActivity " + draft.get("f_id") + " 1", editor.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + editor.getStringExtra("draftid") + " " + editor.getStringExtra("cid"));
		row(drafts, 1).findViewById(R.id.topic_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		TestServer.idleUntil(() -> server.data.where("drafts", "f_user_id", me.get("f_id")).isEmpty());
	}

	@Test
	public void deletingTheLastReplyLeavesTheListWithoutItsRow() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> other = topic(server, TestServer.loggedIn("楼主"), "宝宝发烧怎么办", 2);
		Map<String, Object> me = TestServer.loggedIn("回帖妈妈");
		server.data.insert("replies", Data.row("f_topic_id", other.get("f_id"), "f_user_id", me.get("f_id"), "f_uname", "回帖妈妈", "f_pid", 0, "f_content", "多喝水", "f_timefield", 3));
		ListView replied = tab(Robolectric.buildActivity(UserMyTopic.class).setup().get(), 1, 3);
		row(replied, 1).findViewById(R.id.topic_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// Removing the only reply hides the list while the header and the footer stay, so the
		// count remains 2.
		TestServer.idleUntil(() -> replied.getVisibility() == View.INVISIBLE);
		assertEquals(2, replied.getCount());
	}

	static Map<String, Object> topic(ForumServer server, Map<String, Object> user, String title, int time) {
		// Forum 1, the user's id and login name, the title doubling as content, time as both
		// creation and last-reply time, and zero counters.
		return server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", user.get("f_id"), "f_uname", user.get("f_loginname"), "f_title", title,
				"f_content", title, "f_timefield", time, "f_lasttime", time, "f_replies", 0, "f_views", 0, "f_digest", 0, "f_top", 0));
	}

	/** The tab's list (0 published, 1 replied, 2 essence, 3 drafts) once it holds `count` rows with the header and footer. */
	static ListView tab(Activity screen, int page, int count) throws Exception {
		ListView list = TabPages.list(screen, page, R.id.lv_topic_dynmic);
		TestServer.idleUntil(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/** The row shown at the position (the header is 0). */
	static View row(ListView list, int position) {
		// Runs pending main-thread work so the list's children reflect the latest adapter data.
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView has children only for the rows on screen, so the adapter position is shifted
		// by the first visible one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String title(ListView list, int position) {
		// Any " f_digest" text is removed before the title is compared.
		return ((TextView) row(list, position).findViewById(R.id.tv_topic_published)).getText().toString().replace(" f_digest", "");
	}
}
