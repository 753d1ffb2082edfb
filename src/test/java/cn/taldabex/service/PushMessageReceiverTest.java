/*
 * Tests the push receiver by broadcasting Frontia push intents into the Robolectric application. A
 * bind keeps the push ids and, with a stored province, makes the device known to the stub server.
 * A clicked notification opens the screen named by its custom JSON content, or the app itself when
 * there is no content. An app push starts DownAppService, which downloads the package and opens
 * the installer. The last test also checks that a boot broadcast has a receiver but starts no
 * activity.
 */
package cn.taldabex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.activity.checkgoto.KnowledgeActivityInfo;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.UserDataStore;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import forum.ForumServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

	/**
	 * Builds a notification-click intent with a fixed title and the given custom content, which
	 * may be null.
	 */
	static Intent clicked(String customContent) {
		return new Intent(FrontiaPushMessageReceiver.ACTION_NOTIFICATION_CLICK).putExtra("notification_title", "育儿知识").putExtra("custom_content", customContent);
	}

	@Test
	public void bindKeepsThePushIdsAndTheDeviceIsToldToTheServerWithThem() throws Exception {
		final ForumServer server = TestServer.start();
		final Application app = RuntimeEnvironment.getApplication();
		// Province 2 is stored first, so the device row on the server carries it.
		new UserDataStore(app).putInt(2, "province");
		Robolectric.buildActivity(MainActivity.class).setup();
		app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).putExtra("method", "method_bind").putExtra("user_id", "u-77").putExtra("channel_id", "c-88"));
		// Waits for both the device row for channel c-88 and a non-empty picUrl in the store.
		TestServer.idleUntil(() -> server.data.find("devices", "channel_id", "c-88") != null && new UserDataStore(app).getString("picUrl").length() > 0);
		Map<String, Object> device = server.data.find("devices", "channel_id", "c-88");
		// The push user id becomes the device code, so the row reads u-77 with province 2.
		assertEquals("u-77 2", device.get("code") + " " + device.get("province"));
	}

	@Test
	public void aClickedNotificationOpensTheScreenItNames() throws Exception {
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// pushes and screens are parallel arrays: each push's type picks the screen, tid for topic
		// and review or id for article becomes the aid extra, and sys and inbox carry no aid.
		String[] pushes = { "{type:'topic',tid:5}", "{type:'review',tid:5,rid:7}", "{type:'sys'}", "{type:'inbox',id:3}", "{type:'article',id:2}" };
		String[] screens = { "bbs.BBSWebInfoActivity 5", "bbs.BBSWebInfoHFActivity 5", "user.UserSystemMsgListActivity null", "user.UserLoginActivity null",
				"checkgoto.KnowledgeActivityInfo 2" };
		Intent opened = null;
		for (int i = 0; i < pushes.length; i++) {
			app.sendBroadcast(clicked(pushes[i]));
			shadowOf(Looper.getMainLooper()).idle();
			opened = shadowOf(app).getNextStartedActivity();
			// Clearing after each read keeps the next pass of the loop from reading a stale
			// intent.
			shadowOf(app).clearNextStartedActivities();
			assertEquals("cn.taldabex.activity." + screens[i], opened.getComponent().getClassName() + " " + opened.getStringExtra("aid"));
		}
		// The inbox push opened the login screen and left this toast as the latest one.
		assertEquals("请登录后再查看站内信", ShadowToast.getTextOfLatestToast());
		// The last intent opened, from the article push with aid 2, is reused to build that
		// article screen.
		final Activity article = Robolectric.buildActivity(KnowledgeActivityInfo.class, opened).setup().get();
		TestServer.idleUntil(() -> ((TextView) article.findViewById(R.id.knowledge_title)).getText().length() > 0);
		assertEquals("宝宝辅食添加的顺序", ((TextView) article.findViewById(R.id.knowledge_title)).getText().toString());
	}

	@Test
	public void aNotificationWithoutContentOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clears the static main instance before the content-less click, which must then start
		// MainActivity.
		MainActivity.mainInstance = null;
		app.sendBroadcast(clicked(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAppPushDownloadsTheAppAndOpensItsInstallerAndTheBootReceiverStartsNothing() throws Exception {
		TestServer.start();
		final Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(clicked("{type:'appdown',id:1}"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownAppService.class.getName(), start.getComponent().getClassName());
		// Activities recorded so far are cleared, so the installer intent is the first one found.
		shadowOf(app).clearNextStartedActivities();
		// The service is built from the recorded start intent and given one start command by hand,
		// because Robolectric does not run started services by itself.
		Robolectric.buildService(DownAppService.class, start).create().startCommand(0, 1);
		TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must have the same length as the server's bbsclient-2.apk.
		assertEquals(new File("stubs/server/files/bbsclient-2.apk").length(), new File(install.getData().getPath()).length());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// A boot receiver is registered, yet handling the broadcast starts no activity.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
