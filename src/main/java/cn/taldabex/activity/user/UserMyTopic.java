/*
 * Shows the signed-in user's own topics as four swipeable tabs: published, replied, essence and
 * drafts. Each tab object builds its own view, and the labelled views go to a
 * `ViewPagerIndicatorView`, which lays them out. `onCreate` builds the tabs, so `draftTab` exists
 * before `onResume` forwards to it.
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

public class UserMyTopic extends BasicActivity {
	private ViewPagerIndicatorView indicatorView;
	private UserTopicdraft draftTab;
	
	@Override
	protected void onCreate(final Bundle arg0) {
		super.onCreate(arg0);
		setupTabs();
	}
	
	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(this);
		topBar.hideEdit();
		topBar.setTitle("我的话题");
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
	public boolean needsSession() {
		return false;
	}
	
	public void setupTabs() {
		indicatorView = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);
		// A `TreeMap` orders its keys by `String` natural order, so iterating the map follows the
		// labels' code points, not the order of the `put` calls below.
		Map<String, View> contentViews = new TreeMap<String, View>();
		
		UserTopicOfPublished publishedTab = new UserTopicOfPublished(this);
		UserTopicOfReplied repliedTab = new UserTopicOfReplied(this);
		UserTopicOfEssence essenceTab = new UserTopicOfEssence(this);
		// Kept in a field, unlike the other tabs, because `onResume` must reach it later.
		draftTab = new UserTopicdraft(this);
		
		contentViews.put("发表", publishedTab.createView(getLayoutInflater(), this, null));
		contentViews.put("回复", repliedTab.createView(getLayoutInflater(), this, null));
		contentViews.put("精华", essenceTab.onCreateView(getLayoutInflater(), null, this, null));
		contentViews.put("草稿", draftTab.createView(getLayoutInflater(), this, null));
		indicatorView.setupLayout(contentViews);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the drafts tab is told the activity resumed, so its content can change after
		// returning from another screen.
		draftTab.onResume();
	}
}
