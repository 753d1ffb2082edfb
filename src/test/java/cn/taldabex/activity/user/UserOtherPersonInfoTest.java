/*
 * Opens another account's profile by its uid and reads its name, rank and fan count. It then
 * follows that account, gets refused with a dialog on a second follow, and opens the list of that
 * account's topics. Each step waits on the in-process server, because the profile and the topic
 * list load asynchronously.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmDialog;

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
public class UserOtherPersonInfoTest {

	@Test
	public void anotherUserIsFollowedOnceAndTheirTopicsOpen() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> other = TestServer.loggedIn("小雨妈妈");
		// Only forum, owner, title and time are set, which is enough for the topic to appear in
		// the owner's topic list.
		server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", other.get("f_id"), "f_title", "宝宝辅食分享", "f_timefield", Data.now()));
		Map<String, Object> me = TestServer.loggedIn("豆豆爸爸");
		// The uid is passed as a string extra, even though the stored id is not converted
		// elsewhere.
		Activity profile = Robolectric.buildActivity(UserOtherPersonInfo.class, new Intent().putExtra("uid", String.valueOf(other.get("f_id")))).setup().get();
		TextView name = (TextView) profile.findViewById(R.id.other_user_username);
		// The profile is filled in only after its request returns, so an empty name means it is
		// still loading.
		TestServer.idleUntil(() -> name.getText().length() > 0);
		assertEquals("小雨妈妈 新手上路 0", name.getText() + " " + ((TextView) profile.findViewById(R.id.other_user_rank_num)).getText() + " " + ((TextView) profile.findViewById(R.id.other_fans_num)).getText());

		profile.findViewById(R.id.other_user_add_guanzhu).performClick();
		TestServer.idleUntil(() -> "关注成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Data.same compares the follow row's follower id with the current account's id.
		assertTrue(Data.same(me.get("f_id"), server.data.find("follows", "f_friend_uid", other.get("f_id")).get("f_uid")));
		// A repeated follow is refused with a ConfirmDialog, not a toast.
		profile.findViewById(R.id.other_user_add_guanzhu).performClick();
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		assertEquals("您已经关注过了", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg)).getText().toString());

		profile.findViewById(R.id.other_user_publish_topic).performClick();
		Activity topics = Robolectric.buildActivity(UserPostandReview.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		ListView list = (ListView) topics.findViewById(R.id.lv_topic_dynmic);
		// The adapter can be null before the first load finishes. Three entries means the single
		// inserted topic sits between the header and footer, which is why it is read at position
		// 1.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("宝宝辅食分享", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_topic_published)).getText().toString());
	}
}
