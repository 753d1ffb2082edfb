/*
 * Shows private messages as two tabs, inbox and outbox. Each tab's view is built by a fragment's
 * createView, and the views reach ViewPagerIndicatorView as a map from tab title to view. The tabs
 * are built in onCreate right after the base class's onCreate.
 */
package cn.taldabex.activity.user;

import android.os.Bundle;
import android.view.View;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.ViewPagerIndicatorView;
import cn.taldabex.framework.activity.BasicActivity;

import java.util.Map;
import java.util.TreeMap;

public class UserMessageListsActivity extends BasicActivity {
    private ViewPagerIndicatorView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTabs();
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onBeforeInit() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.user_mine_topic;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(this);
        topBar.setTitle("站内信");
        topBar.hideEdit();

        return topBar;
    }

    @Override
    public void onAfterInit() {
    }

    @Override
    public boolean needsSession() {
        return false;
    }

    public void setupTabs(){

        indicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);

        // TreeMap orders the tabs by title text. The leading space in the inbox title makes it
        // sort first, because a space precedes any CJK character.
        Map<String, View> views = new TreeMap<String, View>();
        UserInboxFragment ibFragment = new UserInboxFragment();
        UserOutboxFragment obFragment = new UserOutboxFragment();

        views.put(" 收件箱", ibFragment.createView(getLayoutInflater(), null, this, null));
        views.put("发件箱", obFragment.createView(getLayoutInflater(), null, this, null));

        indicatorView.setupLayout(views);
     }

}
