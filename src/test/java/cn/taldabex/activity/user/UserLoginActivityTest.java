/*
 * Tests sign-in on UserLoginActivity with a password and through platform accounts stubbed in
 * UMShareAPI, reading the outcome from the UserDataStore session values. A known openid logs
 * straight in, and an unknown one whose nickname is free registers a new user. If the nickname is
 * taken, the login screen finishes and opens UserBindDialogActivity. From there the user either
 * binds an existing account by its password or registers under a name they choose. openChooser
 * runs the login half of that path, and account builds the key-value map a stubbed platform
 * returns.
 */
package cn.taldabex.activity.user;

import static cn.taldabex.activity.user.UserRegActivityTest.dialogText;
import static cn.taldabex.activity.user.UserRegActivityTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.UserBindActivity;
import cn.taldabex.library.UserDataStore;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import forum.ForumServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
	private ForumServer server;
	/**
	 * An empty uid here means no session is stored.
	 */
	private UserDataStore store;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		store = new UserDataStore(org.robolectric.RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		UMShareAPI.clearAccounts();
	}

	@Test
	public void logsInWithNameAndPasswordAndAWrongPasswordStoresNothing() throws Exception {
		// newUser creates the account without a stored session, as the empty uid after the failed
		// login shows.
		Map<String, Object> user = server.data.newUser("乐乐妈", "secret1");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		fill(login, R.id.edit_username, "乐乐妈", R.id.edit_password, "secret2");
		login.findViewById(R.id.btn_login).performClick();
		TestServer.idleUntil(() -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("", store.getString("uid"));

		fill(login, R.id.edit_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		TestServer.idleUntil(login::isFinishing);
		assertEquals(String.valueOf(user.get("f_id")), store.getString("uid"));
		// The stored code is the one the server put in the user's session map.
		assertEquals(String.valueOf(((Map<?, ?>) user.get("session")).get("code")), store.getString("code"));
		assertEquals("乐乐妈", store.getString("uname"));
	}

	@Test
	public void aBoundOpenIdLogsInAndAFreeNicknameRegisters() throws Exception {
		Map<String, Object> user = server.data.newUser("乐乐妈", "secret1");
		user.put("f_qq_openid", "qq-1");
		// The openid matches the one already on the user, so the login needs no chooser.
		UMShareAPI.setAccount(SHARE_MEDIA.QQ, account("unionid", "qu-1", "openid", "qq-1", "name", "乐乐"));
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_qq).performClick();
		TestServer.idleUntil(login::isFinishing);
		assertEquals(String.valueOf(user.get("f_id")), store.getString("uid"));

		UMShareAPI.setAccount(SHARE_MEDIA.SINA, account("uid", "wb-1", "screen_name", "微博妈妈", "profile_image_url", "http://img/1.png"));
		// No button is clicked: with the SA extra the screen starts the sign-in on setup. The free
		// nickname then registers a new user taking the platform's name and avatar.
		UserLoginActivity sina = Robolectric.buildActivity(UserLoginActivity.class, new Intent().putExtra("SA", "xx")).setup().get();
		TestServer.idleUntil(sina::isFinishing);
		Map<String, Object> created = server.data.find("users", "f_sina_openid", "wb-1");
		assertEquals("微博妈妈", created.get("f_loginname"));
		assertEquals("http://img/1.png", created.get("f_avatar"));
		assertEquals(String.valueOf(created.get("f_id")), store.getString("uid"));
	}

	@Test
	public void anUnboundOpenIdWithATakenNicknameBindsAnExistingAccount() throws Exception {
		Map<String, Object> user = server.data.newUser("乐乐妈", "secret1");
		// The platform name equals an existing login name, which leads to the chooser rather than
		// a registration.
		UMShareAPI.setAccount(SHARE_MEDIA.QQ, account("unionid", "qu-1", "openid", "qq-1", "name", "乐乐妈"));
		Intent chooser = openChooser(SHARE_MEDIA.QQ);
		// The platform's unionid is handed to the chooser as qqunionid.
		assertEquals("qu-1", chooser.getStringExtra("qqunionid"));
		UserBindDialogActivity dialog = Robolectric.buildActivity(UserBindDialogActivity.class, chooser).setup().get();
		// AllTouch is called directly with the view in place of a click.
		dialog.AllTouch(dialog.findViewById(R.id.tv_bindnow));
		UserBindActivity bind = Robolectric.buildActivity(UserBindActivity.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
		// The existing account's password attaches the QQ openid to it and logs in as that user.
		fill(bind, R.id.login_username, "乐乐妈", R.id.login_password, "secret1");
		bind.findViewById(R.id.user_login_login).performClick();
		TestServer.idleUntil(bind::isFinishing);
		assertEquals("qq-1", user.get("f_qq_openid"));
		assertEquals(String.valueOf(user.get("f_id")), store.getString("uid"));
		assertEquals("乐乐妈", store.getString("uname"));
	}

	@Test
	public void anUnboundOpenIdRegistersUnderAChosenNameThatIsFree() throws Exception {
		server.data.newUser("乐乐妈", "secret1");
		server.data.newUser("乐乐爸", "secret1");
		UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, account("unionid", "wx-1", "name", "乐乐妈"));
		UserBindDialogActivity dialog = Robolectric.buildActivity(UserBindDialogActivity.class, openChooser(SHARE_MEDIA.WEIXIN)).setup().get();
		dialog.AllTouch(dialog.findViewById(R.id.tv_regisnow));
		// The dialog finishes once it has started the name screen.
		TestServer.idleUntil(dialog::isFinishing);
		UserRegNameActivity name = Robolectric.buildActivity(UserRegNameActivity.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
		fill(name, R.id.edit_username, "乐乐爸");
		name.findViewById(R.id.btn_send).performClick();
		// A taken name only shows the dialog; the screen stays open for another try.
		TestServer.idleUntil(() -> dialogText().equals("您的账户昵称已经被占用，请填写新的昵称"));

		fill(name, R.id.edit_username, "乐乐姐");
		name.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(name::isFinishing);
		Map<String, Object> created = server.data.find("users", "f_wx_openid", "wx-1");
		assertEquals("乐乐姐", created.get("f_loginname"));
		assertEquals(String.valueOf(created.get("f_id")), store.getString("uid"));
		assertEquals("乐乐姐", store.getString("uname"));
	}

	/** Signs in with the platform on the login screen and returns the bind chooser it opens. */
	private Intent openChooser(SHARE_MEDIA platform) throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(platform == SHARE_MEDIA.QQ ? R.id.btn_login_qq : R.id.btn_login_weixin).performClick();
		TestServer.idleUntil(login::isFinishing);
		// The login screen finishes with nothing stored, since the chooser still has to decide.
		assertEquals("", store.getString("uid"));
		Intent chooser = shadowOf(login).getNextStartedActivity();
		assertEquals(UserBindDialogActivity.class.getName(), chooser.getComponent().getClassName());
		assertFalse(chooser.getStringExtra("openid").isEmpty());
		return chooser;
	}

	/**
	 * Pairs alternating keys and values: account("uid", "a", "name", "b") gives uid=a and name=b.
	 * A repeated key keeps the later value, and an odd count throws on the last key.
	 */
	static Map<String, String> account(String... keysAndValues) {
		Map<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}
}
