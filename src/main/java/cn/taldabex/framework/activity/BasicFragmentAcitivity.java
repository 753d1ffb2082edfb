/*
 * Base for fragment screens: onCreate inflates the subclass layout, stores this instance in the
 * activity field, makes the status bar translucent on KitKat and later, then asks the subclass for
 * its title bar and lets it build its views. Resume and pause are reported to StatService using
 * that stored field, which onCreate has already set by then.
 */
package cn.taldabex.framework.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;

import com.baidu.mobstat.StatService;

public abstract class BasicFragmentAcitivity extends FragmentActivity {

    public Activity activity;
    public TopBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        bindActivity();
        setupStatusBar();
        // The title bar is created before initViews, so subclasses can use titleBar while building
        // their views.
        titleBar = createTitleBar();
        initViews();
    }

    @SuppressWarnings("deprecation")
    public void bindActivity() {
        activity = BasicFragmentAcitivity.this;
    }

    public abstract int getLayoutId();

    public abstract TopBar createTitleBar();

    public abstract void initViews();

    private void setupStatusBar() {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), so older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatusBar(true);
            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            statusBarHelper.setTranslucent(true);
            statusBarHelper.setColor(R.color.statusbar_bg);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatusBar(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Only this bit is set or cleared, so other window flags stay as they were; the change
            // takes effect when the attributes are written back.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
