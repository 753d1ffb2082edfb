/*
 * Base for activities that share one setup path. onCreate sets the layout, stores this in
 * activity, builds the title bar, caches needsSession(), applies a translucent status bar except
 * on the home layout, then calls initViews. Subclasses supply the layout, title bar, views and
 * session flag, and can rely on activity being set before createTitleBar and initViews run.
 */
package cn.taldabex.framework.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;

import com.baidu.mobstat.StatService;

/**
 * 继承该类，自动在调用了setContentView()方法之后弹出返回与标题栏
 *
 */
public abstract class BasicActivity extends Activity {
    public Activity activity;
    public TopBar titleBar;
    public boolean needsSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout id of 0 skips setContentView entirely.
        if (getLayoutId() != 0)
            setContentView(getLayoutId());

        bindActivity();

        titleBar = createTitleBar();
        needsSession = needsSession();
        // this layout keeps the default status bar
        if (getLayoutId() != R.layout.activity_home_main)
            setupStatusBar();
        initViews();
    }

    private void setupStatusBar() {
        // Runs only on KitKat and later, where FLAG_TRANSLUCENT_STATUS exists; the helper then
        // colours the status bar area with statusbar_bg.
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
            // Sets or clears only the translucent-status bit and keeps the other window flags.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public void bindActivity() {
        activity = BasicActivity.this;
    }

    public abstract int getLayoutId();

    public abstract TopBar createTitleBar();

    public void onBeforeInit() {
    }

    public void onAfterInit() {
    }

    /**
     * 下拉刷新，同 onBeforeInit()
     */
    public void onRefresh() {
        onBeforeInit();
    }

    /**
     * 加载更多，同 onAfterInit()
     */
    public void onLoadMore() {
        onAfterInit();
    }

    /**
     * 初始化Views
     */
    public abstract void initViews();

    public abstract boolean needsSession();

    @Override
    public void onResume(){
        super.onResume();
        // Forwards resume and pause to Baidu StatService for this activity.
        StatService.onResume(activity);
    }

    @Override
    public void onPause(){
        super.onPause();
        StatService.onPause(activity);
    }
}
