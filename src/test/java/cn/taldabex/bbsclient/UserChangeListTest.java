/*
 * Walks through the avatar change on the user settings screen. It chooses item 1 in the picker
 * dialog, returns a picked image, then returns a cropped 150×150 bitmap, and waits for the upload
 * toast. The logged-in user row returned by TestServer.loggedIn must then hold a .jpg avatar URL.
 * The bytes served at that URL must equal the headface.jpg the screen saved locally.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.taldabex.TestServer;
import cn.taldabex.library.UserDataStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserChangeListTest {

	@Test
	public void pictureFromTheAlbumBecomesTheAvatarTheServerServesBack() throws Exception {
		TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("头像妈妈");
		// An empty stored avatar gives the screen user info to start from.
		new UserDataStore(RuntimeEnvironment.getApplication()).putJsonObject(new JSONObject("{\"f_avatar\":\"\"}"), "userinfo");
		Activity activity = Robolectric.buildActivity(UserChangeList.class).setup().get();
		activity.findViewById(R.id.user_chage_headface).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker result carries only a content URI. The screen answers it by starting a crop
		// activity, whose result delivers the bitmap in the data extra.
		shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album/1")));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		TestServer.idleUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		// The server updates this same row map, so the new avatar URL can be read from it
		// directly.
		String avatar = (String) user.get("f_avatar");
		assertTrue(avatar, avatar.endsWith(".jpg"));
		try (InputStream served = new URL(avatar).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "headface.jpg").toPath()), served.readAllBytes());
		}
	}
}
