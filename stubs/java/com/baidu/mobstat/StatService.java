/* Stand-in for the Baidu Mobile Statistics SDK's StatService (not served by any registry):
 * the app only reports page resume/pause for analytics, so both calls do nothing. */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
