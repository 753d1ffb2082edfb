/*
 * Hosts the followed-accounts list and the followers list as two tabs of one
 * ViewPagerIndicatorView, under a fixed title bar. setupTabs builds each tab's view by calling the
 * fragment's onCreateView directly with this activity, so both lists start loading during
 * onCreate.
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

public class UserFocusAndFans extends BasicActivity {
	private ViewPagerIndicatorView indicatorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupTabs();
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(this);
		topBar.setTitle("关注与粉丝");
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_mine_topic;
	}

	@Override
	public void initViews() {
	}

	@Override
	public void onBeforeInit() {
	}

	@Override
	public void onAfterInit() {
	}

	@Override
	public boolean needsSession() {
		return false;
	}

	public void setupTabs() {

		indicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);

		// TreeMap orders the tabs by comparing the title strings, not by insertion order.
		Map<String, View> views = new TreeMap<String, View>();

		UserFocusFragment myFocus = new UserFocusFragment();
		UserFansFragment myFans = new UserFansFragment();

		// No container or saved state is passed; the fragments use only the inflater and the
		// activity.
		views.put("我的关注", myFocus.onCreateView(getLayoutInflater(), null,
				UserFocusAndFans.this, null));
		views.put("我的粉丝", myFans.onCreateView(getLayoutInflater(), null,
				UserFocusAndFans.this, null));

		indicatorView.setupLayout(views);

	}
}
