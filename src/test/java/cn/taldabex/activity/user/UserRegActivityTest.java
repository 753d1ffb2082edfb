/*
 * Tests registration, where a phone number and an SMS code come first and then a name and
 * password, along with the refusals on that path and the password reset that reuses the phone
 * step. The helper confirmPhone reads the code the in-process server wrote to its sms table and
 * types it in. fill sets several edit fields at once, and dialogText reads the message of the
 * dialog currently showing, so waits can poll it safely. Each test starts a fresh server in setUp.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.UserDataStore;

import forum.ForumServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserRegActivityTest {
	/**
	 * A new server is assigned before each test, so users, SMS codes and sessions never carry over
	 * between tests.
	 */
	private ForumServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@Test
	public void registersByPhoneThenNameAndPasswordAndReadsTheTerms() throws Exception {
		UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		Intent next = confirmPhone(server, reg, "13800000001");
		assertEquals(UserRegAcitivityTwo.class.getName(), next.getComponent().getClassName());

		UserRegAcitivityTwo two = Robolectric.buildActivity(UserRegAcitivityTwo.class, next).setup().get();
		two.findViewById(R.id.taldabex_xieyi).performClick();
		UserAgreement terms = Robolectric.buildActivity(UserAgreement.class, shadowOf(two).getNextStartedActivity()).setup().get();
		// The terms page fills its WebView through loadDataWithBaseURL, which Robolectric records,
		// so the test waits until a recorded load exists.
		TestServer.idleUntil(() -> shadowOf((android.webkit.WebView) terms.findViewById(R.id.agreement_webView)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((android.webkit.WebView) terms.findViewById(R.id.agreement_webView)).getLastLoadDataWithBaseURL().data.contains("服务条款"));

		fill(two, R.id.edit_username, "小雨妈妈", R.id.edit_password, "secret1", R.id.edit_repassword, "secret1");
		two.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(two::isFinishing);
		Map<String, Object> user = server.data.find("users", "f_loginname", "小雨妈妈");
		assertEquals("13800000001", user.get("f_phone"));
		// The server keeps the password exactly as typed on step two.
		assertEquals("secret1", user.get("f_password"));
		UserDataStore store = new UserDataStore(two);
		// Registration also signs the client in, storing the new user's id, session id and name.
		assertEquals(String.valueOf(user.get("f_id")), store.getString("uid"));
		assertEquals(String.valueOf(((Map<?, ?>) user.get("session")).get("sid")), store.getString("sid"));
		assertEquals("小雨妈妈", store.getString("uname"));
	}

	@Test
	public void aTakenPhoneOrNameAWrongCodeAndUnequalPasswordsAreRefused() throws Exception {
		// This user already owns the phone, so asking for a code for it must fail before any SMS
		// row is written.
		server.data.newUser("小雨妈妈", "secret1").put("f_phone", "13800000002");
		UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		fill(reg, R.id.edit_phone, "13800000002");
		reg.findViewById(R.id.btn_code).performClick();
		TestServer.idleUntil(() -> dialogText().equals("抱歉！该用户已存在。"));
		assertNull(server.data.find("sms", "f_phone", "13800000002"));

		fill(reg, R.id.edit_phone, "13800000003");
		reg.findViewById(R.id.btn_code).performClick();
		TestServer.idleUntil(() -> server.data.find("sms", "f_phone", "13800000003") != null);
		// A wrong code is refused at the next step and keeps the screen open.
		fill(reg, R.id.edit_code, "x");
		reg.findViewById(R.id.btn_next).performClick();
		TestServer.idleUntil(() -> dialogText().equals("验证码错误"));

		// Step two is built without an intent, so the checks below need no verified phone.
		UserRegAcitivityTwo two = Robolectric.buildActivity(UserRegAcitivityTwo.class).setup().get();
		fill(two, R.id.edit_username, "小雨妈妈", R.id.edit_password, "secret1", R.id.edit_repassword, "secret2");
		two.findViewById(R.id.btn_send).performClick();
		// Unequal passwords are refused on the spot, without waiting on the server.
		assertEquals("两次输入密码不同", dialogText());
		fill(two, R.id.edit_repassword, "secret1");
		two.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> dialogText().equals("该用户名已被注册"));
		// Both refused attempts leave only the user created at the start of the test.
		assertEquals(1, server.data.table("users").size());
	}

	@Test
	public void resetsThePasswordOfAPhoneThatJustPassedItsCode() throws Exception {
		Map<String, Object> user = server.data.newUser("豆豆妈", "oldpass1");
		user.put("f_phone", "13900000003");
		// The screen is given the phone but has no passed code, so the server refuses the reset.
		UserChangePassword unverified = Robolectric.buildActivity(UserChangePassword.class,
				new Intent().putExtra("phone", "13900000003")).setup().get();
		fill(unverified, R.id.edit_newpassword, "newpass1", R.id.edit_repassword, "newpass1");
		unverified.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> dialogText().equals("请先验证手机号码"));

		// The isGetPassword extra makes the phone step lead to the password screen instead of step
		// two.
		UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class, new Intent().putExtra("isGetPassword", "isGetPassword")).setup().get();
		Intent next = confirmPhone(server, reg, "13900000003");
		UserChangePassword reset = Robolectric.buildActivity(UserChangePassword.class, next).setup().get();
		// On the reset path, the old-password field is hidden.
		assertEquals(View.GONE, reset.findViewById(R.id.edit_password).getVisibility());
		fill(reset, R.id.edit_newpassword, "newpass1", R.id.edit_repassword, "newpass1");
		reset.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(reset::isFinishing);
		assertEquals("newpass1", user.get("f_password"));
		// After a successful reset, the login screen is opened.
		assertEquals(UserLoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	/** Asks a code for the phone, types the one the server sent and returns the screen the step opens. */
	static Intent confirmPhone(ForumServer server, UserRegActivity reg, String phone) throws Exception {
		fill(reg, R.id.edit_phone, phone);
		reg.findViewById(R.id.btn_code).performClick();
		TestServer.idleUntil(() -> server.data.find("sms", "f_phone", phone) != null);
		// The code is copied from the server's sms row, just as a user would type it from the
		// message.
		fill(reg, R.id.edit_code, String.valueOf(server.data.find("sms", "f_phone", phone).get("f_code")));
		reg.findViewById(R.id.btn_next).performClick();
		TestServer.idleUntil(reg::isFinishing);
		return shadowOf(reg).getNextStartedActivity();
	}

	static void fill(Activity activity, Object... idsAndTexts) {
		// Arguments come in id and text pairs. For example, (id1, "a", id2, "b") sets two fields.
		// An odd count throws ArrayIndexOutOfBoundsException on the last id, and a swapped pair
		// throws ClassCastException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty string when there is no dialog, the dialog is hidden, or it has no
		// message view, so polling lambdas can compare the result without null checks.
		View msg = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text_c_msg);
		return msg == null ? "" : ((TextView) msg).getText().toString();
	}
}
