/*
 * Robolectric tests of the user tab on the main screen, with the stub forum server started through
 * TestServer and the screen built by TabsTest.started. With nobody logged in, the tab shows its
 * login and registration block and each of its two buttons opens a screen. With a logged-in user
 * who has points and one unread system message, the tab shows the profile summary and each row
 * opens its own screen. TabsTest.opened reads which screen each click started.
 */
package cn.taldabex.bbsclient.index;

import static cn.taldabex.bbsclient.index.TabsTest.opened;
import static cn.taldabex.bbsclient.index.TabsTest.started;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

	/**
	 * Reads the text of the TextView with this id on the activity; a missing id gives a
	 * NullPointerException, and another view type gives a ClassCastException.
	 */
	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutTheUserTabOffersLoginAndRegistration() throws Exception {
		TestServer.start();
		MainActivity main = started();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rLayout_noLogin).getVisibility());
		main.findViewById(R.id.login).performClick();
		assertEquals("cn.taldabex.activity.user.UserLoginActivity", opened(main));
		main.findViewById(R.id.regis).performClick();
		assertEquals("cn.taldabex.activity.user.UserRegActivity", opened(main));
	}

	@Test
	public void loggedInTheUserTabShowsMyNamePointsMessagesAndSignInAndEachRowOpensItsScreen() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("乐乐妈");
		// Sixty points make the level LV.2 and the points figure 60 that the summary assertion
		// expects.
		server.data.addPoints(user, 60, "发帖");
		// One system message with f_isread 0 makes the unread count in the summary read 1.
		server.data.insert("sysmessages", Data.row("f_uid", user.get("f_id"), "f_type", "freply", "f_content", Data.row(), "f_timefield", Data.now(), "f_isread", 0));
		final MainActivity main = started();
		// The profile arrives asynchronously, so the test waits until the nickname is filled
		// before reading any field.
		TestServer.idleUntil(() -> text(main, R.id.nick_name).length() > 0);
		// Joining six fields with spaces lets one assertion check them in order: name, rank title,
		// level, points, unread count and sign-in status.
		assertEquals("乐乐妈 初来乍到 LV.2 60 1 今天还没有签到", text(main, R.id.nick_name) + " " + text(main, R.id.range_name) + " " + text(main, R.id.range_num) + " "
				+ text(main, R.id.ll_jifen_textdescrip) + " " + text(main, R.id.rl_sysmsg_new) + " " + text(main, R.id.ll_qiandao_textdescrip));
		// rows and screens are parallel arrays, so the i-th row must open the i-th screen and both
		// must keep the same length and order.
		int[] rows = { R.id.rl_user_center, R.id.ll_qiandao, R.id.ll_jifen, R.id.rl_jifen, R.id.rl_sysmsg, R.id.rl_dongtai, R.id.rl_invitation, R.id.rl_activities,
				R.id.rl_collect, R.id.rl_guanzhufensi, R.id.rl_msg };
		String[] screens = { "user.UserEditActivity", "user.UserSignInActivity", "user.UserIntegral", "user.UserIntegralBuy", "user.UserSystemMsgListActivity",
				"user.UserDynamicActivity", "user.UserMyTopic", "bbsclient.UserMyHD", "user.SettingActivitySCJ", "user.UserFocusAndFans", "user.UserMessageListsActivity" };
		View center = main.findViewById(R.id.xlistview);
		for (int i = 0; i < rows.length; i++) {
			center.findViewById(rows[i]).performClick();
			// The regex keeps only the last two dot-separated parts of the class name, so
			// cn.taldabex.activity.user.UserEditActivity becomes user.UserEditActivity.
			assertEquals(screens[i], opened(main).replaceAll(".*\\.(\\w+\\.\\w+)$", "$1"));
		}
	}
}
