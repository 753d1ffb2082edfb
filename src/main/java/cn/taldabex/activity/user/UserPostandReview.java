/*
 * Hosts one of two list fragments, published topics or replied topics, for the user id passed in
 * the intent, choosing between them by the intent's title. The title also labels the top bar, and
 * pressing back finishes the activity directly.
 */
package cn.taldabex.activity.user;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;

public class UserPostandReview extends BasicFragmentActivity {

	private String userId;
	private String title;
	private TopBar topBar;

	@Override
	public int getLayoutId() {
		return R.layout.user_postandreview;
	}

	@Override
	public TopBar createTitleBar() {
		topBar = new TopBar(activity);
		topBar.setTitle("发表的帖子");
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public void initViews() {
		// readIntentParams must run first because showTopicFragment branches on title; it also
		// writes to topBar, which must already have been built by createTitleBar.
		readIntentParams();
		showTopicFragment();
	}

	private void showTopicFragment() {

		FragmentManager manager = getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userId);
		bundle.putBoolean("ISSHOW", false);
		// A missing title throws here, and a title that matches neither label adds no fragment.
		if (title.equals("发表的帖子")) {
			UserOtherTopicOfPublished fragment = new UserOtherTopicOfPublished(
					LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this, bundle);
			// 开启一个事务
			FragmentTransaction transaction = manager.beginTransaction();
			// 开启一个事务(通过调用beginTransaction方法开启),
			// 向容器内加入fragment(一般使用add或者replace方法实现,需要传入容器的id和Fragment的实例)
			transaction.replace(R.id.frgment_container, fragment);
			transaction.addToBackStack(null);
			// 提交一个事务
			transaction.commit();
		} else if (title.equals("回复的帖子")) {
			UserOtherTopicOfReplied fragment = new UserOtherTopicOfReplied(
					bundle, LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this);
			fragment.createView(LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this, bundle);
			// 得到Fragment事务管理器
			FragmentTransaction transaction = manager.beginTransaction();
			// 开启一个事务,向容器内加入fragment
			transaction.replace(R.id.frgment_container, fragment);
			transaction.addToBackStack(null);
			// 提交一个事务
			transaction.commit();
		}

	}

	private void readIntentParams() {
		title = getIntent().getStringExtra("title");
		userId = getIntent().getStringExtra("userid");
		topBar.setTitle(title);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity without popping the back-stack entries added above.
		activity.finish();
	}
}
