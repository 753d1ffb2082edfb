/*
 * Shows a pull-to-refresh vertical list with an auto-scrolling image banner as its header.
 * initViews and each pull-down call onBeforeInit, which resets page to 0 and runs a HomeListTask
 * with a loading dialog; reaching the list end calls onAfterInit, which advances page and runs a
 * silent task. The task posts the page number to the server. On a response whose error is 0, it
 * builds the banner from info.commend once, then either fills the list on page 0 or swaps in the
 * end footer on later pages. The refreshing flag is shared by the refresh listener, onBeforeInit
 * and handleResult so the spinner is stopped when a request ends.
 */
package cn.taldabex.bbsclient.music;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.shop.ImagePagerAdapter;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.LogoutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.ClickableItemAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.HeaderFooterAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RecyclerViewHolder;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RefreshRecyclerView;
import cn.taldabex.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.taldabex.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioBookActivity extends BasicActivity implements View.OnClickListener{
	protected RefreshRecyclerView recyclerView;
	protected AutoScrollViewPager viewPager;
	protected CirclePage indicator;
	protected ImageView backButton;
	protected ImageView logoutButton;
	protected ImageView orderButton;
	View headView;
	
	/**
	 * Set only by the pull-to-refresh listener; cleared wherever the spinner is stopped, either on
	 * the no-network path or when the task handles its result.
	 */
	private boolean refreshing;
    /**
     * Read on the background thread in fetchHomeList when building the request, so it must hold
     * the target page before the task starts.
     */
    private int page = 0;
    
    Gson gson;
    List<String> items;
    private HomeListAdapter adapter;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Assigned before setupBanner reads its length; the page listener also uses its length to map
     * pager positions to indicator dots.
     */
    private JSONArray commendArray;
    /**
     * Stays true until setupBanner runs, so the banner is built and cached only from the first
     * successful response; later refreshes leave it unchanged.
     */
    private boolean firstLoad = true;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_audio_book;
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	@Override
	public void initViews() {
		// bindViews must run first because setupList uses recyclerView and headView; onBeforeInit
		// comes last since its task uses the configured adapter.
		bindViews();
		setupList();
		onBeforeInit();
	}
	/**
	 * 绑定控件
	 */
	private void bindViews() {
		recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerview);
		// Inflated without a parent; it becomes visible only once setupList adds it as the
		// adapter's header.
		headView = LayoutInflater.from(this).inflate(R.layout.activity_audio_book_home_head_view, null);
		backButton = (ImageView) findViewById(R.id.button_go_back);
		backButton.setOnClickListener(this);
		logoutButton = (ImageView) findViewById(R.id.exit_login_iv);
		logoutButton.setOnClickListener(this);
		orderButton = (ImageView) findViewById(R.id.my_order_iv);
		orderButton.setOnClickListener(this);
		viewPager = (AutoScrollViewPager) headView.findViewById(R.id.index_viewpager);
		indicator = (CirclePage) headView.findViewById(R.id.indicator);
	}
	/**
	 *    列表设置
	 */
	private void setupList() {
		gson = new Gson();
		// 列表上拉下拉监听 / 刷新与加载监听
		recyclerView.setOnRefreshListener(new RefreshRecyclerView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before loading so that either the no-network branch or handleResult knows to
				// stop the spinner.
				refreshing = true;
				onBeforeInit();
			}
		});
		// Starts with null data and load-more enabled; rows are supplied in handleResult when page
		// 0 succeeds.
		adapter = new HomeListAdapter(this, null, true);
		// 设置列表空View
		View view = LayoutInflater.from(this).inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
		adapter.setEmptyView(view);
		adapter.setLoadMoreLayout(R.layout.load_loading_layout);
		adapter.setLoadMoreListener(new HeaderFooterAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean enabled) {
				onAfterInit();
			}
		});
		// 点击事件
		adapter.setItemClickListener(new ClickableItemAdapter.OnItemClickListener<String>() {
			@Override
			public void onItemClick(RecyclerViewHolder holder, String data, int position) {
				// Each click broadcasts an addAndPlayMusic request with a fixed set of track
				// extras, then shows a toast and opens MediaPlayerMusicActivity.
				Intent intent = new Intent();
                intent.setAction("cn.taldabex.bbsclient");
                intent.putExtra("msg", "addAndPlayMusic");
                
                intent.putExtra("f_id", "693");
                intent.putExtra("f_name", "莫扎特：浪漫小夜曲");
                intent.putExtra("f_music_size", "05:54");
                intent.putExtra("f_file", "");
                intent.putExtra("isOnline", true);
                activity.sendBroadcast(intent);
                AppUtils.showToast(activity, "已经添加到播放器");
				AppUtils.openActivity(activity, MediaPlayerMusicActivity.class);
			}
		});
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(OrientationHelper.VERTICAL);
		recyclerView.setLayoutManager(manager);
		// The header is attached here, but the adapter is only set on the RecyclerView after the
		// first page loads.
		adapter.addHeaderView(headView);
		// 设置模拟数据
		items = new ArrayList<>();
		// These twelve strings, item--0 to item--11, are what page 0 displays; the server response
		// does not supply list rows.
		for (int i = 0; i < 12; i++) {
			items.add("item--" + i);
		}
	}
	
	/**
	 * 加载第一页数据
	 */
	@Override
	public void onBeforeInit() {
		// Reset before the network check, so a later load-more starts again from page 1 even if
		// this request never runs.
		page = 0;
		if (AppUtils.isNetworkAvailable(activity)) {
			new HomeListTask(false).execute("");
		} else {
			AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			if (refreshing) {
				refreshing = false;
				recyclerView.stopRefreshing();
			}
		}
	}
	/**
	 * 加载下一页数据
	 */
	@Override
	public void onAfterInit() {
		if (AppUtils.isNetworkAvailable(activity)) {
			// Incremented before the task runs so fetchHomeList sends the new value, e.g. 0
			// becomes 1 and the request carries "1"; without network page is left unchanged.
			page++;
			new HomeListTask(true).execute("");
		} else {
			AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
		}
	}
	
	@Override
	public boolean needsSession() {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_go_back){
			activity.finish();
		}else if(v.getId() == R.id.exit_login_iv){
			// Only builds and shows the confirmation dialog; any action on confirm lives inside
			// LogoutDialog.
			new LogoutDialog(activity)
					.setTitle("注销淘宝账号")
					.setContent("您是否要注销当前页面已登录的淘宝账号?")
					.setGoodText("确定")
					.setRefuseText("取消")
					.show();
		}else if(v.getId() == R.id.my_order_iv){
			
		}
	}
	/**
	 * 请求网络成功之后
	 */
	public void setupBanner() {
		firstLoad = false;
		// 设置列表顶部ViewPager
		pagerAdapter = new ImagePagerAdapter(this, true, commendArray);
		viewPager.setAdapter(pagerAdapter);
		// One indicator dot per banner entry; with cycling on and a 5000 ms interval the banner
		// advances every five seconds and wraps around.
		indicator.setCount(commendArray.length());
		viewPager.setCycle(true);
		viewPager.setInterval(5000L);
		viewPager.startAutoScroll();
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with stopAutoScroll in onPause so the banner scrolls only while the activity is
		// in the foreground.
		viewPager.startAutoScroll();
	}
	@Override
	public void onPause() {
		super.onPause();
		viewPager.stopAutoScroll();
	}
	
	/**
	 * HomeList列表适配器
	 */
	public class HomeListAdapter extends ClickableItemAdapter<String> {

		public HomeListAdapter(Context context, List<String> datas, boolean enableLoadMore) {
			super(context, datas, enableLoadMore);
		}

		@Override
		protected void convertItem(RecyclerViewHolder holder, String data, int position) {

		}

		@Override
		protected int getItemLayoutId() {
			return R.layout.activity_audio_book_list_item;
		}
	}
	/**
	 * 首页列表异步任务
	 *
	 */
	private class HomeListTask extends AsyncTask<String, Void, String> {
		/**
		 * Set on the background thread when the request throws, and read later in handleResult on
		 * the main thread.
		 */
		Boolean failed = false;
		private LoadingDialog loadingDialog;
		/**
		 * Parsed server response; stays null when the request throws.
		 */
		JSONObject result;
		/**
		 * Created in fetchHomeList and used in handleResult to store the banner array.
		 */
		UserDataStore cache;
		private boolean silent;
		
		/**
		 * 初始化
		 * @param silent 为true时不显示加载框
		 */
		public HomeListTask(boolean silent) {
			this.silent = silent;
		}
		
		@Override
		protected void onPreExecute() {
			if (!silent) {
				// Silent tasks leave loadingDialog null, and that null is what handleResult passes
				// to dismissLoadingDialog.
				loadingDialog = AppUtils.createLoadingDialog(activity);
			}
		}
		@Override
		protected String doInBackground(String... params) {
			// fetchHomeList returns null, so handleResult works from the result field rather than
			// from its parameter.
			return fetchHomeList(params);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		/**
		 * 结果处理
		 * @param result
		 */
		protected void handleResult(String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			if (refreshing) {
				refreshing = false;
				recyclerView.stopRefreshing();
			}
			// A thrown request also leaves this.result null, so both error toasts are shown in
			// that case.
			if (failed) {
				AppUtils.showToast(activity, "获取数据错误");
			}
			AppUtils.dismissLoadingDialog(loadingDialog);
			if (this.result == null) {
				AppUtils.showToast(activity, "获取数据错误");
			} else {
				// optInt yields 0 when "error" is missing, so a response without that key counts
				// as success.
				if (this.result.optInt("error") == 0) {
					try{
						if(AudioBookActivity.this.firstLoad){
							/**
							 * 获取Flash
							 */
							commendArray = new JSONArray();
							// getJSONObject and getJSONArray throw if info or commend is absent;
							// the catch below then also skips the list update for this response.
							commendArray = this.result.getJSONObject("info").getJSONArray("commend");
							// Caches the banner entries under the key "newflashIndex".
							cache.putJsonArray(commendArray, "newflashIndex");
							setupBanner();
						}
						/**
						 * 获取首页列表信息
						 */
						if (page == 0) {
							// Runs on every first-page load, re-setting the data and adapter and
							// restoring the loading footer that a later page may have replaced.
							adapter.setData(items);
							recyclerView.setAdapter(adapter);
							if (refreshing) {
								refreshing = false;
								recyclerView.stopRefreshing();
							}
							adapter.setLoadMoreLayout(R.layout.load_loading_layout);
						} else {
							// 答复里没有列表的后续内容
							adapter.setFooterLayout(R.layout.load_end_layout);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A non-zero error shows the server's msg text instead.
					AppUtils.showToast(AudioBookActivity.this, this.result.optString("msg"));
				}
			}
		}
		/**
		 * 获取列表数据
		 * @param params
		 */
		protected String fetchHomeList(String... params) {
			ApiClient client = new ApiClient(activity);
			// A single text part carries the page number as a decimal string, e.g. page 2 is sent
			// as "2".
			MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			cache = new UserDataStore(activity);
			try {
				param.addPart("page", new StringBody("" + page));
				result = client.postForJson("getHomeList", param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				failed = true;
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		@Override
		public void onPageSelected(int arg0) {
			if (commendArray.length() == 0) {
				indicator.setCurrentPage(0);
			} else {
				// Maps the pager position onto an indicator dot, e.g. with 3 entries position 7
				// gives 7 % 3 = 1; the empty check above avoids a modulo by zero.
				int selectItem = arg0 % commendArray.length();
				indicator.setCurrentPage(selectItem);
			}
		}
	}
}
