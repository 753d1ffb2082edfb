/*
 * Checks a server for a newer app version and, if one is found, downloads the APK and hands it to
 * the system installer. The constructor reads the installed versionCode. checkForUpdate tests
 * connectivity and starts UpdateCheckTask, whose background step posts a form and keeps the JSON
 * reply, and whose UI-thread step compares the reply's "version" with the local code. A higher
 * remote version opens a dialog. Accepting it shows an indeterminate progress dialog and starts a
 * plain thread that streams the file into a temp file, closes the dialog and launches an
 * ACTION_VIEW intent on it. These steps pass state through fields such as apkUrl, progressDialog,
 * fileBaseName and fileExtension.
 */
package cn.taldabex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

	/**
	 * Context for the dialogs, toasts, API client, package manager and install intent.
	 */
	public Activity activity = null;
	private ApiClient apiClient;
	/**
	 * versionCode of the installed package, read by readLocalVersion. It stays 0 if the package
	 * lookup fails, so any positive remote version then counts as newer.
	 */
	public int localVersionCode = 0;
	private ProgressDialog progressDialog;
	public String localVersionName = "";
	/**
	 * Holds the URL most recently handed to downloadAndInstall.
	 */
	private String lastUrl = "";
	/**
	 * Absolute path of the temp file the last download was written to.
	 */
	private String apkPath = "";
	/**
	 * The suffix and prefix of the temp file. Both are cut from apkUrl by downloadAndInstall
	 * before the download thread starts, and that thread reads them.
	 */
	private String fileExtension = "";
	private String fileBaseName = "";
	/**
	 * optInt gives 0 when the reply has no usable "version", and 0 never exceeds a non-negative
	 * local code.
	 */
	private int remoteVersion;
	/**
	 * Taken from the reply's "url" just before the update dialog opens, and read when its positive
	 * button is pressed.
	 */
	private String apkUrl = "";
	
	/**
	 * 构造函数需要传入 Activity 并执行读取本地版本操作
	 * @param activity
	 */
	public AppUpdater(Activity activity) {
		super();
		this.activity = activity;
		apiClient = new ApiClient(activity);
		// Runs before any check so that localVersionCode is set for the comparison in
		// handleVersionInfo.
		readLocalVersion();
	}
	
	/**
	 * 检查更新APP
	 */
	public void checkForUpdate() {
		// Without a connected active network nothing happens, not even a toast.
		if (isNetworkAvailable(activity)) {
			Toast.makeText(activity, "正在检查更新请稍后", Toast.LENGTH_LONG).show();
			runVersionCheck();
		}
	}

	public void runVersionCheck() {
		new UpdateCheckTask().execute();
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A missing
	 * network or any exception yields false.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    boolean isNetConnected = false;
	    try {
		    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo network = connMgr.getActiveNetworkInfo();
		    if (network != null && network.isConnected()) {
		    	isNetConnected = true;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNetConnected;
	}

	private class UpdateCheckTask extends AsyncTask<String, String, String> {
		
		/**
		 * Written on the background thread by requestVersionInfo and read on the UI thread by
		 * handleVersionInfo. It stays null if the request threw.
		 */
		JSONObject versionInfo;
		
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return requestVersionInfo(params);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String msg) {
			handleVersionInfo(msg);
		}
		
		/**
		 * Example: with installed versionCode 5, a reply version of 6 stores the reply's url and
		 * asks the user, while 5 or 4 only shows a toast. A null reply returns silently.
		 */
		protected void handleVersionInfo(String msg) {
			if (versionInfo == null) {
				return;
			}
			remoteVersion = versionInfo.optInt("version");
			if (remoteVersion > localVersionCode) {
				// 获取新的Apk下载地址
				apkUrl = versionInfo.optString("url");
				showUpdateDialog();
			} else {
				NetUtil.showToast(activity, "已经是最新版本");
			}
		}

		/**
		 * Posts a multipart form with field v set to "0" through ApiClient.post and keeps the
		 * parsed JSON in versionInfo. Each listed exception is printed and swallowed. The returned
		 * String is always null, so onPostExecute relies on the field rather than on its argument.
		 */
		protected String requestVersionInfo(String... params) {
			ApiClient client = new ApiClient(activity);
			MultipartEntity formData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				formData.addPart("v", new StringBody("0", Charset.forName("UTF-8")));
				versionInfo = client.post("EditPassword", formData);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public void showUpdateDialog() {
		new AlertDialog.Builder(activity)
				.setMessage("检测到新版本是否需要更新")
				.setPositiveButton("马上更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showDownloadProgress();
								downloadAndInstall(apkUrl);
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();

	}

	public void showDownloadProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("正在下载新版本...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void readLocalVersion() {
		PackageManager manager = activity.getPackageManager();
		try { // getPackageName()是当前应用的包名
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			localVersionCode = info.versionCode;
			localVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void downloadAndInstall(String aurl) {
		
		// apkUrl needs a '.' after its last '/', otherwise substring throws here on the UI thread.
		// For a URL ending in /update.APK, the extension is "apk" and the base name is "update".
		fileExtension = apkUrl.substring(apkUrl.lastIndexOf(".") + 1, apkUrl.length()).toLowerCase();
		fileBaseName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1,  apkUrl.lastIndexOf("."));
		
		try {
			lastUrl = aurl;
			final String url = aurl;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						downloadFile(url);
					} catch (Exception e) {
						Log.e("AutoUpdate", e.getMessage(), e);
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载文件到临时文件并打开安装
	 */
	private void downloadFile(String url) throws Exception {

		// URLs that are not http or https are ignored without an error.
		if (!URLUtil.isNetworkUrl(url)) {

		} else {
			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			ucon.connect();
			InputStream is = ucon.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			// createTempFile inserts a generated part between fileBaseName and the suffix, so the
			// extension survives for getMimeType.
			File myTempFile = File.createTempFile(fileBaseName, "." + fileExtension);
			apkPath = myTempFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(myTempFile);
			// Copies 128 bytes at a time until read returns 0 or -1.
			byte[] buf = new byte[128];
			do {
				int numread = is.read(buf);
				if (numread <= 0) {
					break;
				}
				fos.write(buf, 0, numread);
			} while (true);
			Log.i("AutoUpdate", "getDataSource() Download  ok...");
			progressDialog.cancel();
			progressDialog.dismiss();
			installApk(myTempFile);
			try {
				is.close();
			} catch (Exception ex) {
				Log.e("AutoUpdate", "getDataSource() error: " + ex.getMessage(),
						ex);
			}
		}
	}

	/**
	 * 安装apk文件
	 * 
	 */
	private void installApk(File file) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		String type = getMimeType(file);
		i.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(i);
	}

	private String getMimeType(File file) {
		String type = "*";
		String fName = file.getName();
		// 获取后缀名前的分隔符"."在fName中的位置。
		int dotIndex = fName.lastIndexOf(".");
		// 获取文件的后缀名
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
			return type;
		} else {
			type += "/*";
		}
		return type;
	}
}
