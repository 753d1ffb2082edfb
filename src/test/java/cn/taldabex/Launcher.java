/*
 * Runs the single launch test through JUnitCore from main, prints every failure trace, and exits
 * with 0 on success or 1 otherwise. launch builds MainActivity under Robolectric and runs its main
 * looper for a while. It then prints the class and visible texts of that screen, and of the
 * activity it started next if there is one.
 */
package cn.taldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.taldabex.bbsclient.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its host does: MainActivity under Robolectric with the real manifest, resources and assets, against the
 * running stand-in server; prints the screen in front (its class and the texts it shows) and the screen it opens next. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Moves the simulated main-looper clock forward one second, so tasks posted with delays
		// inside that span run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One hundred rounds of a 20 ms real sleep followed by running the looper. This gives
		// background threads about two seconds to post their results, and each round runs what
		// they posted.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show("screen in front", main);
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			// The next screen is built from its intent's class name with that same intent, so it
			// receives the same extras.
			show("opens next", Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		}
	}

	private static void show(String title, Activity activity) {
		System.out.println(title + ": " + activity.getClass().getName());
		texts(activity.getWindow().getDecorView());
	}

	private static void texts(View view) {
		// Views that are not VISIBLE or have no on-screen rectangle are skipped along with all of
		// their children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// Views that are not TextViews contribute their content description instead, so image
		// buttons with descriptions still print.
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (text != null && text.length() > 0) {
			System.out.println("  " + text);
		}
		// Visits children depth-first in child order, so the printed order follows the view tree.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i));
		}
	}
}
