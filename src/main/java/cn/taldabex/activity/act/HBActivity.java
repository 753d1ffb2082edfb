/*
 * Hosts a two-page swipeable screen whose pages stay in step with a two-button radio group:
 * checking a button moves the pager, and swiping checks the matching button. setupViews must run
 * before bindListeners, which registers on the fields it fills. A top search icon opens
 * MoreSearchActivity, and back presses open a dialog instead of closing the screen.
 */
package cn.taldabex.activity.act;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.taldabex.activity.checkgoto.MoreSearchActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.SystemOutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;

public class HBActivity extends BasicFragmentActivity implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private RadioGroup radioGroup;
	private ViewPager viewPager;

	@Override
	public int getLayoutId() {
		return R.layout.act_main_view;
	}

	@Override
	public void initViews() {
		setupViews();
		bindListeners();
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	private void bindListeners() {
		radioGroup.setOnCheckedChangeListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	private void setupViews() {
		radioGroup = (RadioGroup) activity.findViewById(R.id.radioGroup);
		viewPager = (ViewPager) activity.findViewById(R.id.act_viewpager);
		// A limit of 2 exceeds the page count, so neither fragment is torn down while the other is
		// shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new HBPagerAdapter(getSupportFragmentManager()));
		ImageView searchButton = (ImageView)activity.findViewById(R.id.top_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity,MoreSearchActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.hbtj:
			viewPager.setCurrentItem(0);
			break;
		case R.id.hbfl:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		switch (arg0) {
		case 0:
			radioGroup.check(R.id.hbtj);
			break;
		case 1:
			radioGroup.check(R.id.hbfl);
			break;
		}
	}

	private class HBPagerAdapter extends FragmentPagerAdapter {

		public HBPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// getCount returns 2, so only positions 0 and 1, the two cases below, are requested.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new HBTJFragment();
				break;
			case 1:
				fragment = new HBCateFragment();
				break;
			}
			return fragment;
		}

	}

	@Override
	public void onBackPressed() {
		new SystemOutDialog(activity, "是否退出?", "最小化", "退出", "取消",
				new SystemOutDialog.SystemOutCallback() {

					@Override
					public void onSmall() {
						// Brings up the home screen as a new task, moving the user away while this
						// activity stays alive.
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}

					@Override
					public void onOut() {
						// Ends the app's own process, then the VM, rather than finishing only this
						// activity.
						android.os.Process.killProcess(android.os.Process
								.myPid());
						System.exit(0);
					}

					@Override
					public void onCancel() {

					}
				}).show();
	}
}
