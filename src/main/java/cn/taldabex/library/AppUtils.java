/*
 * Static helpers shared by the app's screens: login check, loading and confirm dialogs, toasts,
 * UIL image loading, time and duration formatting, file copy and save, network and device queries,
 * broadcast registration, JSON merging, ListView sizing and navigation to content screens. Many
 * public methods are thin aliases that forward to one implementation, so behaviour changes belong
 * in the target method. Some dialog helpers work in pairs: the dialog from createLoadingDialog
 * goes to dismissLoadingDialog, and the view from showConfirmBox goes to dismissConfirmBox. No
 * method keeps mutable state of its own; image loading relies on the ImageLoader singleton, which
 * is initialised on first use.
 */
package cn.taldabex.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.activity.act.HBBookIndex;
import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.activity.checkgoto.AdvActivity;
import cn.taldabex.activity.checkgoto.KnowledgeActivityInfo;
import cn.taldabex.bbsclient.BBSClientApplication;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.ShareIBActivity;
import cn.taldabex.defineview.ConfirmDialog;
import cn.taldabex.defineview.LoadingDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class AppUtils {

	/**
	 * Toast text used by showNetworkErrorTip and its alias showNetworkError.
	 */
	private static final String NETWORK_ERROR = "网络状态异常,请稍后重试！";

	/* ---------- 登录状态 ---------- */

	public static boolean isLoggedIn(Context context) {
		// Logged in means the stored uid has at least one character; the value itself is not
		// checked.
		return new UserDataStore(context).getString("uid").length() > 0;
	}

	public static boolean isLogin(Context context) {
		return isLoggedIn(context);
	}

	/* ---------- 对话框 ---------- */

	public static LoadingDialog createLoadingDialog(Activity activity) {
		// The dialog is built even for a finishing activity but shown only otherwise, so no window
		// is attached to an activity that is going away; callers always get a non-null dialog and
		// can hand it to dismissLoadingDialog, which ignores dialogs that are not showing.
		LoadingDialog dialog = new LoadingDialog(activity, R.style.Progress);
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static LoadingDialog showLoading(Activity activity) {
		return createLoadingDialog(activity);
	}

	public static void dismissLoadingDialog(Dialog dialog) {
		// Null and already dismissed dialogs are ignored, so this may be called more than once or
		// on a dialog that was never shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void dismissLoading(Dialog dialog) {
		dismissLoadingDialog(dialog);
	}

	public static void showMessageDialog(Activity activity, String msg) {
		// A plain notice: finishOnOk is false, so pressing OK leaves the activity open.
		showConfirmDialog(activity, msg, false);
	}

	/**
	 * 只有“确定”按钮的提示框；finishOnOk 为 true 时点击确定关闭当前界面
	 */
	public static void showConfirmDialog(final Activity activity, String msg, final boolean finishOnOk) {
		// A null activity is ignored without showing anything.
		if (activity == null) {
			return;
		}
		// A finishing activity can no longer host a dialog, so the message falls back to a short
		// toast on the application context.
		if (activity.isFinishing()) {
			showToast(activity.getApplicationContext(), msg);
			return;
		}
		// Only finishOnOk needs a listener; its onConfirm finishes the activity and its onCancel
		// does nothing.
		ConfirmDialog.ConfirmListener listener = null;
		if (finishOnOk) {
			listener = new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					activity.finish();
				}

				@Override
				public void onCancel() {
				}
			};
		}
		new ConfirmDialog(activity, "提示", msg, null, "确定", false, listener).show();
	}

	/**
	 * 在界面上层盖一个确认框，返回其根视图，由调用者设置 btn_conflrm / btn_cancel 的点击事件；
	 * confirmRight 与 ConfirmDialog 相同，交换两个按钮的样式
	 */
	public static View showConfirmBox(Activity activity, String title, String msg, boolean confirmRight) {
		// Inflated without a parent; addContentView below places it over the whole content area
		// with MATCH_PARENT on both axes. No click handlers are set here, so the caller wires them
		// on the returned view.
		View box = LayoutInflater.from(activity).inflate(R.layout.confirm_box, null);
		((TextView) box.findViewById(R.id.text_c_title)).setText(title);
		((TextView) box.findViewById(R.id.text_c_msg)).setText(msg);
		Button cancelButton = (Button) box.findViewById(R.id.btn_cancel);
		Button confirmButton = (Button) box.findViewById(R.id.btn_conflrm);
		cancelButton.setText("取消");
		confirmButton.setText("确定");
		// Example: with confirmRight true, the cancel button gets the sure-style background and
		// the confirm button gets the cancel style.
		cancelButton.setBackgroundResource(confirmRight ? R.drawable.btn_sure_dialog_shape : R.drawable.btn_cancel_dialogshape);
		confirmButton.setBackgroundResource(confirmRight ? R.drawable.btn_cancel_dialogshape : R.drawable.btn_sure_dialog_shape);
		box.setClickable(true); // 不让点击落到下面的界面
		activity.addContentView(box, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return box;
	}

	public static void dismissConfirmBox(Activity activity, View box) {
		// Removes the box from whichever ViewGroup holds it; a null or already removed box is
		// ignored, so a second call does nothing.
		if (box != null && box.getParent() instanceof ViewGroup) {
			((ViewGroup) box.getParent()).removeView(box);
		}
	}

	/* ---------- Toast ---------- */

	public static void showToast(Context context, String msg) {
		// Every message helper in this class except showIntegralToast ends here with LENGTH_SHORT.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, String msg) {
		showToast(context, msg);
	}

	public static void showErrorMessage(Context context, String msg) {
		showToast(context, msg);
	}

	public static void showNetworkErrorTip(Context context) {
		showToast(context, NETWORK_ERROR);
	}

	public static void showNetworkError(Context context) {
		showNetworkErrorTip(context);
	}

	/**
	 * duration goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void showIntegralToast(Context context, int iconRes, String text, int duration) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// 10 dp in pixels; at density 2.0 the padding is 20 px, and the same value separates the
		// text from the icon.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		// Black at alpha 0xcc behind the white text.
		layout.setBackgroundColor(0xcc000000);
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconRes);
		layout.addView(icon);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(0xffffffff);
		textView.setPadding(pad, 0, 0, 0);
		layout.addView(textView);
		Toast toast = new Toast(context);
		// Centred on screen, unlike the default toast position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	/* ---------- 图片 ---------- */

	/**
	 * 用 UIL 异步加载图片；defaultResId 为 0（或不是资源 id）时不显示默认图
	 */
	public static void displayImage(Context context, String url, ImageView imageView,
			ProgressBar progressBar, int defaultResId) {
		// Memory and disk caching are always on here; displayRoundImage lets callers turn disk
		// caching off.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true);
		// Android resource ids keep their package in the top byte, so an id such as 0x7f020001
		// gives 0x7f and the placeholder is used, while 0 gives 0 and no image is set for empty
		// URLs or failures.
		if ((defaultResId >>> 24) != 0) {
			builder.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId);
		}
		showImage(context, url, imageView, progressBar, builder.build());
	}

	public static void loadImage(Context context, String url, ImageView imageView,
			ProgressBar progressBar, int defaultResId) {
		displayImage(context, url, imageView, progressBar, defaultResId);
	}

	public static void displayRoundImage(String url, ImageView imageView, ProgressBar progressBar,
			boolean cacheOnDisk, int radius, Activity activity) {
		// RoundedBitmapDisplayer takes the corner radius in pixels.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(cacheOnDisk)
				.displayer(new RoundedBitmapDisplayer(radius)).build();
		showImage(activity, url, imageView, progressBar, options);
	}

	private static void showImage(Context context, String url, ImageView imageView,
			final ProgressBar progressBar, DisplayImageOptions options) {
		// The UIL singleton is initialised lazily with its default configuration the first time
		// any helper here loads an image; an initialisation done elsewhere first is kept.
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		// The listener drives the optional progress bar: it becomes visible on start and is gone
		// on completion, failure or cancellation, so each way a load can end hides it.
		loader.displayImage(url, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				hide();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				hide();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				hide();
			}

			private void hide() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 按 key（如 "bbs_"+f_id）缓存的图片；程序中没有按这种 key 存图的地方，
	 * 所以总是 null，调用者随后用 loadImage 加载（UIL 自有内存缓存）
	 */
	public static Drawable getCachedDrawable(Context context, String key) {
		return null;
	}

	/* ---------- 时间 ---------- */

	public static String formatFullDate(long millis) {
		// A new SimpleDateFormat per call uses the device's default time zone and locale and
		// shares no formatter between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public static String formatTimeAgo(long unixSeconds) {
		// Seconds since the timestamp; a future timestamp gives a negative diff and also reads
		// "刚刚".
		long diff = System.currentTimeMillis() / 1000 - unixSeconds;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			// Integer division truncates, so a diff of 3599 gives "59分钟前".
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			// A diff of 7199 gives "1小时前"; a diff of 7200 gives "2小时前".
			return diff / 3600 + "小时前";
		} else if (diff < 7 * 86400) {
			// Up to six whole days are shown as days; from 604800 s on, the absolute date is shown
			// instead.
			return diff / 86400 + "天前";
		}
		// unixSeconds is turned into milliseconds for Date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(unixSeconds * 1000));
	}

	/**
	 * Unix 秒数转 "yyyy-MM-dd HH:mm"；空或不是数字时原样返回
	 */
	public static String formatTime(String secs) {
		// Null, empty and whitespace-only input is returned unchanged, not trimmed.
		if (secs == null || secs.trim().length() == 0) {
			return secs;
		}
		try {
			// Only the trimmed text is parsed; "abc" or "1.5" fail to parse and come back exactly
			// as given.
			long t = Long.parseLong(secs.trim());
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t * 1000));
		} catch (NumberFormatException e) {
			return secs;
		}
	}

	/**
	 * formatDateTime and the six aliases after it all forward to formatTime unchanged.
	 */
	public static String formatDateTime(String secs) {
		return formatTime(secs);
	}

	public static String formatTimeText(String secs) {
		return formatTime(secs);
	}

	public static String formatPostTime(String secs) {
		return formatTime(secs);
	}

	public static String formatTimestamp(String secs) {
		return formatTime(secs);
	}

	public static String formatTimeField(String secs) {
		return formatTime(secs);
	}

	public static String formatDateString(String secs) {
		return formatTime(secs);
	}

	public static String formatLastTime(String secs) {
		return formatTime(secs);
	}

	/** 毫秒转 "mm:ss" */
	public static String formatDuration(int ms) {
		// Negative input clamps to 0, and minutes are not wrapped at 60: 125000 ms is "02:05" and
		// 3725000 ms is "62:05".
		int secs = Math.max(ms, 0) / 1000;
		return String.format("%02d:%02d", secs / 60, secs % 60);
	}

	/** "mm:ss"（或 "hh:mm:ss"、秒数）转毫秒；无法识别时为 0 */
	public static int parseDurationMs(String text) {
		if (text == null || text.trim().length() == 0) {
			return 0;
		}
		try {
			int secs = 0;
			// Each colon-separated part shifts the running total one base-60 place: "1:02:03"
			// gives ((1)*60+2)*60+3 = 3723 s, i.e. 3723000 ms, and a plain "90" is 90 s. Fractions
			// are dropped per part, so "1.9" counts as 1 s.
			for (String part : text.trim().split(":")) {
				secs = secs * 60 + (int) Double.parseDouble(part.trim());
			}
			return secs * 1000;
		} catch (NumberFormatException e) {
			// Any part that is not a number, including an empty middle part as in "1::2", makes
			// the whole result 0; split drops a trailing colon, so "5:" is 5000.
			return 0;
		}
	}

	/** 图片文件名，不含扩展名 */
	public static String generateImageFileName() {
		// Millisecond timestamp after a literal IMG_ prefix; two calls within the same millisecond
		// return the same name.
		return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmssSSS").format(new Date());
	}

	/* ---------- 文件 ---------- */

	public static String getAppDirectory(Context context) {
		// Internal files directory with a trailing slash, so callers append a bare file name, as
		// saveBitmap and DownAppService do.
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	public static boolean fileExists(String path) {
		// A null path reports false instead of throwing.
		return path != null && new File(path).exists();
	}

	public static void deleteFile(String path) {
		if (path != null) {
			// The result of delete is ignored, so a missing file is not an error.
			new File(path).delete();
		}
	}

	public static void copyFile(String src, String dst) {
		// Parent directories of dst are created first, so a copy into a new folder works; a dst
		// without a parent skips this.
		File target = new File(dst);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		// Failures such as a missing src, an unwritable dst or a read error are printed and
		// swallowed, and the caller gets no signal. A missing src throws before dst is opened, so
		// no target file is created.
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed through close, which skips a stream that never opened and
			// ignores close errors.
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 把图片以 JPEG 存到应用目录下的 name.jpg，返回绝对路径
	 */
	public static String saveBitmap(String name, Bitmap bitmap, Context context) throws IOException {
		// FileOutputStream replaces any existing file of the same name; JPEG quality is 90 of 100.
		File file = new File(getAppDirectory(context) + name + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			// The stream is closed even when compress or flush throws, and that IOException still
			// reaches the caller.
			out.close();
		}
		return file.getAbsolutePath();
	}

	/* ---------- 网络与设备 ---------- */

	public static boolean isNetworkAvailable(Context context) {
		// A null ConnectivityManager and the lack of an active network both count as unavailable.
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** "wifi"、"mobile"，无网络时为 "" */
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return "";
		}
		// Any connected type other than Wi-Fi, such as ethernet, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isMiuiRom() {
		// Only the manufacturer string is compared, ignoring case.
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** 1 = 平板，0 = 手机 */
	public static int getDeviceType(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// LARGE and XLARGE count as tablet; UNDEFINED, SMALL and NORMAL count as phone.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// Compares the exact fully qualified class name; Integer.MAX_VALUE asks for every running
		// service the system reports.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static Activity getCurrentActivity() {
		BBSClientApplication app = BBSClientApplication.getInstance();
		// Null when the application instance is not available.
		return app == null ? null : app.getCurrentActivity();
	}

	/* ---------- 广播 ---------- */

	/** 注册只收本应用广播的接收器：Android 13 起不导出，更早的系统要求发送方持有本应用的签名权限 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The permission name is derived from the package: package x.y gives
			// x.y.permission.APP_BROADCAST. Receivers registered here must be unregistered by the
			// caller, as DownAppService does in onDestroy.
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/* ---------- JSON 与文本 ---------- */

	/** 把 more 的各项接到 base 后面并返回 base（base 为 null 时新建） */
	public static JSONArray appendJsonArray(JSONArray base, JSONArray more) {
		// base is changed in place, so the caller's array grows too: base [1] with more [2,3]
		// becomes [1,2,3], and the same object is returned. A null more leaves base as it is.
		if (base == null) {
			base = new JSONArray();
		}
		if (more != null) {
			for (int i = 0; i < more.length(); i++) {
				base.put(more.opt(i));
			}
		}
		return base;
	}

	public static JSONArray mergeJsonArrays(JSONArray base, JSONArray more) {
		return appendJsonArray(base, more);
	}

	/** 含 4 字节字符（Emoji 等）时为 true */
	public static boolean hasInvalidChar(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			// Characters outside the Basic Multilingual Plane are stored as a pair of surrogate
			// chars and take four bytes in UTF-8, so finding one surrogate is enough; a lone
			// unpaired surrogate also counts.
			if (Character.isSurrogate(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/* ---------- 列表高度 ---------- */

	/** 按全部条目的高度设置 ListView 的高度（ScrollView 中的列表） */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Before the first layout the width is 0, so rows are measured with no width limit; after
		// layout they are held to the list's width.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row is built for each position without a recycled view; it is only measured
			// and never added to the list.
			View item = adapter.getView(i, null, listView);
			if (item.getLayoutParams() == null) {
				// Rows inflated without a parent have no params, so they get the params a list row
				// would use and measure with a WRAP_CONTENT height.
				item.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			total += item.getMeasuredHeight();
		}
		// Dividers sit between rows, so n rows need n - 1 dividers: three 100 px rows, a 2 px
		// divider and 8 px top and bottom padding give 300 + 4 + 16 = 320. An empty adapter leaves
		// only the padding.
		total += listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// A list that is not yet in a parent has no params, so new ones are made to carry the
		// computed height.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, total);
		}
		params.height = total;
		listView.setLayoutParams(params);
	}

	public static void fitListHeight(ListView listView) {
		setListViewHeight(listView);
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		setListViewHeight(listView);
	}

	/* ---------- 界面跳转 ---------- */

	public static void openActivity(Activity activity, Class<? extends Activity> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/**
	 * 按 f_from 打开内容：H 绘本，T/F 帖子，A 知识文章；TL 及其它不处理
	 */
	public static void handleLinkClick(Activity activity, String from, String id) {
		if (from == null) {
			return;
		}
		Intent intent = new Intent();
		// For "H" the id must be a decimal integer, and surrounding spaces are allowed; otherwise
		// parseInt throws before any screen starts.
		if (from.equals("H")) {
			intent.setClass(activity, HBBookIndex.class);
			intent.putExtra("id", Integer.parseInt(id.trim()));
		} else if (from.equals("T") || from.equals("F")) {
			intent.setClass(activity, BBSWebInfoActivity.class);
			// Topics ("T" and "F") and knowledge articles pass the id as the string extra "aid";
			// articles also set isWeekly to false.
			intent.putExtra("aid", id);
		} else if (from.equals("A")) {
			intent.setClass(activity, KnowledgeActivityInfo.class);
			intent.putExtra("aid", id);
			intent.putExtra("isWeekly", false);
		} else {
			// Any other value of from, including "TL", starts nothing.
			return;
		}
		activity.startActivity(intent);
	}

	public static void openLink(Activity activity, String from, String id) {
		handleLinkClick(activity, from, id);
	}

	/**
	 * 页面中点击的链接：http(s) 地址用网页界面打开；没有地址而有帖子 id 时打开帖子
	 */
	public static void openLink(Activity activity, String from, String url, String topicId, String title) {
		// Only http and https URLs open in AdvActivity. An empty or null URL with a topic id opens
		// that topic as "T". Any other non-empty URL, or no URL and no topic id, does nothing.
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			Intent intent = new Intent();
			intent.setClass(activity, AdvActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		} else if ((url == null || url.length() == 0) && topicId != null && topicId.length() > 0) {
			handleLinkClick(activity, "T", topicId);
		}
	}

	public static void showWebContent(Activity activity, String from, String url, String topicId, String title) {
		openLink(activity, from, url, topicId, title);
	}

	public static void share(Activity activity, String title, String content, String url, String picUrl) {
		Intent intent = new Intent();
		intent.setClass(activity, ShareIBActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("url", url);
		if (picUrl != null && picUrl.length() > 0) {
			intent.putExtra("imageurl", picUrl); // 没有图片时分享界面用默认图标
		}
		activity.startActivity(intent);
	}

	public static void shareContentWithTitle(Activity activity, String title, String content, String url, String picUrl) {
		share(activity, title, content, url, picUrl);
	}
}
