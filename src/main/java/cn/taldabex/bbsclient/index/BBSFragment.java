/*
 * Drives the forum home screen: a paged topic feed with a rotating banner in its header, and a
 * second list of six module sections that the user can switch to. initData runs initViews,
 * initAnimations, initFlashHeader and initList in that order, because initList attaches the header
 * built by initFlashHeader to the list found by initViews, and then calls onRefresh. IndexLoadTask
 * fetches page zero with the index content or a later page, and appends topics to bbsData, which
 * TopicAdapter renders and which is cached in UserDataStore. The receiver, GoodsTask and ShareTask
 * update shared row data and trigger refreshes after posting, replying, login and like actions.
 */
package cn.taldabex.bbsclient.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.activity.bbs.BBSPostingActivity;
import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.RoundedImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.taldabex.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.taldabex.framework.library.widget.autoscrollviewpager.ImagePagerAdapter;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for button clicks, feed item taps, pull-to-refresh and load-more, and
 * feed scrolling, so every callback below works on the same fields.
 */
public class BBSFragment extends BaseFragment implements OnClickListener,
		OnItemClickListener, XListView.OnXListViewListener,
		XListView.OnXScrollListener {
	private ApiClient apiClient;
	private TopicAdapter topicAdapter;
	/**
	 * Guards initList so the banner header is added to the feed only once; after the first call it
	 * stays false.
	 */
	private boolean head = true;
	private View mindex;
	/**
	 * Highest page index onLoadMore will request: with current_page at 200, the next request would
	 * be 201 > 200, so pages 0 through 200 can load.
	 */
	private int maxpage = 200;
	private String cateStr;
	private Long lastLoadTime = 0L;
	/**
	 * Zero-based page of the feed last requested; IndexLoadTask treats page 0 as a full refresh
	 * that also reloads categories and index content.
	 */
	private int current_page = 0;
	private UserDataStore prefs;
	/**
	 * Holds the "module" array from the index response; element i feeds the i-th of the six
	 * ModuleAdapters.
	 */
	private JSONArray items = new JSONArray();
	private ModuleAdapter mAdapter;
	private ModuleAdapter rAdapter;
	private ModuleAdapter lAdapter;
	private ModuleAdapter aAdapter;
	private ModuleAdapter sAdapter;
	private ModuleAdapter wAdapter;
	Button sfbt;
	Button sbpbt;
	Button sbbt;
	Button bbsPublishBt, toQuestionBt;
	private Activity activity;
	private BBSFragment fragment;
	private XListView lv;
	private XListView mainLv;
	private View actHead;
	private ListView mLv;
	private ListView rLv;
	private ListView lLv;
	private ListView aLv;
	private ListView sLv;
	private ListView wLv;
	private AutoScrollViewPager viewPager;
	private CirclePage indicator;
	private RelativeLayout relativelayout_bt;
	private JSONArray flashData;
	/**
	 * Accumulated feed topics shown by TopicAdapter; replaced by an empty array on each successful
	 * page-0 load and appended to on every page.
	 */
	private JSONArray bbsData;
	private FlashPagerAdapter adapter;
	/**
	 * Tracks whether the floating button group is in its open state; switch_button flips it and
	 * picks the rotation, slide and clickability that match.
	 */
	private boolean superShow = true;
	/**
	 * Lets onScroll show the back-to-top button only while the button group allows it; it is set
	 * false as the group closes and true only when the slide-in animation ends.
	 */
	private boolean selecttotopShow = true;
	/**
	 * True until the banner adapter is first built; afterwards page-0 loads call refreshFlash on
	 * the same adapter instead of initFlash.
	 */
	private boolean first = true;
	/**
	 * Holds the callback from the most recent comment tap; the receiver runs it when a
	 * reply-success broadcast arrives, so only the latest tapped row gets its count raised.
	 */
	private Callbacks.Callback reply;
	private BBSPostingActivityRepyReceiver receiver = new BBSPostingActivityRepyReceiver();
	/**
	 * an1 and an2 rotate the button group between -180 and 0 degrees; vanout and vanin slide the
	 * back-to-top button down by 1.5 of its height and back.
	 */
	private RotateAnimation an1;
	private TranslateAnimation vanout;
	private RotateAnimation an2;
	private TranslateAnimation vanin;

	/**
	 * Inflates the fragment layout and wires its top bar; the activity field is taken from
	 * MainActivity.mainInstance rather than the activity argument.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.activity_home_main, container,
				false);
		this.fragment = this;
		this.activity = MainActivity.mainInstance;

		TextView title = (TextView) rv.findViewById(R.id.top_title);
		ImageView top_back = (ImageView) rv.findViewById(R.id.top_back);
		ImageView top_edit = (ImageView) rv.findViewById(R.id.top_edit);
		ImageView top_center_search = (ImageView) rv.findViewById(R.id.top_search);
		ImageView top_qiandao = (ImageView) rv.findViewById(R.id.top_qiandao);
		top_back.setVisibility(View.GONE);
		top_qiandao.setVisibility(View.GONE);
		top_center_search.setVisibility(View.VISIBLE);
		title.setText("亲子乐园");
		top_edit.setImageResource(R.drawable.top_edit_button);
		// Opens the posting screen when logged in, otherwise opens login with an "activity" extra
		// naming the posting screen's class.
		top_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Class<? extends Activity> cls = null;
				boolean loginstatus = NetUtil.checkLogin(BBSFragment.this.activity);
				if (loginstatus) {
					cls = cn.taldabex.activity.bbs.BBSPostingActivity.class;
					intent.setClass(BBSFragment.this.activity, cls);
				} else {

					intent.putExtra("activity",
							"cn.taldabex.activity.bbs.BBSPostingActivity");
					cls = cn.taldabex.activity.user.UserLoginActivity.class;
					intent.setClass(BBSFragment.this.activity, cls);
				}
				BBSFragment.this.activity.startActivity(intent);
			}

		});

		// The search icon opens the search screen without any login check.
		top_center_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Class<? extends Activity> cls = null;
				cls = cn.taldabex.activity.checkgoto.MoreSearchActivity.class;
				intent.setClass(BBSFragment.this.activity, cls);
				BBSFragment.this.activity.startActivity(intent);
			}

		});

		return rv;
	}

	/**
	 * initList depends on lv from initViews and on mindex from initFlashHeader, so these calls
	 * must keep this order before onRefresh starts the first load.
	 */
	@Override
	public void initData(Bundle savedInstanceState) {
		this.initViews();
		this.initAnimations();
		this.initFlashHeader();
		this.initList();
		onRefresh();
	}

	private void initList() {

		// Registers the broadcast receiver here, before any load, so posting and login broadcasts
		// reach this fragment; onDestroy removes it.
		this.registerReceiver();
		topicAdapter = new TopicAdapter(activity, lv);
		lv.setAdapter(topicAdapter);
		prefs = new UserDataStore(activity);
		apiClient = new ApiClient(activity);

		// Restores the feed and banner JSON cached by IndexLoadTask so content can be shown before
		// the network load finishes.
		String saveIndex = prefs.getString("newbbsIndex");
		String saveflashIndex = prefs.getString("newflashIndex");
		if (saveIndex != null) {
			try {
				// A parse failure leaves bbsData null; TopicAdapter.getCount treats null as zero
				// rows.
				this.bbsData = new JSONArray(saveIndex);
			} catch (JSONException e) {
			}
		} else {

			this.bbsData = new JSONArray();
		}
		if (saveflashIndex != null) {
			try {
				this.flashData = new JSONArray(saveflashIndex);
			} catch (JSONException e) {
			}
		} else {

			this.flashData = new JSONArray();
		}
		// Adds the banner header as a selectable header row, so feed item positions are shifted by
		// the header count.
		if (this.head) {
			this.head = false;
			lv.setHeaderDividersEnabled(false);
			lv.addHeaderView(mindex, null, true);
		}
	}

	private void initAnimations() {

		// Pivot at the right edge and 80 percent down the group; fill-after keeps the end angle
		// once the one-second rotation finishes.
		an1 = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.8f);
		an1.setDuration(1000);
		an1.setFillAfter(true);
		an2 = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.8f);
		an2.setDuration(1000);
		an2.setFillAfter(true);
		// Moves from its own position to 1.5 times its height below over 500 ms; vanin plays the
		// reverse.
		vanout = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1.5f);
		vanout.setDuration(500);
		vanin = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				1.5f, Animation.RELATIVE_TO_SELF, 0);
		vanin.setDuration(500);
	}

	/**
	 * Builds the banner header view; the pager's height is 3/8 of the screen width, for example
	 * 1080 px wide gives 405 px tall.
	 */
	private void initFlashHeader() {
		mindex = ((LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.bbs_new_index_fragment_view, null);
		this.viewPager = (AutoScrollViewPager) mindex
				.findViewById(R.id.index_viewpager);
		int scaleWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		this.viewPager.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, scaleWidth * 3 / 8));

		this.indicator = (CirclePage) mindex.findViewById(R.id.indicator);

	}

	/**
	 * Views are looked up in the host activity's layout, not the fragment's own view, so the
	 * activity must already contain these ids when initData runs.
	 */
	private void initViews() {
		mainLv = (XListView) activity.findViewById(R.id.home_xlistview);
		lv = (XListView) activity.findViewById(R.id.new_listView);
		relativelayout_bt = (RelativeLayout) activity
				.findViewById(R.id.relativelayout_bt);
		// The feed supports load-more; it is turned off when a page returns no topics and turned
		// back on by onRefresh.
		lv.setPullLoadEnable(true);
		lv.setXListViewListener(this);
		lv.setHeaderDividersEnabled(false);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(this);

		bbsPublishBt = (Button) activity.findViewById(R.id.button_publish);
		toQuestionBt = (Button) activity.findViewById(R.id.button_question);
		sfbt = (Button) activity.findViewById(R.id.bt_switch_fragment);
		sbbt = (Button) activity.findViewById(R.id.switch_button);
		sbpbt = (Button) activity.findViewById(R.id.select_totop_button);
		sbpbt.setOnClickListener(this);
		sbbt.setOnClickListener(this);
		bbsPublishBt.setOnClickListener(this);
		toQuestionBt.setOnClickListener(this);
		sfbt.setOnClickListener(this);

		// The module list only refreshes; its content sits entirely in the actHead header, so it
		// gets a null adapter and no load-more.
		mainLv.setPullLoadEnable(false);
		mainLv.setDividerHeight(0);
		actHead = LayoutInflater.from(activity).inflate(
				R.layout.activity_home, null);
		mainLv.addHeaderView(actHead);
		mainLv.setXListViewListener(this);
		mainLv.setAdapter(null);
		mLv = (ListView) actHead.findViewById(R.id.motherList);
		rLv = (ListView) actHead.findViewById(R.id.readList);
		lLv = (ListView) actHead.findViewById(R.id.liveList);
		aLv = (ListView) actHead.findViewById(R.id.ActList);
		sLv = (ListView) actHead.findViewById(R.id.resList);
		wLv = (ListView) actHead.findViewById(R.id.webList);
	}

	/**
	 * Unregistering is wrapped because it throws when the receiver is not registered; any such
	 * exception is swallowed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}

	}

	/**
	 * Called for pull-to-refresh on either list, from initData and from the receiver; without a
	 * network it only shows the error.
	 */
	@Override
	public void onRefresh() {
		boolean network = AppUtils.isNetworkAvailable(activity);
		if (network) {
			lastLoadTime = System.currentTimeMillis();
			// Resetting to page 0 makes IndexLoadTask reload categories and index content and
			// replace bbsData rather than append.
			this.current_page = 0;
			lv.setPullLoadEnable(true);
			new IndexLoadTask().execute("");
		} else {
			AppUtils.showNetworkError(activity);
		}
	}

	/**
	 * Advances current_page before starting the task; past maxpage or offline, it only stops the
	 * load-more indicator.
	 */
	@Override
	public void onLoadMore() {
		if ((this.current_page + 1) > maxpage) {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							}).show();
			lv.stopLoadMore();
		} else {
			boolean network = AppUtils.isNetworkAvailable(activity);
			if (network) {
				this.current_page++;
				new IndexLoadTask().execute("");
			} else {
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
				lv.stopLoadMore();
			}
		}
	}

	/**
	 * View holder for the module rows, cached on each row's tag so recycled rows skip the
	 * findViewById calls.
	 */
	class ListItemHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView ping;
		TextView read;
		TextView today;
	}

	/**
	 * Adapter for one module section, backed by one JSONArray from the index "module" array;
	 * getItem and getItemId are not used by the row clicks.
	 */
	private class ModuleAdapter extends BaseAdapter {

		private JSONArray items;

		public ModuleAdapter(JSONArray items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView and its holder when given; every call rebinds all text fields and the
		 * click listener to the item at position.
		 */
		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {
			ListItemHolder holder = null;
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.home_list_mother, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.list_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.list_title);
				holder.ping = (TextView) convertView
						.findViewById(R.id.list_ping);
				holder.read = (TextView) convertView
						.findViewById(R.id.list_read);
				holder.today = (TextView) convertView
						.findViewById(R.id.list_today);
				holder.content = (TextView) convertView
						.findViewById(R.id.list_content);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}

			final JSONObject item = items.optJSONObject(position);
			holder.title.setText(item.optString("f_description"));
			String ruleStr = item.optString("f_rule");
			// Rules longer than 18 characters are cut to their first 17 plus "...", so a
			// 25-character rule shows as 20 characters.
			if (ruleStr.length() > 18) {
				ruleStr = ruleStr.substring(0, 17) + "...";
			}
			holder.content.setText(ruleStr);
			holder.ping.setText(" " + item.optString("f_reviews"));
			holder.read.setText(" " + item.optString("f_threads"));
			holder.today.setText(item.optString("f_todayreviews"));

			AppUtils.loadImage(activity, item.optString("f_picurl"),
					holder.icon, null, 0);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// fid is sent as a string and pid as an int, so the list screen must read them
					// with matching types.
					intent.putExtra("fid", "" + item.optInt("f_id"));
					intent.putExtra("pid", item.optInt("f_parent_id"));
					intent.setClass(activity,
							cn.taldabex.activity.bbs.BBSListActivity.class);
					activity.startActivity(intent);

				}
			});
			return convertView;
		}

	}

	/**
	 * Handles the floating buttons; the publish and question cases share the login gate, where an
	 * unlogged user is sent to login with the posting screen's class name as the "activity" extra.
	 */
	@Override
	public void onClick(View v) {
		Class<? extends Activity> cls = null;
		LoadingDialog dialog;
		switch (v.getId()) {
		// Toggles which of the two lists is visible; the loading dialog is dismissed after 500 ms
		// on the main thread.
		case R.id.bt_switch_fragment:
			dialog = AppUtils.showLoading(activity);
			if (lv.getVisibility() == ListView.VISIBLE) {
				lv.setVisibility(View.GONE);
				mainLv.setVisibility(View.VISIBLE);
			} else {
				lv.setVisibility(View.VISIBLE);
				mainLv.setVisibility(View.GONE);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AppUtils.dismissLoading(dialog);
				}

			}, 500);
			break;
		case R.id.button_publish:
			Intent intent = new Intent();
			intent.putExtra("title", "");
			// Passes cateStr, which may be null; the question case below instead sends f_help set
			// to "1" and no category.
			intent.putExtra("cateStr", cateStr);
			intent.putExtra("is_form_bbs_publish_bt", true);
			boolean loginstatus = AppUtils.isLogin(activity);
			if (loginstatus) {
				cls = BBSPostingActivity.class;
				intent.setClass(activity, cls);
			} else {
				intent.putExtra("activity",
						"cn.taldabex.activity.bbs.BBSPostingActivity");
				cls = UserLoginActivity.class;
				intent.setClass(activity, cls);
			}
			activity.startActivity(intent);
			break;
		case R.id.button_question:
			intent = new Intent();
			intent.putExtra("title", "");
			intent.putExtra("is_form_bbs_publish_bt", true);
			intent.putExtra("f_help", "1");
			loginstatus = AppUtils.isLogin(activity);
			if (loginstatus) {
				cls = BBSPostingActivity.class;
				intent.setClass(activity, cls);
			} else {
				intent.putExtra("activity",
						"cn.taldabex.activity.bbs.BBSPostingActivity");
				cls = UserLoginActivity.class;
				intent.setClass(activity, cls);
			}
			activity.startActivity(intent);
			break;
		// Jumps the feed back to its first row, the banner header.
		case R.id.select_totop_button:
			lv.setSelection(0);
			break;
		case R.id.switch_button:
			// Opening: enables the three action buttons, rotates the group with an1 and slides the
			// back-to-top button out, hiding it when the slide ends.
			if (this.superShow) {
				bbsPublishBt.setClickable(true);
				toQuestionBt.setClickable(true);
				sfbt.setClickable(true);
				if (relativelayout_bt != null) {
					relativelayout_bt.startAnimation(an1);
				}
				this.superShow = false;
				sbbt.setBackgroundResource(R.drawable.bbs_switch_button_close);
				vanout.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						fragment.sbpbt.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

				});
				sbpbt.startAnimation(vanout);
				// Cleared at once so onScroll cannot reshow the button during or after the
				// slide-out.
				this.selecttotopShow = false;

			} else {
				// Closing: disables the action buttons, rotates back with an2 and slides the
				// back-to-top button in; selecttotopShow is restored only in onAnimationEnd.
				bbsPublishBt.setClickable(false);
				toQuestionBt.setClickable(false);
				sfbt.setClickable(false);
				if (relativelayout_bt != null) {
					relativelayout_bt.startAnimation(an2);
				}
				vanin.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						fragment.sbpbt.setVisibility(View.VISIBLE);
						fragment.selecttotopShow = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

				});
				sbpbt.startAnimation(vanin);
				this.superShow = true;
				sbbt.setBackgroundResource(R.drawable.bbs_switch_button);

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the detail screen for a tapped feed topic; only taps on the feed list are handled.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject item = null;
		Intent intent;
		Class<? extends Activity> cls = null;
		switch (parent.getId()) {
		case R.id.new_listView:
			boolean network = AppUtils.isNetworkAvailable(activity);
			if (network) {
				// Uses id rather than position: the header-wrapping adapter reports the data index
				// for topic rows and -1 for header rows, and optJSONObject(-1) returns null, so
				// header taps stop here.
				item = bbsData.optJSONObject((int) id);
				if (item == null) {
					break;
				}
				intent = new Intent();
				intent.putExtra("f_user_id", item.optString("f_user_id"));
				intent.putExtra("aid", "" + item.optInt("f_id"));
				// The category extra is added only when cateStr is non-empty; f_id is sent as aid
				// (from optInt) and as eid and cid (from optString).
				if (this.cateStr != null && this.cateStr.length() != 0) {
					intent.putExtra("cateStr", this.cateStr);
				}
				intent.putExtra("eid", item.optString("f_id"));
				intent.putExtra("cid", item.optString("f_id"));
				cls = BBSWebInfoActivity.class;
				intent.setClass(activity, cls);
				activity.startActivity(intent);
			} else {
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onXScrolling(View view) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Hides the back-to-top button while the first row is visible and otherwise shows it, unless
	 * the button group has suppressed it.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0) {
			this.sbpbt.setVisibility(View.GONE);
		} else {
			if (this.selecttotopShow)
				this.sbpbt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the banner adapter once, looping with a 5-second interval; auto-scroll and the
	 * indicator start only with more than one banner, so a single banner stays still. Callers only
	 * reach this with a non-empty flashData.
	 */
	public void initFlash() {
		first = false;
		adapter = new FlashPagerAdapter(activity, true, flashData);
		viewPager.setAdapter(adapter);
		indicator.setCount(flashData.length());
		viewPager.setCycle(true);
		viewPager.setInterval(5000);
		if (flashData.length() > 1) {
			viewPager.startAutoScroll();
			indicator.setVisibility(View.VISIBLE);
		}
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Shows the header advert and opens its link target from f_from and f_art_id on tap.
	 */
	public void showAd(final JSONObject item) {
		ImageView ad = (ImageView) actHead.findViewById(R.id.adImg);
		ad.setVisibility(View.VISIBLE);
		AppUtils.loadImage(activity,
				item.optString("f_picurl"), ad, null, 0);
		ad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppUtils.openLink(activity, item.optString("f_from"),
						item.optString("f_art_id"));
			}

		});
	}

	/**
	 * Reuses the existing banner adapter by replacing its data, items and count together, since
	 * getPosition divides by count; the indicator is resized to match.
	 */
	private void refreshFlash(JSONArray flashData) {
		adapter.setData(flashData);
		adapter.items = flashData;
		adapter.count = flashData.length();
		indicator.setCount(flashData.length());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Listens for publish success, reply success and a general app action carrying a "msg" extra;
	 * the receiver dispatches on these three.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				"cn.taldabex.bbsclient.BBS.BBSPostingActivity.PublishPostSuccess");
		filter.addAction("cn.taldabex.bbsclient.BBS.BBSPostingActivity.replyPostSuccess");
		filter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(activity, receiver, filter);
	}

	/**
	 * Loads one feed page in the background; on page 0 it also loads categories and index content,
	 * then onPostExecute fills the module lists, the banner and bbsData on the main thread.
	 */
	private class IndexLoadTask extends AsyncTask<String, Void, String> {

		LoadingDialog dialog;
		JSONObject category;
		JSONObject top;
		JSONObject childs;
		JSONObject topicList;
		JSONObject indexContent;
		/**
		 * Page size sent to the topic list request.
		 */
		private int limit = 30;

		@Override
		protected String doInBackground(String... arg0) {
			ApiClient apiClient = new ApiClient(activity);
			MultipartEntity params = apiClient.newParams();
			try {
				UserDataStore userUtils = new UserDataStore(activity);
				// A missing "top" or "childs" key throws JSONException, which skips both the index
				// request and the topic list request for this run.
				if (current_page == 0) {
					category = apiClient.request("GetTopicCategory", (MultipartEntity) null);
					top = category.getJSONObject("top");
					childs = category.getJSONObject("childs");
					userUtils.putJsonObject(top, "top");
					userUtils.putJsonObject(childs, "childs");
					indexContent = apiClient.post("GetTopicIndexContent", params);
				}
				// Anonymous and logged-in users without a stored uid are both sent as user id "0".
				String userid = "0";
				if (AppUtils.isLogin(activity)) {
					userid = userUtils.getString("uid");
				}
				if (userid == null || userid.length() < 1) {
					userid = "0";
				}
				params.addPart("userid", new StringBody(userid));
				params.addPart("page", new StringBody("" + current_page));
				params.addPart("limit", new StringBody("" + limit));
				params.addPart("clt", new StringBody("bbsclient"));
				topicList = apiClient.post("GetTWTopicList", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Results travel through the task's fields, not the return value, so any field left
			// null marks a failed request.
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Stops every refresh and load-more indicator first, so they end even when both
			// responses are null.
			AppUtils.dismissLoading(dialog);
			mainLv.stopRefresh();
			lv.stopRefresh();
			lv.stopLoadMore();
			// Index content only exists for page 0; a later page skips straight to appending
			// topics.
			if (indexContent != null && current_page == 0) {
				// Clears the feed so the topics that follow replace the old list instead of adding
				// to it.
				bbsData = new JSONArray();
				boolean error = indexContent.optInt("error") != 0;
				// A non-zero error returns early, so the topic list from this run is not appended
				// and the adapter is not notified.
				if (error) {
					AppUtils.showToast(activity, indexContent.optString("msg"));
					return;
				}
				items = indexContent.optJSONArray("module");
				flashData = indexContent.optJSONArray("flash");
				if (flashData != null)
					prefs.putString(flashData.toString(), "newflashIndex");
				JSONObject adItem = indexContent.optJSONObject("adment");
				if (adItem != null)
					showAd(adItem);
				if (flashData == null || flashData.length() == 0) {
					viewPager.setVisibility(ViewGroup.GONE);
				} else {
					viewPager.setVisibility(ViewGroup.VISIBLE);
				}
				// The first non-empty banner builds the adapter; later ones refresh it in place.
				if (flashData != null && flashData.length() > 0) {
					if (first) {
						initFlash();
					} else {
						refreshFlash(flashData);
					}
				}
				// Section order is fixed: elements 0 to 5 of the module array go to the mother,
				// read, live, act, res and web lists.
				mAdapter = new ModuleAdapter(items.optJSONArray(0));
				rAdapter = new ModuleAdapter(items.optJSONArray(1));
				lAdapter = new ModuleAdapter(items.optJSONArray(2));
				aAdapter = new ModuleAdapter(items.optJSONArray(3));
				sAdapter = new ModuleAdapter(items.optJSONArray(4));
				wAdapter = new ModuleAdapter(items.optJSONArray(5));
				mLv.setAdapter(mAdapter);
				rLv.setAdapter(rAdapter);
				lLv.setAdapter(lAdapter);
				aLv.setAdapter(aAdapter);
				sLv.setAdapter(sAdapter);
				wLv.setAdapter(wAdapter);
				// Each section is nested in the header of another list, so its height is set to
				// fit all rows after the adapter is attached.
				AppUtils.setListViewHeight(mLv);
				AppUtils.setListViewHeight(rLv);
				AppUtils.setListViewHeight(lLv);
				AppUtils.setListViewHeight(aLv);
				AppUtils.setListViewHeight(sLv);
				AppUtils.setListViewHeight(wLv);
			}
			// An empty or missing "topic" array is treated as the end of the feed: a dialog
			// appears and load-more is disabled until the next onRefresh.
			if (topicList != null) {
				JSONArray topics = topicList.optJSONArray("topic");
				if (topics == null || topics.length() == 0) {
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.cancel();
										}
									}).show();
					lv.stopLoadMore();
					lv.setPullLoadEnable(false);
				} else {
					for (int i = 0; i < topics.length(); i++) {
						try {
							bbsData.put(topics.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The whole accumulated feed is cached after each page, so the cache grows
					// with every page loaded.
					prefs.putString(bbsData.toString(), "newbbsIndex");

				}
				// Notified whenever a topic list arrived, including the empty case, so a page-0
				// refresh that cleared bbsData redraws.
				topicAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.showLoading(MainActivity.mainInstance);
		}
	}

	/**
	 * Banner adapter that keeps its own copies of the items and count so getPosition can map the
	 * looping pager's positions onto the data.
	 */
	class FlashPagerAdapter extends ImagePagerAdapter {

		private Activity activity;
		private JSONArray items;
		private boolean loop;
		private int count;
		private int width;

		public FlashPagerAdapter(Activity activity, boolean loop,
				JSONArray items) {
			super(activity, loop, items);
			width = activity.getWindowManager().getDefaultDisplay().getWidth();
			this.items = items;
			this.activity = activity;
			this.loop = loop;
			count = items.length();
		}

		/**
		 * In loop mode pager positions wrap by count, for example position 5 with 3 banners shows
		 * banner 2; count must be non-zero.
		 */
		private int getPosition(int position) {
			return this.loop ? position % count : position;
		}

		/**
		 * Inflates a new item only without convertView; the image starts at 3/8 of the screen
		 * width and is stretched with FIT_XY.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup container) {
			final FlashHolder holder;
			if (convertView == null) {
				holder = new FlashHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.flash_view_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.adv_image);
				holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width * 3 / 8));
				holder.image.setScaleType(ScaleType.FIT_XY);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.waiting_bar);
				convertView.setTag(holder);
			} else {
				holder = (FlashHolder) convertView.getTag();
			}

			// The click handler looks up the banner again through getPosition, so it follows the
			// item the view shows at click time.
			holder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String from = items.optJSONObject(getPosition(position))
							.optString("f_from");
					AppUtils.openLink(activity, from, items
							.optJSONObject(getPosition(position)).optString(
									"f_art_id")
							+ "");
				}

			});
			// URLs of one character or less are not loaded and show the default image instead.
			if (items.optJSONObject(getPosition(position))
					.optString("f_picurl").length() > 1)
				ImageLoader
						.getInstance()
						.displayImage(
								items.optJSONObject(getPosition(position))
										.optString("f_picurl"), holder.image,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String arg0,
											View arg1) {
									}

									@Override
									public void onLoadingFailed(String arg0,
											View arg1, FailReason arg2) {
									}

									@Override
									public void onLoadingComplete(String arg0,
											View arg1, Bitmap arg2) {
										// keep the image's aspect ratio at full width
										int height = (int) ((double) holder.image
												.getDrawable()
												.getMinimumHeight()
												/ holder.image.getDrawable()
														.getMinimumWidth()
												* width);
										// The new height is the drawable's height-to-width ratio
										// times the screen width, for example 300 by 750 at 1080
										// px gives 432 px; a zero result keeps the old height and
										// leaves the progress bar showing.
										if (height != 0) {
											holder.image
													.setLayoutParams(new RelativeLayout.LayoutParams(
															RelativeLayout.LayoutParams.MATCH_PARENT,
															height));
											holder.progress
													.setVisibility(View.GONE);
										}

									}

									@Override
									public void onLoadingCancelled(String arg0,
											View arg1) {
										if (holder.progress != null)
											holder.progress
													.setVisibility(View.GONE);
									}
								});
			else {
				// The fallback image keeps the 3/8-width layout set when the view was created.
				holder.image.setImageResource(R.drawable.default_long);
			}
			return convertView;
		}
	}

	/**
	 * Maps the pager's looping position onto the indicator, for example position 7 with 3 banners
	 * marks dot 1.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			position = position % flashData.length();
			indicator.setCurrentPage(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	private class FlashHolder {
		ImageView image;
		ProgressBar progress;
	}

	/**
	 * Carries the single onReply hook that the reply and like flows use to update a row after a
	 * server success.
	 */
	public interface Callbacks {

		public interface Callback {

			public void onReply(Message message);

		}

	}

	/**
	 * Feed adapter that renders bbsData directly; its own ArrayAdapter list stays empty, and
	 * getCount is overridden to read bbsData.
	 */
	public class TopicAdapter extends ArrayAdapter<Object> {
		private final Activity activity;

		public TopicAdapter(Activity activity, ListView listView) {
			super(activity, 0);
			this.activity = activity;
		}

		/**
		 * Inflates a fresh row on every call, so each row starts from the layout's default
		 * visibility and only the branches below change it.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row;
			row = ((LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.bbs_new_list_item, null);
			final RoundedImageView iconImage = (RoundedImageView) row
					.findViewById(R.id.iv_community_item_pic);
			final TextView uname = (TextView) row
					.findViewById(R.id.tv_community_name);
			final TextView timefield = (TextView) row
					.findViewById(R.id.tv_community_time);
			final TextView views = (TextView) row
					.findViewById(R.id.tv_community_guanzhu_num);
			final TextView textTitle = (TextView) row
					.findViewById(R.id.tv_community_title);
			final TextView textContent = (TextView) row
					.findViewById(R.id.tv_community_content);
			final TextView likes = (TextView) row
					.findViewById(R.id.tv_community_like);
			final TextView reviews = (TextView) row
					.findViewById(R.id.tv_community_comment);
			final TextView share = (TextView) row.findViewById(R.id.share);
			final LinearLayout layout_iv = (LinearLayout) row
					.findViewById(R.id.iv_linear);
			final LinearLayout layout_line_mid = (LinearLayout) row
					.findViewById(R.id.line_mid);
			final LinearLayout layout_line_small = (LinearLayout) row
					.findViewById(R.id.line_small);
			final ImageView item_pic_long = (ImageView) row
					.findViewById(R.id.iv_big);
			final ImageView item_pic_one = (ImageView) row
					.findViewById(R.id.iv_mid_one);
			final ImageView item_pic_two = (ImageView) row
					.findViewById(R.id.iv_mid_two);
			final ImageView item_pic_small_one = (ImageView) row
					.findViewById(R.id.iv_small_one);
			final ImageView item_pic_small_two = (ImageView) row
					.findViewById(R.id.iv_small_two);
			final ImageView item_pic_small_three = (ImageView) row
					.findViewById(R.id.iv_small_three);
			final LinearLayout dianzan_layout = (LinearLayout) row
					.findViewById(R.id.linearlayout_dianzan); // 点击事件
			final LinearLayout comment_layout = (LinearLayout) row
					.findViewById(R.id.linear_community_comment); // 点击事件
			final LinearLayout share_layout = (LinearLayout) row
					.findViewById(R.id.linear_share); // 点击事件
			final LinearLayout linearlayout_ad = (LinearLayout) row
					.findViewById(R.id.linearlayout_ad);
			final ImageView iv_dianzan = (ImageView) row
					.findViewById(R.id.iv_dianzan);
			final ImageView adImg = (ImageView) row
					.findViewById(R.id.bbs_item_adImg);

			// The item is read from bbsData at position, the same index that later callbacks use
			// to update counts.
			final JSONObject item = bbsData.optJSONObject(position);
			JSONObject adment;
			// getJSONObject throws when "adment" is absent; the exception is caught and the ad
			// views keep their layout defaults, while the rest of the row still binds.
			try {
				adment = item.getJSONObject("adment");
				if (adment == null || adment.length() == 0) {
					linearlayout_ad.setVisibility(View.GONE);
					adImg.setVisibility(View.GONE);
				} else {
					String picUrlString = adment.optString("f_picurl");
					if (picUrlString == null || picUrlString.length() <= 0
							|| picUrlString.equals("")) {
						linearlayout_ad.setVisibility(View.GONE);
						adImg.setVisibility(View.GONE);
					} else {
						linearlayout_ad.setVisibility(View.VISIBLE);
						adImg.setVisibility(View.VISIBLE);
						AppUtils.loadImage(activity,
								adment.optString("f_picurl"), adImg, null, 9);
						adImg.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								AppUtils.openLink(activity,
										adment.optString("f_from"), adment
												.optString("f_art_id"));
							}

						});
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The topic id as text, shared by the share, comment and like handlers below.
			final String aid = item.optInt("f_id") + "";
			// Sharing runs ShareTask for this topic only when a network is available.
			share_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean network = AppUtils.isNetworkAvailable(activity);
					if (network) {
						new ShareTask(aid).execute("");
					} else {
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					}
				}
			});
			// Opens the reply screen, or login first, and stores a callback in the reply field
			// that raises this row's f_reviews by one once a reply-success broadcast arrives.
			comment_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean network = AppUtils.isNetworkAvailable(activity);
					if (network) {
						Intent intent = new Intent();

						intent.putExtra("aid", aid);
						intent.putExtra("title", item.optInt("f_title"));
						boolean loginstatus = AppUtils.isLogin(activity);
						Class<? extends Activity> cls = null;
						if (loginstatus) {
							cls = BBSPostingActivity.class;
							intent.setClass(activity, cls);
						} else {
							intent.putExtra("activity",
									"cn.taldabex.activity.bbs.BBSPostingActivity");
							cls = UserLoginActivity.class;
							intent.setClass(activity, cls);
						}
						activity.startActivity(intent);
						reply = new Callbacks.Callback() {
							@Override
							public void onReply(Message result) {
								try {
									// f_reviews is stored as text, so it is parsed, incremented
									// and written back as text; for example "4" becomes "5".
									int replycounts = Integer
											.parseInt(bbsData
													.optJSONObject(position)
													.getString("f_reviews")) + 1;
									bbsData.optJSONObject(position).put(
											"f_reviews", replycounts + "");
									TopicAdapter.this.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					} else {
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					}
				}
			});
			uname.setText(item.optString("f_uname"));
			textContent.setText(item.optString("f_content") + "");
			// 浏览数
			views.setText(" " + item.optString("f_views"));
			// 点赞数
			likes.setText("  " + item.optString("f_likes"));
			// Only the exact string "0" shows the plain like icon; any other value shows the red
			// one.
			if (item.optString("f_is_goods").equals("0")) {
				iv_dianzan.setImageDrawable(getResources().getDrawable(
						R.drawable.bbs_item_dianzan));
			} else {
				iv_dianzan.setImageDrawable(getResources().getDrawable(
						R.drawable.bbs_item_dianjian_red));

			}
			// Like toggling needs network and login; without login it shows a toast and opens the
			// login screen instead of sending a request.
			dianzan_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean network = AppUtils.isNetworkAvailable(activity);
					if (network) {
						String changeStatus = null;
						// A row already liked ("1") sends "delete" and any other state sends
						// "add".
						if (item.optString("f_is_goods").equals("1")) {
							changeStatus = "delete";
						} else {
							changeStatus = "add";
						}
						boolean loginstatus = AppUtils.isLogin(activity);
						if (loginstatus) {
							new GoodsTask(aid, changeStatus,
									new Callbacks.Callback() {
										@Override
										public void onReply(Message result) {
											try {
												int dianzanNumbers = Integer
														.parseInt(bbsData
																.optJSONObject(
																		position)
																.getString(
																		"f_likes"));
												// Runs only after the server reports success, and
												// flips the stored state: likes "5" with f_is_goods
												// "0" become "6" and "1"; the reverse subtracts one.
												if (bbsData
														.optJSONObject(position)
														.getString("f_is_goods")
														.equals("0")) {
													dianzanNumbers++;
													bbsData.optJSONObject(
															position).put(
															"f_is_goods", "1");
												} else {
													bbsData.optJSONObject(
															position).put(
															"f_is_goods", "0");
													dianzanNumbers--;
												}
												bbsData.optJSONObject(position)
														.put("f_likes",
																dianzanNumbers
																		+ "");
												TopicAdapter.this.notifyDataSetChanged();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).execute("");
						} else {
							Toast.makeText(activity, "亲，您还未登陆，请先登录哦~",
									Toast.LENGTH_SHORT).show();
							AppUtils.openActivity(activity,
									cn.taldabex.activity.user.UserLoginActivity.class);
						}
					} else {
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					}
				}
			});
			// These replace the view count set above with the two-space prefix.
			reviews.setText("  " + item.optString("f_reviews"));
			views.setText("  " + item.optString("f_views"));
			String avatar = item.optString("f_avatar");
			timefield.setText("" + AppUtils.formatTime(item.optString("f_timefield")));
			JSONArray images = item.optJSONArray("f_images");
			// Picks a layout by image count: one fills the long image, two fill the middle pair,
			// three or more fill the small row with only the first three.
			if (images != null && images.length() > 0) {
				layout_iv.setVisibility(View.VISIBLE);
				if (images.length() == 1) {
					AppUtils.loadImage(activity,
							images.optString(0), item_pic_long,
							null, 0);
					item_pic_long.setVisibility(View.VISIBLE);
				}
				if (images.length() == 2) {
					AppUtils.loadImage(activity,
							images.optString(0), item_pic_one, null, 0);
					AppUtils.loadImage(activity,
							images.optString(1), item_pic_two, null, 0);
					layout_line_mid.setVisibility(View.VISIBLE);
				}
				if (images.length() >= 3) {
					AppUtils.loadImage(activity,
							images.optString(0), item_pic_small_one, null, 0);
					AppUtils.loadImage(activity,
							images.optString(1), item_pic_small_two, null, 0);
					AppUtils.loadImage(activity,
							images.optString(2), item_pic_small_three, null, 0);
					layout_line_small.setVisibility(View.VISIBLE);
				}
			}
			// A topic without a title hides the title view.
			if (item.optString("f_title") != null
					&& item.optString("f_title").length() > 0) {
				textTitle.setText(item.optString("f_title") + "");
			} else {
				textTitle.setVisibility(View.GONE);
			}
			// 设置头像，视网络状态、有无缓存来判断是否加载头像。
			if ((new UserDataStore(activity).getInt("isWifi") == 1 && AppUtils
					.getNetworkType(activity).equals("mobile"))
					|| avatar.length() == 0) {
				// Shows the placeholder when the stored isWifi setting is 1 while on a mobile
				// network, or when there is no avatar URL; otherwise a cached drawable keyed
				// "bbs_" plus the topic id is used before loading from the network.
				iconImage.setImageResource(R.drawable.no_pic);
			} else {
				Drawable cardpic = AppUtils.getCachedDrawable(activity, "bbs_"
						+ item.optString("f_id"));
				if (cardpic != null) {
					iconImage.setImageDrawable(cardpic);
				} else {
					AppUtils.loadImage(activity, avatar,
							iconImage, null, 0);
				}
			}
			return row;
		}// public View getView

		/**
		 * Counts rows from bbsData, so a null feed after a failed cache parse shows an empty list.
		 */
		@Override
		public int getCount() {
			return bbsData == null ? 0 : bbsData.length();
		}
	}

	/**
	 * Reacts to the three actions registered in registerReceiver: a new post refreshes and scrolls
	 * to the top, a reply runs the stored reply callback, and a login message refreshes.
	 */
	public class BBSPostingActivityRepyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.taldabex.bbsclient.BBS.BBSPostingActivity.PublishPostSuccess"
					.equals(intent.getAction())) {
				onRefresh();
				lv.setSelection(0);
			} else if ("cn.taldabex.bbsclient.BBS.BBSPostingActivity.replyPostSuccess"
					.equals(intent.getAction())) {
				// reply is null until some row's comment area has been tapped.
				if (reply != null)
					reply.onReply(null);
			} else if ("cn.taldabex.bbsclient".equals(intent.getAction())) {
				// The general action is expected to carry a "msg" extra; only "loginOK" and
				// "login" trigger a refresh.
				Bundle bundle = intent.getExtras();
				String msg = bundle.getString("msg");
				if (msg.equals("loginOK") || msg.equals("login")) {
					onRefresh();
				}
			}
		}
	}

	/**
	 * Fetches share details for one topic, then opens the share flow with the returned title,
	 * content, url and picture.
	 */
	private class ShareTask extends AsyncTask<String, Void, String> {
		JSONObject shareInfo;
		LoadingDialog dialog;
		private String aid;

		@Override
		protected String doInBackground(String... arg0) {
			return loadShareInfo(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			showShare(result);
		}

		public ShareTask(String aid) {
			this.aid = aid;
		}

		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoading(activity);
		}

		/**
		 * Stores the share source "T" and the topic id in UserDataStore before the request, then
		 * keeps the response in shareInfo for showShare.
		 */
		protected String loadShareInfo(String... arg0) {
			ApiClient apiClient = new ApiClient(activity);
			UserDataStore userUtils = new UserDataStore(activity);
			String from = "T";
			userUtils.putString(from, "sharefrom");
			userUtils.putString(aid, "shareid");
			try {
				MultipartEntity params = apiClient.newParams();
				params.addPart("from", new StringBody(from));
				params.addPart("id", new StringBody(aid));
				shareInfo = apiClient.submit("GetShareInfo&from", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showShare(String result) {
			AppUtils.dismissLoading(dialog);
			// A null shareInfo means the request threw, so a network-failure toast is shown; a
			// non-zero error shows the server message.
			if (shareInfo == null) {
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");

			} else {

				boolean error = shareInfo.optInt("error") != 0;
				if (error) {
					AppUtils.showToast(activity, shareInfo.optString("msg"));

				} else {
					JSONObject info = shareInfo.optJSONObject("info");
					AppUtils.share(activity,
							info.optString("title"),
							info.optString("content"),
							info.optString("url"), info.optString("picurl"));

				}
			}

		}
	}

	/**
	 * Sends a like or unlike for one topic and runs the callback only on a server success, so
	 * local counts change only after the server accepts.
	 */
	private class GoodsTask extends AsyncTask<String, Void, String> {
		private String act;
		Callbacks.Callback reply;
		private String topicid;
		JSONObject response;

		@Override
		protected String doInBackground(String... arg0) {
			return postGoods(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		public GoodsTask(String topicId, String act, Callbacks.Callback reply) {
			this.topicid = topicId;
			this.act = act;
			this.reply = reply;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Session fields come from prefs and the request uses the fragment's apiClient, both
		 * created in initList, so this task must only run after initData.
		 */
		protected String postGoods(String... arg0) {
			try {
				MultipartEntity params = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				params.addPart("userid",
						new StringBody(prefs.getString("uid")));
				params.addPart("sid", new StringBody(prefs.getString("sid")));
				params.addPart("code", new StringBody(prefs.getString("code")));
				params.addPart("btime",
						new StringBody(prefs.getString("btime")));
				params.addPart("topicid", new StringBody(this.topicid));
				params.addPart("act", new StringBody(this.act));
				response = apiClient.submit("TopicAddGoods", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * A null response does nothing; error 0 runs the callback, error 1 shows the server
		 * message, and any other code is ignored without feedback.
		 */
		protected void handleResult(String result) {
			if (response != null) {
				int errorType = response.optInt("error");
				if (errorType == 0 && reply != null) {
					this.reply.onReply(null);
				}
				String message = response.optString("msg");
				if (errorType == 1) {
					AppUtils.showMessage(activity, message);
				}
			}

		}
	}
}
