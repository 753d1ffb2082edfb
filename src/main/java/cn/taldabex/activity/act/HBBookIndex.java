/*
 * Shows one book's detail screen. It reads the book id from the launching intent and posts it to
 * the API to fetch the book info, recommendations, categories and the first page of reviews, then
 * fills three panes that a radio group switches between. A footer link fetches further review
 * pages by incrementing pageIndex and running the same DetailTask again; the task branches on
 * pageIndex to choose the endpoint and how to merge the results. Submitting a review or a favorite
 * runs as its own background task, and a successful review resets pageIndex to 0 and reloads
 * everything. The recommendation grid and the comment list sit inside a scroll view, so their
 * heights are computed by hand, and the tab bar is moved between two containers as the scroll
 * passes the top layout.
 */
package cn.taldabex.activity.act;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.MyScrollView;
import cn.taldabex.defineview.ReviewDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class HBBookIndex extends BasicFragmentActivity implements MyScrollView.OnScrollListener {
	/**
	 * Book id from the intent extra "id". Every request in this screen sends it.
	 */
	private int bookId;

	private LinearLayout topLayout;
	private LinearLayout detailView;
	private View indexView;
	private RelativeLayout commentView;

	private TextView footerHint;

	private MyScrollView scrollView;
	private RelativeLayout topView;
	private RelativeLayout middleView;

	/**
	 * Pixel bottom of topLayout, filled in by onWindowFocusChanged. onScroll compares the scroll
	 * offset against it to decide where the tab bar goes.
	 */
	private int topLayoutBottom;
	private ProgressBar footerProgress;

	private RelativeLayout footerView;

	private RadioGroup tabGroup;

	/**
	 * 0 means a full load of info, recommendations and the first review page. Any value above 0
	 * means one extra review page to append.
	 */
	private int pageIndex = 0;

	private ListView commentListView;
	private GridView recommendGrid;
	private CommentAdapter commentAdapter;

	/**
	 * These fields hold the parsed response. The adapters read the array fields directly on every
	 * call, so reassigning a field changes what the matching adapter shows on its next refresh.
	 */
	private JSONObject responseJson;
	private JSONObject reviewsJson;
	private JSONObject infoJson;
	private JSONArray recommendArray;
	private JSONArray commentArray;
	private JSONArray cateArray;

	private int reviewPages;// 评论总页数

	private List<Integer> commentLengths = new ArrayList<Integer>();// 记录每个评论长度，相对比较精确设置listview高度

	private void bindActionButtons() {

		// The two buttons are looked up from the activity layout. The review button opens a
		// dialog, and the collect button sends a favorite request.
		TextView collect = (TextView) activity.findViewById(R.id.collect);
		ImageView dedpingBtn = (ImageView) activity
				.findViewById(R.id.dianpingBtn);

		dedpingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ReviewDialog(activity, bookId, new ReviewDialog.OnReviewCommitListener() {

					@Override
					public void onCommit(int score, String content) {
						// AsyncTask parameters here are Strings, so the score is turned into text.
						// It is passed first because ReviewTask reads str[0] as the mark and
						// str[1] as the content.
						new ReviewTask().execute(score + "", content);
					}
				}).show();

			}
		});

		collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 是否登陆
				if (AppUtils.isLoggedIn(activity)) {
					// 提交收藏
					new FavoriteTask().execute("");
				} else {
					// A user who is not logged in is sent to the login screen and no request is
					// made.
					AppUtils.openActivity(activity, UserLoginActivity.class);
				}
			}
		});
	}

	/**
	 * 收藏
	 */
	private class FavoriteTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs the second only
		 * after the first finishes, so the result travels through this field and the task returns
		 * null.
		 */
		JSONObject response;
		LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... str) {
			ApiClient apiClient = new ApiClient(activity);

			UserDataStore userDataStore = new UserDataStore(activity);

			try {

				// The session token and user id come from UserDataStore, and the book id goes in
				// as aid. Any exception leaves response null, so no toast is shown.
				String urlString = "SetFavoriteBy&token="
						+ userDataStore.getString("sid") + "&userid="
						+ userDataStore.getString("uid") + "&from=H&aid="
						+ bookId;
				response = apiClient.fetchJson(urlString);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			AppUtils.dismissLoadingDialog(dialog);
			if (response != null) {
				// error为0时成功，非零是失败
				if (response.optInt("error", 1) == 0) {
					AppUtils.showToast(activity,
							response.optString("msg", "收藏成功"));
				} else {
					AppUtils.showToast(activity,
							response.optString("msg", "收藏失败"));
				}

			}

		}
	}

	/**
	 * 点评：星级和内容，成功后重新加载评论
	 */
	private class ReviewTask extends AsyncTask<String, Void, JSONObject> {
		LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected JSONObject doInBackground(String... str) {
			ApiClient apiClient = new ApiClient(activity);
			UserDataStore userDataStore = new UserDataStore(activity);
			MultipartEntity mEntity = apiClient.createEntity();
			try {
				// Both parts are encoded as UTF-8 so Chinese review text survives the multipart
				// post.
				mEntity.addPart("mark", new StringBody(str[0], Charset.forName("UTF-8")));
				mEntity.addPart("content", new StringBody(str[1], Charset.forName("UTF-8")));
				return apiClient.postJson("SetHbReview&token=" + userDataStore.getString("sid") + "&userid="
						+ userDataStore.getString("uid") + "&id=" + bookId, mEntity);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			AppUtils.dismissLoadingDialog(dialog);
			// A null response means the request threw, and the dialog is only dismissed. The
			// server message is shown whether or not the review succeeded.
			if (response != null) {
				AppUtils.showToast(activity, response.optString("msg"));
				if (response.optInt("error", 1) == 0) {
					// Resetting to 0 makes DetailTask call the full-detail endpoint again. The
					// comment array is then replaced by the first page instead of having a page
					// appended.
					pageIndex = 0;
					new DetailTask().execute();
				}
			}
		}
	}

	@Override
	public void initViews() {
		// A missing extra yields the default 0, which is treated as invalid.
		bookId = getIntent().getIntExtra("id", 0);
		if (bookId == 0) {
			AppUtils.showToast(activity, "无效的传值类型");
			finish();
		}
		// The order matters here. The views must be found before listeners are attached to them
		// and before loading starts, because DetailTask's onPostExecute writes into them.
		findViews();// 初始化可变的View
		bindActionButtons();// 初始化点评与收藏按钮
		initTabListener();

		loadBookData();
	}

	private void initTabListener() {

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Exactly one of the three panes is visible after each tab change. commentView
				// holds both the list and its footer.
				switch (checkedId) {
				case R.id.pinglun: // 点击的是评论
					detailView.setVisibility(View.GONE);
					recommendGrid.setVisibility(View.GONE);
					commentView.setVisibility(View.VISIBLE);
					break;
				case R.id.xiangqing:// 点击的是详情
					detailView.setVisibility(View.VISIBLE);
					recommendGrid.setVisibility(View.GONE);
					commentView.setVisibility(View.GONE);
					break;
				case R.id.tuijian:// 点击的是推荐
					detailView.setVisibility(View.GONE);
					recommendGrid.setVisibility(View.VISIBLE);
					commentView.setVisibility(View.GONE);
					break;
				default:
					break;
				}

			}
		});

	}

	private void findViews() {

		scrollView = (MyScrollView) activity.findViewById(R.id.scrollview);
		scrollView.setOnScrollListener(this);

		topView = (RelativeLayout) activity.findViewById(R.id.top_view);
		// The pinned tab bar is added to topView while scrolling, so topView must draw above the
		// scrolling content.
		topView.bringToFront();
		middleView = (RelativeLayout) activity.findViewById(R.id.middle_view);

		topLayout = (LinearLayout) activity.findViewById(R.id.top_layout);

		// Focus is given to the top layout at startup, so it starts there rather than on a list
		// further down in the scroll view.
		topLayout.setFocusable(true);
		topLayout.setFocusableInTouchMode(true);
		topLayout.requestFocus();

		// This single inflated instance is what onScroll moves between middleView and topView.
		// tabGroup is looked up inside it, so the tab listener travels with it.
		indexView = LayoutInflater.from(activity).inflate(
				R.layout.act_hbbook_index_view, null);
		middleView.addView(indexView);

		tabGroup = (RadioGroup) indexView.findViewById(R.id.hbbook_group);

		commentListView = (ListView) activity.findViewById(R.id.listview);

		detailView = (LinearLayout) activity.findViewById(R.id.xiangqing_view);

		recommendGrid = (GridView) activity.findViewById(R.id.tuijian_gridview);

		commentView = (RelativeLayout) activity.findViewById(R.id.listview_view);

		// 页脚
		footerView = (RelativeLayout) activity.findViewById(R.id.foodview);

		footerHint = (TextView) activity
				.findViewById(R.id.xlistview_footer_hint_textview); // 加载更多

		footerProgress = (ProgressBar) activity
				.findViewById(R.id.xlistview_footer_progressbar);// progressbar

		// 页脚加载更多监听
		footerHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The progress bar replaces the link until the page arrives. onPostExecute swaps
				// them back.
				footerProgress.setVisibility(View.VISIBLE);
				footerHint.setVisibility(View.INVISIBLE);
				// The page number is incremented before the task runs. DetailTask reads it in
				// doInBackground to pick the endpoint and again in onPostExecute to pick the merge
				// path.
				pageIndex++;
				new DetailTask().execute();
			}

		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_hbbook_main;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle("图书详情");
		return topBar;
	}

	private void loadBookData() {
		// Without a network only a tip is shown, and no task runs.
		if (AppUtils.isNetworkAvailable(activity)) {
			new DetailTask().execute();
		} else {
			AppUtils.showNetworkErrorTip(activity);
		}
	}

	/**
	 * Loads the screen data. Page 0 returns info, interfix (recommendations) and a reviews object
	 * holding total and list. Later pages return only a top-level list of reviews.
	 */
	private class DetailTask extends AsyncTask<Void, Void, Void> {

		LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Cleared first so that a failed request leaves it null. onPostExecute then skips all
			// updates instead of reusing the previous response.
			responseJson = null;
			ApiClient apiClient = new ApiClient(activity);
			// 请求数据
			MultipartEntity mEntity = apiClient.createEntity();
			try {
				mEntity.addPart(
						"id",
						new StringBody(bookId + "", Charset.forName("UTF-8")));
				// 第一次加载
				if (pageIndex == 0) {
					responseJson = apiClient.postJson("GetHbArtById",
							mEntity);
				} else {
					// 加载分页数据
					mEntity.addPart(
							"page",
							new StringBody(pageIndex + "", Charset
									.forName("UTF-8")));

					// Later pages add a page field to the same id-only entity and call the reviews
					// endpoint.
					responseJson = apiClient.postJson("GetHbReviewsById",
							mEntity);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(dialog);
			if (responseJson != null) {
				// optInt defaults to 0 here, so a missing error field counts as success.
				if (responseJson.optInt("error") != 0) {
					AppUtils.showToast(activity,
							responseJson.optString("msg"));
				} else {
					if (pageIndex == 0) {

						// total is treated as a page count. It decides whether the footer appears
						// and when it hides again.
						reviewPages = responseJson.optJSONObject("reviews")
								.optInt("total");

						infoJson = responseJson.optJSONObject("info");

						// 图书推荐
						recommendArray = responseJson
								.optJSONArray("interfix");
						if (recommendArray != null) {
							recommendGrid
									.setAdapter(new RecommendAdapter());
							setGridViewHeight(activity, recommendGrid);
						}

						reviewsJson = responseJson.optJSONObject("reviews");

						commentArray = reviewsJson.optJSONArray("list");

						if (commentArray != null) {

							if (reviewPages != 0) {

								// The adapter is created once. Reloads after a review only notify
								// it, because it reads the replaced commentArray field anyway.
								if (commentAdapter == null) {
									commentAdapter = new CommentAdapter();
									commentListView.setAdapter(commentAdapter);

									setListViewHeight(activity,
											commentListView, commentLengths);

								} else {
									commentAdapter.notifyDataSetChanged();
									setListViewHeight(activity,
											commentListView, commentLengths);
								}
							}
							// The footer link is shown only when more than one page exists.
							if (reviewPages > 1) {
								footerView.setVisibility(View.VISIBLE);
							}
						}

						// 更新对应的数据
						showBookInfo(infoJson);

					} else {
						// 加载评论数据
						footerProgress.setVisibility(View.INVISIBLE);
						footerHint.setVisibility(View.VISIBLE);
						// pageIndex counts from 0. For example, with reviewPages = 3, loading
						// pageIndex 2 gives 2 + 1 >= 3, so the footer hides after the last page.
						if (pageIndex + 1 >= reviewPages) {
							footerView.setVisibility(View.GONE);
						}

						JSONArray appendArray = responseJson
								.optJSONArray("list");

						// The merged array replaces the field. notifyDataSetChanged then shows the
						// old and new items together.
						commentArray = AppUtils.appendJsonArray(
								commentArray, appendArray);

						commentAdapter.notifyDataSetChanged();// 更新数据

						// The height is recomputed after every append because the list does not
						// scroll inside the scroll view, so it must be tall enough for all rows.
						setListViewHeight(activity, commentListView,
								commentLengths);
					}
				}
			}
		}
	}

	private class CateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads cateArray on each call. showBookInfo only sets this adapter when that array is
			// non-null.
			return cateArray.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup arg2) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.xiangqing_cate_item, null);

			TextView cateName = (TextView) view.findViewById(R.id.cate);

			cateName
					.setText(cateArray.optJSONObject(postion).optString("f_name"));

			return view;
		}

	}

	private class RecommendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recommendArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			convertView = LayoutInflater.from(activity).inflate(
					R.layout.tuijian_grid_item, null);
			// Declared final so the click listener of this cell captures this row's item.
			final JSONObject jsonObject = recommendArray
					.optJSONObject(position);

			TextView bookName = (TextView) convertView
					.findViewById(R.id.book_name);

			ImageView bookImg = (ImageView) convertView
					.findViewById(R.id.book_img);

			bookName.setText(jsonObject.optString("f_name"));

			AppUtils.displayImage(activity, jsonObject.optString("f_picurl"),
					bookImg, null, 0);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Opens the linked item with type "H" and the recommendation's f_id.
					AppUtils.handleLinkClick(activity, "H", jsonObject.optString("f_id"));
				}
			});

			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class CommentHolder {
		ImageView avatarView;
		TextView nameView;
		TextView contentView;
		TextView timeView;
		RatingBar ratingView;

	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CommentHolder holder;
			// A null convertView means a fresh row, which is inflated with its parent for layout
			// params but not attached. Otherwise the holder is taken back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.act_pinglun_list_item, parent, false);
				holder = new CommentHolder();
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.user_img);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.user_content);

				holder.timeView = (TextView) convertView
						.findViewById(R.id.user_time);
				holder.ratingView = (RatingBar) convertView
						.findViewById(R.id.user_rating);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			JSONObject jsonObject = commentArray.optJSONObject(position);

			holder.nameView.setText(jsonObject.optString("f_uname"));

			holder.contentView.setText(jsonObject.optString("f_comment"));

			// 记录评论的长度
			while (commentLengths.size() <= position) {
				commentLengths.add(0);
			}
			commentLengths.set(position,
					jsonObject.optString("f_comment").length());

			holder.timeView
					.setText(AppUtils.formatTime(jsonObject.optString("f_timefield")));

			// f_mark is read as an int, so the rating bar shows whole stars.
			int star = jsonObject.optInt("f_mark");

			holder.ratingView.setRating(star);

			AppUtils.displayImage(activity,
					jsonObject.optString("f_avatar_img"), holder.avatarView, null, 0);
			return convertView;
		}
	}

	private void showBookInfo(JSONObject info) {

		if (info != null) {
			// 图书的类别处理
			cateArray = info.optJSONArray("cate");
			// The category grid is only given an adapter when the response has a cate array.
			if (cateArray != null) {
				GridView cateGrid = (GridView) activity
						.findViewById(R.id.xiangqing_gridview);
				cateGrid.setAdapter(new CateAdapter());
			}

			TextView content = (TextView) activity
					.findViewById(R.id.xiangqing_content);
			// 内容
			content.setText(Html.fromHtml(info.optString("f_introduction")));

			// 标题
			TextView titleView = (TextView) activity.findViewById(R.id.title);
			titleView.setText(info.optString("f_name", ""));

			TextView ageView = (TextView) activity.findViewById(R.id.age);
			ageView.setText(info.optString("age", ""));

			TextView authorView = (TextView) activity.findViewById(R.id.author);
			authorView.setText(info.optString("author", ""));

			TextView dataView = (TextView) activity.findViewById(R.id.data);
			dataView.setText(info.optString("publish_time", ""));

			int mark = info.optInt("f_mark");

			RatingBar ratingView = (RatingBar) activity
					.findViewById(R.id.ratingBar);
			ratingView.setRating(mark);

			// 显示图片
			ImageView picView = (ImageView) activity
					.findViewById(R.id.title_img);

			AppUtils.displayImage(activity, info.optString("f_picurl"),
					picView, null, 0);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// getBottom is only meaningful after layout. Reading it once the window gains focus
			// gives onScroll a laid-out threshold.
			topLayoutBottom = topLayout.getBottom();
		}
	}

	@Override
	public void onScroll(int scrollY) {
		if (scrollY >= topLayoutBottom) {
			// The parent checks keep the tab bar from being added while it still has a parent,
			// which addView rejects. They also skip needless moves on each scroll event.
			if (indexView.getParent() != topView) {
				middleView.removeView(indexView);
				topView.addView(indexView);
			}
		} else {
			if (indexView.getParent() != middleView) {
				topView.removeView(indexView);
				middleView.addView(indexView);
			}
		}
	}

	/**
	 * 
	 * 动态设置gridview的高度
	 */
	private static void setGridViewHeight(Activity activity, GridView gridView) {
		// 获取gridview的adapter
		ListAdapter listApter = gridView.getAdapter();

		DisplayMetrics dm = new DisplayMetrics();
		// Density converts dp spacing to pixels. At density 1.5, the 20 dp row gap becomes 30 px.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (listApter != null) {
			int totalHeight = 0;
			// Steps by three, so one item is measured per group of three, which is one per row
			// when the grid shows three columns. Seven items give i = 0, 3 and 6, which is three
			// rows.
			for (int i = 0, len = listApter.getCount(); i < len; i += 3) {
				// listAdapter.getCount()返回数据项的数目
				View listViewItem = listApter.getView(i, null, gridView);
				if (listViewItem != null) {
					// measure(0, 0) passes an unspecified spec for both axes, so the item reports
					// its natural size.
					listViewItem.measure(0, 0);
					// 计算子项View 的宽高
					// 统计所有子项的总高度
					totalHeight += (listViewItem.getMeasuredHeight() + (int) (dm.density * 20));
				}

			}
			// The summed height replaces the layout height so the grid shows all its rows inside
			// the scroll view.
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight;// 设置高度
			gridView.setLayoutParams(params);
		}

	}

	/**
	 * Measures every row to set a full height for a list nested in a scroll view. Calling getView
	 * for each position also fills lengths at that position before it is read below.
	 */
	private static void setListViewHeight(Activity activity, ListView listView,
			List<Integer> lengths) {
		// 获取listview的adapter
		ListAdapter listApter = listView.getAdapter();

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
	
		if (listApter != null) {
			int totalHeight = 0;
			for (int i = 0, len = listApter.getCount(); i < len; i++) {
				// listAdapter.getCount()返回数据项的数目
				View listViewItem = listApter.getView(i, null, listView);
				if (listViewItem != null) {
					listViewItem.measure(0, 0);
					// 计算子项View 的宽高
					// 统计所有子项的总高度
					totalHeight += listViewItem.getMeasuredHeight();
					// Unconstrained measuring does not wrap text, so 21 dp is added per whole 20
					// characters. For example, a 45-character comment gives 45/20 = 2 (integer
					// division), 2 * 21 = 42, and 42 * 2.0 density = 84 px, truncated to int by
					// the compound assignment.
					totalHeight += lengths.get(i)/20 * 21* density;
				}

			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight;// 设置高度
			listView.setLayoutParams(params);
		}

	}
}
