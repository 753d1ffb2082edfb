/*
 * Shows a static about screen. It supplies the setting_about layout and a title bar with the about
 * title and its edit control hidden, and requires no session.
 */
package cn.taldabex.bbsclient;

import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;

public class SettingAboutActivity extends BasicActivity {

    @Override
    public void initViews() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.setting_about;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar bar = new TopBar(activity);
        bar.setTitle("关于我们");
        bar.hideEdit();
        return bar;
    }

    @Override
    public boolean needsSession() {
        return false;
    }
}
