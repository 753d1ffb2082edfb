/*
 * Checks the system-notification list. A reply notice seeded for the logged-in user shows at
 * position 1 with a reply label. Opening it starts the reply page with the topic and review ids
 * from the notice's content, and the server then marks the notice read.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSysListActivityTest {

	@Test
	public void olderScreenListsTheNotificationsOpensTheReplyAndMarksItRead() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> me = TestServer.loggedIn("豆豆爸爸");
		Map<String, Object> message = server.data.insert("sysmessages", Data.row("f_uid", me.get("f_id"), "f_type", "freply", "f_content",
				Data.row("uname", "小雨妈妈", "title", "宝宝发烧怎么办", "topicid", 5, "reviewid", 9), "f_timefield", Data.now(), "f_isread", 0));
		Activity screen = Robolectric.buildActivity(UserSysListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.meun_listView);
		// Three rows come from the one notice, which the test expects at position 1.
		TestServer.idleUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("回复了您的帖子", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.info)).getText().toString());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent reply = shadowOf(screen).getNextStartedActivity();
		assertEquals("BBSWebInfoHFActivity 5 9", reply.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + reply.getStringExtra("aid") + " " + reply.getStringExtra("rid"));
		// Marking the notice read is a separate server call after the click, so the test waits on
		// the row's f_isread flag.
		TestServer.idleUntil(() -> Data.number(message.get("f_isread")) == 1);
	}
}
