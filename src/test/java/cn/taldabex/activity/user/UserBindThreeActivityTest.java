/*
 * Drives the third-party binding screen against the forum test server and reads each platform's
 * switch state from the drawable resource its ImageView was created from. The first test seeds a
 * bound QQ openid, then binds SHARE_MEDIA.SINA through a stubbed UMShareAPI account and unbinds
 * QQ, checking the user row after each step. The second test shows that an account with an empty
 * password is first sent to UserChangePassword. Once a password is set through the dialog, that
 * account can unbind. Stubbed accounts are cleared after every test so none leaks into the next.
 */
package cn.taldabex.activity.user;

import static cn.taldabex.activity.user.UserLoginActivityTest.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import forum.ForumServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserBindThreeActivityTest {
	private ForumServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		UMShareAPI.clearAccounts();
	}

	@Test
	public void showsTheBoundPlatformsBindsOneAndUnbindsAnother() throws Exception {
		Map<String, Object> user = TestServer.loggedIn("乐乐妈");
		user.put("f_qq_openid", "qq-1");
		UserBindThreeActivity screen = Robolectric.buildActivity(UserBindThreeActivity.class).setup().get();
		// The switches only reflect the bindings once the user's details load, so the test waits
		// for the seeded QQ switch to open before reading the weibo one.
		TestServer.idleUntil(() -> switchOf(screen, R.id.img_QQ) == R.drawable.switch_open);
		assertEquals(R.drawable.switch_close, switchOf(screen, R.id.img_weibo));

		// Stubs the account the screen gets when it signs in for binding; its uid becomes the
		// stored f_sina_openid, as the assertion below checks.
		UMShareAPI.setAccount(SHARE_MEDIA.SINA, account("uid", "wb-1", "screen_name", "乐乐", "profile_image_url", ""));
		screen.AllTouch(screen.findViewById(R.id.img_weibo));
		TestServer.idleUntil(() -> switchOf(screen, R.id.img_weibo) == R.drawable.switch_open);
		assertEquals("wb-1", user.get("f_sina_openid"));

		// This user's password was left as created, so touching the open switch unbinds at once,
		// with no password step.
		screen.AllTouch(screen.findViewById(R.id.img_QQ));
		TestServer.idleUntil(() -> switchOf(screen, R.id.img_QQ) == R.drawable.switch_close);
		assertNull(user.get("f_qq_openid"));
	}

	@Test
	public void anAccountWithoutPasswordSetsOneBeforeItUnbinds() throws Exception {
		Map<String, Object> user = TestServer.loggedIn("微信妈妈");
		// An empty password is what makes the screen demand a password before any unbinding.
		user.put("f_password", "");
		user.put("f_wx_openid", "wx-1");
		user.put("f_qq_openid", "qq-1");
		UserBindThreeActivity screen = Robolectric.buildActivity(UserBindThreeActivity.class).setup().get();
		TestServer.idleUntil(() -> switchOf(screen, R.id.img_weixin) == R.drawable.switch_open);
		// Called directly, unbindAccount here only shows the toast and opens the password screen;
		// the weixin openid stays in place.
		screen.unbindAccount(2);
		TestServer.idleUntil(() -> "您的账号为第三方绑定账户，需要设置密码后解绑！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(UserChangePassword.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("wx-1", user.get("f_wx_openid"));

		// Touching the switch instead brings up a dialog asking for the new password twice;
		// confirming stores it and then unbinds.
		screen.AllTouch(screen.findViewById(R.id.img_weixin));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.newpwd)).setText("secret9");
		((EditText) dialog.findViewById(R.id.surepwd)).setText("secret9");
		dialog.findViewById(R.id.sure).performClick();
		TestServer.idleUntil(() -> user.get("f_wx_openid") == null);
		assertEquals("secret9", user.get("f_password"));

		// With a password now set, the QQ switch unbinds directly.
		screen.AllTouch(screen.findViewById(R.id.img_QQ));
		TestServer.idleUntil(() -> user.get("f_qq_openid") == null);
	}

	/**
	 * Returns the resource id the switch's current drawable was created from, switch_open or
	 * switch_close in these tests, so it follows the latest image the screen set.
	 */
	static int switchOf(UserBindThreeActivity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
