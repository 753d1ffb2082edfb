/*
 * Exercises the settings screen's menu row against the test forum server: sharing the app,
 * checking for updates, and the about, cache and rating buttons. Every test reaches these buttons
 * through menu(), which builds row 1 of the settings list. Share and update both fetch from the
 * server off the main thread. Those tests therefore poll with TestServer.idleUntil before reading
 * the started activity or the dialog.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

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
public class SettingActivityTest {

	@Test
	public void sharingTheAppHandsTheServersTextToAPlatformAndCopiesTheLink() throws Exception {
		TestServer.start();
		final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The share text comes from the server, so the share screen starts only once that request
		// has answered.
		menu(settings).findViewById(R.id.btn_share).performClick();
		TestServer.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShareIBActivity.class.getName(), intent.getComponent().getClassName());

		Activity share = Robolectric.buildActivity(ShareIBActivity.class, intent).setup().get();
		// The first share item targets SHARE_MEDIA.WEIXIN. ShareAction keeps the last shared web
		// item and platform, so the title, description and link are checked together in one
		// string.
		share.findViewById(R.id.share_itv1).performClick();
		UMWeb web = ShareAction.getLastShared();
		assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getLastPlatform());
		assertEquals("育儿论坛|妈妈们都在用的育儿论坛，快来看看吧！|http://mobile.site.example/app/", web.getTitle() + "|" + web.getDescription() + "|" + web.getUrl());
		assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

		// The sixth item copies the link. The test expects it as a URI in item 1 of the primary
		// clip, not item 0.
		share.findViewById(R.id.share_itv6).performClick();
		ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://mobile.site.example/app/", clipboard.getPrimaryClip().getItemAt(1).getUri().toString());
	}

	@Test
	public void aNewerVersionIsDownloadedFromTheServerAndTheSameOneIsTheNewest() throws Exception {
		ForumServer server = TestServer.start();
		final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		menu(settings).findViewById(R.id.btn_updata).performClick();
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本是否需要更新", shadowOf(dialog).getMessage().toString());

		// Accepting the dialog downloads the APK the server offers. The installer intent's file
		// must have the same content as the server's file, compared as strings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/files/bbsclient-2.apk").toPath())),
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		// Lowering the server's newest version to 1 makes the same check report the app as
		// current, which is shown only as a toast.
		server.data.table("app_versions").get(0).put("f_version", 1);
		menu(settings).findViewById(R.id.btn_updata).performClick();
		TestServer.idleUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuOpensAboutClearsTheCacheAndRatesTheApp() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View menu = menu(settings);
		menu.findViewById(R.id.btn_about).performClick();
		Activity about = Robolectric.buildActivity(SettingAboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.top_title)).getText().toString());

		menu.findViewById(R.id.btn_cache).performClick();
		assertEquals("清理缓存成功", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.btn_score).performClick();
		// Rating opens the store page for the app's own package through a market: URI.
		assertEquals("market://details?id=cn.taldabex.bbsclient", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	/**
	 * Builds row 1 of the settings adapter with no recycled view. Clicks on that row's buttons
	 * reach whatever listeners the adapter attached.
	 */
	private static View menu(SettingActivity settings) {
		ListView list = settings.findViewById(R.id.setting_listview);
		return list.getAdapter().getView(1, null, list);
	}
}
