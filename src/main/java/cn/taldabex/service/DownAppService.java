/*
 * Downloads an app package named by an id and opens the system installer for it. A download starts
 * from the start intent in onStartCommand or from a later broadcast caught by the receiver
 * registered in onCreate. Both go through the same receiver, so an intent is acted on only when
 * its msg extra is "DOWNLOAD". DownloadTask asks the server for the package URL and saves the file
 * in the app's files directory off the main thread. Then, on the main thread, it either shows a
 * failure toast or launches installation.
 */
package cn.taldabex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 推送的应用下载：启动时或收到广播 cn.taldabex.service（msg=DOWNLOAD，id）后下载该应用并打开安装
 */
public class DownAppService extends Service {

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("DOWNLOAD".equals(intent.getStringExtra("msg"))) {
				// Each matching intent starts a new task with its id extra.
				new DownloadTask().execute(intent.getStringExtra("id"));
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.registerAppReceiver(this, receiver, new IntentFilter("cn.taldabex.service"));
	}

	// 推送启动本服务时带着要下载的应用（此时广播已发出，接收器还未注册）
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		receiver.onReceive(this, intent);
		// The system does not restart the service after killing it, so an interrupted download is
		// not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	private class DownloadTask extends AsyncTask<String, Void, File> {

		@Override
		protected File doInBackground(String... ids) {
			try {
				ApiClient client = new ApiClient(DownAppService.this);
				MultipartEntity entity = client.createEntity();
				entity.addPart("id", new StringBody(ids[0]));
				// The response's info.f_url is the download address. The saved name is the text
				// after its last slash, so a URL ending in "/app.apk" is saved as app.apk,
				// replacing an earlier copy.
				String url = client.post("GetAppById", entity).getJSONObject("info").getString("f_url");
				File file = new File(AppUtils.getAppDirectory(DownAppService.this) + url.substring(url.lastIndexOf("/") + 1));
				InputStream in = new URL(url).openStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			if (file == null) {
				AppUtils.showToast(DownAppService.this, "下载失败，请稍后重试");
				return;
			}
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// A service has no task of its own, so the installer activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
	}
}
