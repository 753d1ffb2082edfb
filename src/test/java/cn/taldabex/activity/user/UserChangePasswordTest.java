/*
 * Checks the password change screen against the test server. A wrong old password brings up the
 * error dialog and leaves the old-password field shown. The right one stores the new password and
 * closes the screen. An account whose password is empty gets the old-password field hidden.
 */
package cn.taldabex.activity.user;

import static cn.taldabex.activity.user.UserRegActivityTest.dialogText;
import static cn.taldabex.activity.user.UserRegActivityTest.fill;
import static org.junit.Assert.assertEquals;

import android.view.View;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserChangePasswordTest {

	@Test
	public void changesThePasswordWithTheOldOneAndRefusesAWrongOldOne() throws Exception {
		TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("乐乐妈");
		UserChangePassword screen = Robolectric.buildActivity(UserChangePassword.class).setup().get();
		// fill takes pairs of field id and text; the new password is typed twice here and kept, so
		// the retry below only refills the old password.
		fill(screen, R.id.edit_password, "wrong11", R.id.edit_newpassword, "newpass1", R.id.edit_repassword, "newpass1");
		screen.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> dialogText().equals("原密码错误"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_password).getVisibility());

		fill(screen, R.id.edit_password, "secret1");
		screen.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(screen::isFinishing);
		// The new password is checked on the server's user row, not on the screen.
		assertEquals("newpass1", user.get("f_password"));
	}

	@Test
	public void anAccountWithoutPasswordIsNotAskedTheOldOne() throws Exception {
		TestServer.start();
		TestServer.loggedIn("微信妈妈").put("f_password", "");
		UserChangePassword screen = Robolectric.buildActivity(UserChangePassword.class).setup().get();
		// The field is hidden only after the user's details arrive, hence the wait instead of a
		// direct check.
		TestServer.idleUntil(() -> screen.findViewById(R.id.edit_password).getVisibility() == View.GONE);
	}
}
