/*
 * Static shortcuts that forward to AppUtils for network checks, login state, time text, bitmap
 * saving and toasts; the class holds no state.
 */
package cn.taldabex.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class NetUtil {

	public static boolean isNetworkAvailable(Context context) {
		return AppUtils.isNetworkAvailable(context);
	}

	public static boolean isOnline(Context context) {
		return AppUtils.isNetworkAvailable(context);
	}

	/** 检查网络，不可用时提示 */
	public static boolean checkNetwork(Activity activity) {
		// Shows its own toast text, not AppUtils' network error message, and returns the result so
		// callers can stop early.
		boolean available = AppUtils.isNetworkAvailable(activity);
		if (!available) {
			AppUtils.showToast(activity, "网络不可用，请检查网络设置");
		}
		return available;
	}

	public static boolean isLoggedIn(Context context) {
		return AppUtils.isLoggedIn(context);
	}

	public static boolean isLogin(Context context) {
		return AppUtils.isLoggedIn(context);
	}

	public static boolean checkLogin(Activity activity) {
		// Only reports login state; unlike checkNetwork it shows nothing.
		return AppUtils.isLoggedIn(activity);
	}

	public static String formatTime(String secs) {
		return AppUtils.formatTime(secs);
	}

	/**
	 * All three time methods give the same "yyyy-MM-dd HH:mm" text from AppUtils.formatTime.
	 */
	public static String formatDate(String secs) {
		return AppUtils.formatTime(secs);
	}

	public static String formatDateTime(String secs) {
		return AppUtils.formatTime(secs);
	}

	public static String saveBitmap(String name, Bitmap bitmap, Context context) throws IOException {
		return AppUtils.saveBitmap(name, bitmap, context);
	}

	public static void showToast(Context context, String msg) {
		AppUtils.showToast(context, msg);
	}

	public static void showMessage(Context context, String msg) {
		AppUtils.showToast(context, msg);
	}

	public static void showTip(Context context, String msg) {
		AppUtils.showToast(context, msg);
	}
}
