/*
 * Shows a header with a fixed title and a three-page pager in which each page is a new
 * SDSYFragment. inflateView configures the header inside this fragment's own view: it hides the
 * back, edit and topQd icons and makes the search icon open MoreSearchActivity. setUp then finds
 * the pager through MainActivity.mainInstance and attaches the adapter. The page-change and radio
 * callbacks are present but do nothing.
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.taldabex.activity.checkgoto.MoreSearchActivity;
import cn.taldabex.activity.rec.SDSYFragment;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.library.NoScrollViewPager;

public class RecFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener {
	private RecFragment self;
	private Activity activity;
	private ViewPager viewPager;

	@Override
	public View inflateView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.rec_activity_main, container, false);
		self = this;
		// The activity argument is ignored. The search click and initPager both use this static
		// instance, which must be non-null by the time they run.
		this.activity = MainActivity.mainInstance;
		
		TextView topTitle = (TextView) v.findViewById(R.id.top_title);
		ImageView topBack = (ImageView) v.findViewById(R.id.top_back);
		ImageView topEdit = (ImageView) v.findViewById(R.id.top_edit);
		ImageView topSearch = (ImageView) v.findViewById(R.id.top_search);
		ImageView topQd = (ImageView) v.findViewById(R.id.top_qiandao);
		
		topBack.setVisibility(View.GONE);
		topQd.setVisibility(View.GONE);
		topEdit.setVisibility(View.GONE);
		topSearch.setVisibility(View.VISIBLE);
		topTitle.setText("推荐");
		topSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(intent);
			}
		});

		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUp(Bundle savedInstanceState) {

		initPager();

	}

	private void initPager() {
		// The pager is found through the activity window rather than this fragment's view, and the
		// cast requires a NoScrollViewPager there.
		viewPager = (NoScrollViewPager) activity.findViewById(R.id.rec_viewpager);
		viewPager.setOnPageChangeListener(this);
		// This keeps the pages one position on either side of the current one alive; for example,
		// on page 1 both page 0 and page 2 stay.
		viewPager.setOffscreenPageLimit(1);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		viewPager.setAdapter(new RecPagerAdapter(fm));

		// Unlike the icon in inflateView, this lookup takes the first top_search in the activity's
		// hierarchy. It gives that view the same search launch and replaces any click listener it
		// had.
		ImageView topSearch = (ImageView) activity.findViewById(R.id.top_search);
		topSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	private class RecPagerAdapter extends FragmentPagerAdapter {
		public RecPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// The position is not used, so all three pages are separate but identical SDSYFragment
			// instances created without arguments.
			return new SDSYFragment();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

}
