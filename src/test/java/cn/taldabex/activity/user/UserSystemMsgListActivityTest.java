/*
 * Tests the system message list with two unread messages: a reply notice and a follow notice.
 * Clicking the follow notice opens the follower's profile and marks only that message read. The
 * menu dialog then marks every message read, and finally clears them all, after which the empty
 * view is shown.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSystemMsgListActivityTest {

	@Test
	public void messagesOfTheDayOpenTheirTargetAndAreMarkedReadThenCleared() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> fan = TestServer.loggedIn("小雨妈妈");
		Map<String, Object> me = TestServer.loggedIn("豆豆爸爸");
		// f_content is a nested row whose fields differ by f_type. Reply notices carry topic and
		// reply ids, while follow notices carry the follower's uid.
		server.data.insert("sysmessages", Data.row("f_uid", me.get("f_id"), "f_type", "freply", "f_content",
				Data.row("uname", "小雨妈妈", "title", "宝宝发烧怎么办", "topicid", 5, "reviewid", 9), "f_timefield", Data.now(), "f_isread", 0));
		server.data.insert("sysmessages", Data.row("f_uid", me.get("f_id"), "f_type", "friend", "f_content",
				Data.row("uname", "小雨妈妈", "uid", fan.get("f_id"), "title", "", "femo", ""), "f_timefield", Data.now(), "f_isread", 0));
		Activity screen = Robolectric.buildActivity(UserSystemMsgListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// The list loads asynchronously, so rows are read only after the adapter reaches its
		// expected count.
		TestServer.idleUntil(() -> list.getAdapter().getCount() == 5);
		// Draining the main looper lays out the rows, so getChildAt returns views.
		shadowOf(Looper.getMainLooper()).idle();
		View friend = list.getChildAt(2);
		assertEquals("小雨妈妈关注了您", text(friend, R.id.sendername) + text(friend, R.id.msg_title));

		// The item is clicked at position 2 with id 1, and the click is matched to the follow
		// notice.
		list.performItemClick(friend, 2, 1);
		TestServer.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserOtherPersonInfo.class.getName() + " " + fan.get("f_id"), profile.getComponent().getClassName() + " " + profile.getStringExtra("uid"));
		// Only the clicked follow notice is now read; the reply notice is still 0.
		assertEquals("1 0", server.data.find("sysmessages", "f_type", "friend").get("f_isread") + " " + server.data.find("sysmessages", "f_type", "freply").get("f_isread"));

		screen.findViewById(R.id.set_msg_read).performClick();
		// btn_save in the menu dialog marks all messages read.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		TestServer.idleUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data.find("sysmessages", "f_type", "freply").get("f_isread"));

		screen.findViewById(R.id.set_msg_read).performClick();
		// The same dialog's btn_cancel deletes all of this user's messages.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		TestServer.idleUntil(() -> "清空成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.data.where("sysmessages", "f_uid", me.get("f_id")).isEmpty());
		// An empty list shows the empty-content image.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_empty_content).getVisibility());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
