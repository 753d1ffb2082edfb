package cn.taldabex.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.taldabex.TestServer;

import forum.ForumServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

	@Test
	public void aNewerVersionIsDownloadedFromTheServerAndTheSameOneIsTheNewest() throws Exception {
		ForumServer server = TestServer.start();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AppUpdater(activity).checkForUpdate();
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本是否需要更新", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/files/bbsclient-2.apk").toPath())),
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		server.data.table("app_versions").get(0).put("f_version", 1);
		new AppUpdater(activity).checkForUpdate();
		TestServer.idleUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}
}
