/*
 * Fills the BasicActivity hooks with empty values: no views are set up, the layout id is 0, there
 * is no title bar, and no session is required.
 */
package cn.taldabex.activity.user;

import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;

public class UserActivity extends BasicActivity {


    @Override
    public void initViews() {

    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public TopBar createTitleBar() {
        return null;
    }

    @Override
    public boolean needsSession() {
        return false;
    }
}
