/*
 * Shows a friend-activity screen by putting a UserDynamicFragment into the layout's fragment
 * container, under a top bar titled "好友动态" with its edit control hidden.
 */
package cn.taldabex.activity.user;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;

/**
 * 好友动态
 */
public class UserDynamicActivity extends BasicFragmentActivity {

    @Override
    public int getLayoutId() {
        return R.layout.user_dynamic_layout;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(this);
        topBar.setTitle("好友动态");
        topBar.hideEdit();
        return topBar;
    }

    @Override
    public void initViews() {
        UserDynamicFragment fragment = new UserDynamicFragment();
        // replace() removes any fragment already in fragment_container, and the "dynamic" tag lets
        // findFragmentByTag look this one up later.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "dynamic").commit();
    }
}
