/*
 * Checks that another user's post-and-reply screen still lists that user's topic after the
 * activity is recreated. It does this for each of the two titles passed in the "title" extra. A
 * topic is inserted under one user, and then a second user logs in, so the screen shows someone
 * else's data.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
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
public class UserPostandReviewTest {

	@Test
	public void anotherUsersTopicsShowAgainAfterTheScreenIsRecreated() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> other = TestServer.loggedIn("小雨妈妈");
		// The row goes straight into the test server's topics table under the first user's f_id,
		// which the screen later gets as the "userid" extra.
		server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", other.get("f_id"), "f_title", "宝宝辅食分享", "f_timefield", Data.now()));
		TestServer.loggedIn("豆豆爸爸");
		for (String title : new String[] { "发表的帖子", "回复的帖子" }) {
			// recreate() rebuilds the activity as a configuration change would, so the checks
			// below run against the new instance, not the first one.
			Activity screen = Robolectric.buildActivity(UserPostandReview.class, new Intent().putExtra("title", title).putExtra("userid", String.valueOf(other.get("f_id")))).setup().recreate().get();
			ListView list = (ListView) screen.findViewById(R.id.lv_topic_dynmic);
			TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
			// The inserted title is expected at adapter position 1 of the three entries waited for
			// above.
			assertEquals("宝宝辅食分享", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_topic_published)).getText().toString());
		}
	}
}
