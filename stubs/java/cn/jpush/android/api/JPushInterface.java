/* Stand-in for the JPush SDK's JPushInterface (not served by any registry):
 * the app only reports activity resume/pause to the push service, so both calls do nothing. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private JPushInterface() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
