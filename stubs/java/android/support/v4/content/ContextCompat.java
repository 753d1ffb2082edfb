/* Stand-in for the Android support library's ContextCompat (support-v4 r7 on the classpath lacks
 * it): only the permission check the app uses, answered by the platform's own check. */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
