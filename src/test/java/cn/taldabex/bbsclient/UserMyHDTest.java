/*
 * Checks the screen that lists the activities the logged-in user signed up for. The test seeds a
 * topic, the activity attached to it, the user's own signup and another user's signup. It then
 * expects three rows with the activity title at position 1. Clicking that row opens the topic page
 * by its id, and clicking the footer reports the last page.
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserMyHDTest {

	@Test
	public void listsTheEventsISignedUpForOpensOneAndEndsAtTheLastPage() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> me = TestServer.loggedIn("活动达人");
		Map<String, Object> event = server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", 99, "f_title", "绘本阅读会报名啦", "f_timefield", Data.now()));
		server.data.insert("activities", Data.row("f_topic_id", event.get("f_id"), "f_title", "亲子绘本阅读会", "f_endtime", 1717200000));
		server.data.insert("signups", Data.row("f_aid", event.get("f_id"), "f_uid", me.get("f_id"), "f_name", "张三", "f_passed", 1, "f_timefield", Data.now()));
		// This signup belongs to another user and another activity, so it must not add a row.
		server.data.insert("signups", Data.row("f_aid", 7, "f_uid", 99, "f_name", "李四", "f_passed", 0, "f_timefield", Data.now()));
		Activity screen = Robolectric.buildActivity(UserMyHD.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.meun_listView);
		// Three rows come from the single matching signup, so the other user's signup is left out.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("亲子绘本阅读会", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.menu_tz_title)).getText());

		list.performItemClick(list, 1, 0);
		Intent topic = shadowOf(screen).getNextStartedActivity();
		assertEquals("cn.taldabex.activity.bbs.BBSWebInfoActivity " + event.get("f_id"), topic.getComponent().getClassName() + " " + topic.getStringExtra("aid"));

		screen.findViewById(R.id.xlistview_footer).performClick();
		assertEquals("已经达到最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
