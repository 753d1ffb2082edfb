/*
 * Hosts a two-page pager whose pages are HBTJFragment and HBCateFragment, and keeps it in step
 * with a radio group and two buttons. inflateView only inflates the layout and captures
 * MainActivity.mainInstance. setUp then finds the pager, radio group and buttons through that
 * activity, installs the adapter and wires the listeners. Selecting a page checks the matching
 * radio button, and checking a button moves the pager, so either control drives the other. The
 * header search icon opens MoreSearchActivity.
 */
package cn.taldabex.bbsclient.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.taldabex.activity.act.HBCateFragment;
import cn.taldabex.activity.act.HBTJFragment;
import cn.taldabex.activity.checkgoto.MoreSearchActivity;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.library.NoScrollViewPager;

public class BHFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener {
	private BHFragment self;
	private Activity activity;
	private RadioGroup radioGroup;
	private ViewPager viewPager;

	@Override
	public View inflateView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.act_main_view, container, false);
		self = this;
		// The activity argument is ignored. Every later lookup and launch goes through this static
		// instance, so it must be non-null before setUp runs.
		this.activity = MainActivity.mainInstance;

		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUp(Bundle savedInstanceState) {

		// initViews must run first because bindListeners dereferences the radioGroup and viewPager
		// fields that it assigns.
		initViews();

		bindListeners();

	}

	private void bindListeners() {
		this.radioGroup.setOnCheckedChangeListener(this);
		this.viewPager.setOnPageChangeListener(this);

	}

	private void initViews() {
		// This is looked up in the whole activity window, not in this fragment's view, unlike the
		// search icon below, which comes from getView().
		this.radioGroup = (RadioGroup) activity.findViewById(R.id.radioGroup);

		// The cast requires the view with this id to be a NoScrollViewPager, even though the field
		// only needs the ViewPager type.
		this.viewPager = (NoScrollViewPager) activity.findViewById(R.id.act_viewpager);
		// With only two pages, a limit of 2 keeps both page fragments alive whichever one is
		// shown.
		this.viewPager.setOffscreenPageLimit(2);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		this.viewPager.setAdapter(new BHPagerAdapter(fm));
		ImageView topSearch = (ImageView) getView().findViewById(R.id.top_search);
		topSearch.setVisibility(View.VISIBLE);
		topSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(intent);
			}
		});
		Button hbtj = (Button) activity.findViewById(R.id.hbtj);
		hbtj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(0);
			}
		});
		Button hbfl = (Button) activity.findViewById(R.id.hbfl);
		hbfl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(1);
			}
		});

	}

	private class BHPagerAdapter extends FragmentPagerAdapter {
		public BHPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// This must match the cases in getItem, because any other position would get a null
			// fragment.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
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
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// This pairs with onPageSelected: a swipe checks a button, and a button check selects the
		// page. Ids other than these two are ignored.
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
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Positions 0 and 1 map to the same button ids that the click listeners and
		// onCheckedChanged use.
		switch (arg0) {
		case 0:
			radioGroup.check(R.id.hbtj);
			break;
		case 1:
			radioGroup.check(R.id.hbfl);
			break;
		}
	}

}
