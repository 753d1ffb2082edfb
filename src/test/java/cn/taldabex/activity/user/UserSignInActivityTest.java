/*
 * Tests the once-a-day sign-in. The first sign-in stores its text, adds 5 points and moves the
 * shown day count from 0 to 1. A second attempt the same day, made through the older sign-in
 * screen, is refused, and no new row is written and no points are added.
 */
package cn.taldabex.activity.user;

import static cn.taldabex.activity.user.UserRegActivityTest.fill;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.BBSSignActivity;
import cn.taldabex.bbsclient.R;

import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserSignInActivityTest {

	@Test
	public void signsInOnceADayForPointsAndShowsTheDaysInARow() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("乐乐妈");
		UserSignInActivity screen = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
		// The count arrives from the server, so the screen is used only once it shows 0.
		TestServer.idleUntil(() -> "0".equals(((TextView) screen.findViewById(R.id.sign_count)).getText().toString()));
		fill(screen, R.id.sign_edit, "今天天气真好");
		screen.findViewById(R.id.top_post).performClick();
		// The screen finishes as soon as the sign-in is accepted; the toast is checked after that.
		TestServer.idleUntil(screen::isFinishing);
		assertEquals("签到成功，积分+5", ShadowToast.getTextOfLatestToast());
		assertEquals("今天天气真好", server.data.find("signs", "f_uid", user.get("f_id")).get("f_text"));
		assertEquals(5, user.get("f_fortune"));

		UserSignInActivity again = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
		TestServer.idleUntil(() -> "1".equals(((TextView) again.findViewById(R.id.sign_count)).getText().toString()));
		// The older screen uses its own field and button ids, but the server still refuses it once
		// today's sign-in exists.
		BBSSignActivity old = Robolectric.buildActivity(BBSSignActivity.class).setup().get();
		fill(old, R.id.sgin, "再签一次");
		old.findViewById(R.id.button_ok).performClick();
		TestServer.idleUntil(() -> "您今天已经签到过了!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.data.table("signs").size());
		// Points stay at 5, so the refused attempt added nothing.
		assertEquals(5, user.get("f_fortune"));
	}
}
