/* Stand-in for the Android support library's OrientationHelper (recyclerview-v7 is not on the
 * classpath): only the orientation constants the app uses. */
package android.support.v7.widget;

public abstract class OrientationHelper {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private OrientationHelper() {
	}
}
