/*
 * Covers three settings features backed by the test forum server: the push switch, the feedback
 * form, and the share-info API. The push test stores a user id, reads the device's push flag
 * through the screen, writes it back, and reopens the screen to see the server's value. The
 * feedback test checks that an empty message is refused on the device with nothing stored, and
 * that a filled one becomes a suggests row. The share-info test calls ApiClient directly for a
 * topic, a track and id 0.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.UserDataStore;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	@Test
	public void pushSwitchShowsAndKeepsTheDeviceSettingOnTheServer() throws Exception {
		ForumServer server = TestServer.start();
		// The push screen identifies the device by the stored userId, which must match the
		// server's device code checked below.
		new UserDataStore(Robolectric.buildActivity(Activity.class).get()).putString("push-1", "userId");
		Activity push = openPush();
		CheckBox check = push.findViewById(R.id.push_check);
		assertTrue(check.isChecked());

		// Unchecking changes only the view. The server is written on confirm, and reopening the
		// screen shows the flag read back as false.
		check.setChecked(false);
		push.findViewById(R.id.button_confirm).performClick();
		TestServer.idleUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.data.find("devices", "code", "push-1").get("f_ispush"));
		assertFalse(((CheckBox) openPush().findViewById(R.id.push_check)).isChecked());
	}

	/**
	 * Waits until the loading overlay is gone, so the checkbox holds the loaded value before the
	 * caller reads it.
	 */
	private static Activity openPush() throws Exception {
		final Activity push = Robolectric.buildActivity(SettingPush.class).setup().get();
		TestServer.idleUntil(() -> push.findViewById(R.id.waitting_layout).getVisibility() == View.GONE);
		return push;
	}

	@Test
	public void feedbackIsStoredAndAnEmptyOneIsRefused() throws Exception {
		ForumServer server = TestServer.start();
		final Activity fk = Robolectric.buildActivity(SettingFK.class).setup().get();
		TextView mail = fk.findViewById(R.id.email_text);
		TextView text = fk.findViewById(R.id.fankui_text);
		mail.setText("mama@mail.example");
		// An email alone is not enough: with the feedback text empty, a dialog appears and no row
		// is written.
		fk.findViewById(R.id.js_button).performClick();
		assertEquals("反馈不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.data.table("suggests").isEmpty());

		text.setText("希望能加上夜间模式");
		fk.findViewById(R.id.js_button).performClick();
		TestServer.idleUntil(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> suggest = server.data.table("suggests").get(0);
		// The stored row carries the mail, the content and an f_from of 5. The text field is
		// cleared after success.
		assertEquals("mama@mail.example 希望能加上夜间模式 5", suggest.get("f_mail") + " " + suggest.get("f_content") + " " + suggest.get("f_from"));
		assertEquals("", text.getText().toString());
	}

	@Test
	public void shareInfoDescribesTheTopicOrTrackTheCallersName() throws Exception {
		ForumServer server = TestServer.start();
		Object topicId = server.data.insert("topics", Data.row("f_title", "宝宝发烧怎么办", "f_content", "物理降温")).get("f_id");
		Object trackId = server.data.insert("tracks", Data.row("f_title", "小兔子乖乖")).get("f_id");
		ApiClient api = new ApiClient(Robolectric.buildActivity(Activity.class).get());
		// The same endpoint is reached two ways: as a multipart form through submit, and as a
		// query string through fetchJson. A topic answer holds a title, content and a topic URL, a
		// track answer holds a title and a music URL, and id 0 gives error 1.
		MultipartEntity form = api.newParams();
		form.addPart("from", new StringBody("T"));
		form.addPart("id", new StringBody(String.valueOf(topicId)));
		JSONObject topic = api.submit("GetShareInfo&from", form).getJSONObject("info");
		assertEquals("宝宝发烧怎么办 物理降温 http://mobile.site.example/bbs/topic/" + topicId + ".shtml", topic.getString("title") + " " + topic.getString("content") + " " + topic.getString("url"));
		JSONObject track = api.fetchJson("GetShareInfo&from=Y&id=" + trackId).getJSONObject("info");
		assertEquals("小兔子乖乖 http://mobile.site.example/music/" + trackId + ".shtml", track.getString("title") + " " + track.getString("url"));
		assertEquals(1, api.fetchJson("GetShareInfo&from=Y&id=0").getInt("error"));
	}
}
