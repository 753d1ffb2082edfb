/*
 * Colors the status bar from a color resource once tinting is enabled and a color is set. Both
 * setters call apply, so the order in which they are called does not matter.
 */
package cn.taldabex.framework.activity;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 给状态栏着色：setTranslucent(true) 打开着色，setColor 给出颜色资源
 */
public class StatusBarHelper {

	private Activity activity;
	private boolean enabled = false;
	private int colorResId = 0;

	public StatusBarHelper(Activity activity) {
		this.activity = activity;
	}

	public void setTranslucent(boolean enabled) {
		this.enabled = enabled;
		apply();
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		setTranslucent(enabled);
	}

	public void setColor(int colorResId) {
		this.colorResId = colorResId;
		apply();
	}

	public void setBackgroundColor(int colorResId) {
		setColor(colorResId);
	}

	public void setStatusBarColor(int colorResId) {
		setColor(colorResId);
	}

	public void setStatusBarTintResource(int colorResId) {
		setColor(colorResId);
	}

	private void apply() {
		// Does nothing before Android 5.0 or while either setting is missing. Disabling later does
		// not undo a color that was already applied.
		if (!enabled || colorResId == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = activity.getWindow();
		// setStatusBarColor only takes effect with the translucent flag cleared and the
		// system-bar-background flag set.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(activity.getResources().getColor(colorResId));
	}
}
