/*
 * Seeds users, topics and follows straight into the server's data and checks the following feed on
 * UserDynamicActivity. The rows show what the followed user did: following a third user and
 * posting a topic. Clicking a follow row opens the followed user's profile. Clicking a topic row
 * opens that topic by its id.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class UserDynamicActivityTest {

	@Test
	public void feedShowsWhatTheUsersIFollowDidAndOpensIt() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> friend = TestServer.loggedIn("小雨妈妈");
		Map<String, Object> third = TestServer.loggedIn("楼主");
		Map<String, Object> me = TestServer.loggedIn("豆豆爸爸");
		// The timefield values order the events: the follow at 200 is expected at row 1 above the
		// topic at 100 at row 2, so newer events come first.
		Map<String, Object> topic = server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", friend.get("f_id"), "f_title", "宝宝辅食分享", "f_timefield", 100));
		server.data.insert("follows", Data.row("f_uid", friend.get("f_id"), "f_friend_uid", third.get("f_id"), "f_timefield", 200));
		server.data.insert("follows", Data.row("f_uid", me.get("f_id"), "f_friend_uid", friend.get("f_id"), "f_timefield", 300));
		server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", me.get("f_id"), "f_title", "我自己的帖子", "f_timefield", 400));
		Activity screen = Robolectric.buildActivity(UserDynamicActivity.class).setup().get();
		// The list view may not exist right after setup, so the wait checks the view before its
		// adapter.
		TestServer.idleUntil(() -> screen.findViewById(R.id.lv_focus_dynmic) != null && ((ListView) screen.findViewById(R.id.lv_focus_dynmic)).getAdapter() != null);
		ListView list = (ListView) screen.findViewById(R.id.lv_focus_dynmic);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("小雨妈妈 关注了 楼主", row(list, 1));
		assertEquals("小雨妈妈 在论坛上发表了新帖!宝宝辅食分享", row(list, 2));

		// The follow row opens the profile of the user who was followed, not of the follower,
		// passing that id as the uid extra.
		list.performItemClick(list, 1, 0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserOtherPersonInfo.class.getName() + " " + third.get("f_id"), profile.getComponent().getClassName() + " " + profile.getStringExtra("uid"));
		// The topic row passes the topic's id as the aid extra.
		list.performItemClick(list, 2, 1);
		assertEquals(String.valueOf(topic.get("f_id")), shadowOf(screen).getNextStartedActivity().getStringExtra("aid"));
	}

	/**
	 * Builds a row through the adapter with no recycled view and joins name, action and the topic
	 * field. For a follow row the followed name fills the topic field; for a topic row the title
	 * does.
	 */
	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_user_name_content)).getText() + " " + ((TextView) row.findViewById(R.id.tv_user_content)).getText()
				+ ((TextView) row.findViewById(R.id.tv_user_content_topic)).getText();
	}
}
