/*
 * Covers the profile editing flow reached from the user tab of MainActivity, and the older
 * UserCenterActivity page. editScreen waits for the tab to show the nickname, clicks the
 * user-center row and builds UserEditActivity from the intent that click started, so the screen
 * gets the extras the app passes. The tests check several flows. Logout clears the stored session.
 * Each editor button starts its screen. An avatar upload refreshes the tab's image. The older page
 * reacts to a login broadcast.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.index.TabsTest;
import cn.taldabex.library.UserDataStore;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserEditActivityTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The profile screen as the user tab opens it, once the tab has loaded my details. */
	static Activity editScreen(final MainActivity main) throws Exception {
		// The nickname fills in only once the tab has the user's details from the server.
		TestServer.idleUntil(() -> text(main, R.id.nick_name).length() > 0);
		main.findViewById(R.id.xlistview).findViewById(R.id.rl_user_center).performClick();
		// getNextStartedActivity takes the intent the click recorded, which is then used to build
		// the edit screen.
		return Robolectric.buildActivity(UserEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void logoutClearsTheSessionAndTheUserTabAsksForALoginAgain() throws Exception {
		TestServer.start();
		TestServer.loggedIn("果果妈");
		MainActivity main = TabsTest.started();
		Activity edit = editScreen(main);
		edit.findViewById(R.id.button_logout).performClick();
		// Idling the main looper runs the work logout posts before the stored values and the tab
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		UserDataStore prefs = new UserDataStore(RuntimeEnvironment.getApplication());
		// The four stored session values are joined, so one comparison with the empty string
		// checks that all of them are cleared.
		assertEquals("", prefs.getString("uid") + prefs.getString("sid") + prefs.getString("code") + prefs.getString("btime"));
		assertTrue(edit.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rLayout_noLogin).getVisibility());
		assertEquals("cn.taldabex.activity.user.UserLoginActivity", TabsTest.opened(main));
	}

	@Test
	public void profileScreenOpensTheEditorsWithMyDetailsAndUploadsANewAvatar() throws Exception {
		TestServer.start();
		final Map<String, Object> user = TestServer.loggedIn("果果妈");
		MainActivity main = TabsTest.started();
		Activity edit = editScreen(main);
		// buttons and screens are parallel arrays: button i is expected to open screen i of the
		// same package.
		int[] buttons = { R.id.button_userinfo, R.id.button_bbinfo, R.id.button_link, R.id.button_password, R.id.button_thirdbind };
		String[] screens = { "UserChangeInfo", "UserChangeBBInfo", "UserChangeLink", "UserChangePassword", "UserBindThreeActivity" };
		for (int i = 0; i < buttons.length; i++) {
			edit.findViewById(buttons[i]).performClick();
			Intent opened = shadowOf(edit).getNextStartedActivity();
			assertEquals("cn.taldabex.activity.user." + screens[i], opened.getComponent().getClassName());
			// The userinfo extra is checked for the first editor only, as JSON holding the login
			// name.
			if (i == 0) {
				assertEquals("果果妈", new JSONObject(opened.getStringExtra("userinfo")).getString("f_loginname"));
			}
		}

		edit.findViewById(R.id.button_headface).performClick();
		// Item 1 of the avatar dialog starts an activity for a result. The first result returns a
		// picked image uri, which starts a second one. That second result returns a 150 by 150
		// bitmap in the data extra, which the screen uploads.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		final ImageView avatar = (ImageView) main.findViewById(R.id.xlistview).findViewById(R.id.user_imgicon);
		// The upload counts as done when the user row's avatar points at the local test server and
		// the tab's image has the 150-pixel width of the returned bitmap, so the tab was refreshed
		// too.
		TestServer.idleUntil(() -> String.valueOf(user.get("f_avatar")).startsWith("http://127.0.0.1") && avatar.getDrawable().getIntrinsicWidth() == 150);
	}

	@Test
	public void olderUserPageShowsTheSameAndOpensScreensFromItsOwnButtons() throws Exception {
		TestServer.start();
		// The page is built before anyone logs in, so it first offers the login button.
		final Activity page = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		page.findViewById(R.id.login).performClick();
		assertEquals("cn.taldabex.activity.user.UserLoginActivity", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		TestServer.loggedIn("贝贝妈");
		// After the user is logged in on the server side, this broadcast with msg loginOK makes
		// the page load that user's details.
		page.sendBroadcast(new Intent("cn.taldabex.bbsclient").putExtra("msg", "loginOK"));
		TestServer.idleUntil(() -> page.findViewById(R.id.nick_name) != null && text(page, R.id.nick_name).equals("贝贝妈"));
		page.findViewById(R.id.rl_activities).performClick();
		assertEquals("cn.taldabex.bbsclient.UserMyHD", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.rl_user_center).performClick();
		assertEquals("cn.taldabex.activity.user.UserEditActivity", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
