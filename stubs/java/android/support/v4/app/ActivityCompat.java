/* Stand-in for the Android support library's ActivityCompat. support-v4 r7 on the classpath has
 * this class with only invalidateOptionsMenu and startActivities (used by r7's FragmentActivity and
 * TaskStackBuilder); this source copy replaces r7's, so it keeps those two (delegating to the
 * Activity's own methods, as r7 does on API 11+) and adds requestPermissions, which the app uses. */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class ActivityCompat {

	public ActivityCompat() {
	}

	public static boolean invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
		return true;
	}

	public static boolean startActivities(Activity activity, Intent[] intents) {
		activity.startActivities(intents);
		return true;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
