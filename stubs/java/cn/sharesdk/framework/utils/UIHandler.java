/* Stand-in for ShareSDK's UIHandler (not served by any registry): delivers a message with the
 * given what to a Handler.Callback on the main thread. */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	private UIHandler() {
	}

	public static boolean sendEmptyMessage(final int what, final Handler.Callback callback) {
		return new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = what;
				callback.handleMessage(msg);
			}
		});
	}
}
