/*
 * Shows the users who passed for one item id, read from the "id" intent extra, as a list whose
 * rows each hold four avatar-and-name cells. initViews binds the views, requests the first page
 * and wires the search button. Paged replies come back through onIndexedResult, which replaces or
 * extends the shared passedList that PassedListAdapter reads. onBeforeInit resets to page 0 and
 * reloads, and onAfterInit asks for the next page while pages remain. A search uses its own
 * callback, swaps passedList for the matching rows and turns off both pull gestures, so paging
 * does not mix with search results.
 */
package cn.taldabex.activity.bbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSPassNameActivity extends BasicActivity implements JsonRequestTask.IndexedCallback,
		XListView.XListViewListener {

	private String activityId;
	private XListView listView;
	/**
	 * Flat array of user objects drawn by the adapter. It is replaced on refresh or search and
	 * grown in place on load-more, and the adapter reads whatever array this field holds at draw
	 * time.
	 */
	private JSONArray passedList;
	/**
	 * Page count taken from the last refresh reply's "total"; load-more stops once pageIndex + 1
	 * reaches it.
	 */
	private int totalPages;
	private PassedListAdapter adapter;
	/**
	 * Request indexes given to JsonRequestTask and handed back to the callbacks, telling which
	 * kind of request a reply belongs to.
	 */
	private int requestRefresh = 0, requestMore = 1, requestSearch = 2;
	private EditText keywordEdit;
	private TextView searchButton;
	private int indexedRequestType = 100;
	/**
	 * Zero-based page sent as "p"; onBeforeInit resets it and onAfterInit raises it before each
	 * load-more.
	 */
	private int pageIndex = 0;
	private UserDataStore settingsStore;
	/**
	 * Stored "isWifi" setting; when it is 1 and the device is not on Wi-Fi, avatars are not
	 * fetched and the default image is shown instead.
	 */
	private int networkType;
	private InputMethodManager inputMethodManager;

	@Override
	public int getLayoutId() {
		return R.layout.bbs_passname;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("已通过用户");
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public void initViews() {
		this.activityId = this.getIntent().getStringExtra("id");
		settingsStore = new UserDataStore(activity);
		networkType = settingsStore.getInt("isWifi");
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.bindViews();
		// The first page is requested here, and its reply arrives in onIndexedResult as a refresh.
		this.loadPassedList(requestRefresh, false, null);
		this.bindSearchButton();
	}

	private void bindSearchButton() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty keyword stops here with a toast and sends no request.
				if (keywordEdit.getText().length() == 0) {
					AppUtils.showToast(activity, "请先输入用户名或手机号");
				} else {
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						params.addPart("id", new StringBody(activityId));
						// The keyword part is encoded as UTF-8, and no "p" part is added, unlike
						// loadPassedList, so the search is not paged.
						params.addPart("keyword", new StringBody(keywordEdit.getText().toString(), Charset.forName("UTF-8")));
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					JsonRequestTask requestTask = new JsonRequestTask(activity, "GetActivityPassedList", params,
							requestSearch);
					requestTask.withMode(1);
					requestTask.withType("music");
					requestTask.setRequestType(indexedRequestType);
					// Search replies use this inline callback instead of the activity's
					// onIndexedResult, so they never pass through the refresh or load-more
					// branches.
					requestTask.withPageCallback(new JsonRequestTask.IndexedCallback() {

						@Override
						public void onIndexedResult(JSONObject response, int requestIndex) {
							listView.stopRefresh();
							listView.stopLoadMore();
							if (requestIndex == requestSearch) {
								if (response.optInt("error") != 0) {
									AppUtils.showMessageDialog(activity, response.optString("msg"));
								} else {
									JSONArray searchRows = response.optJSONArray("list");
									// An empty or missing list leaves the rows already on screen
									// and only shows a dialog.
									if (searchRows == null || searchRows.length() == 0) {
										AppUtils.showMessageDialog(activity, "暂未查询到任何结果~");
									} else {
										passedList = searchRows;
										if (adapter == null) {
											adapter = new PassedListAdapter();
											listView.setAdapter(adapter);
										}
										adapter.notifyDataSetChanged();
										// Both pull gestures are turned off so a later refresh or
										// load-more cannot overwrite or append to the search
										// results.
										listView.setPullLoadEnable(false);
										listView.setPullRefreshEnable(false);
									}
								}
							}
						}

					});

					requestTask.execute();

				}
			}
		});
	}

	/**
	 * Sends one page request for the current pageIndex and activity id, and the reply reaches
	 * onIndexedResult with requestIndex echoed back. Without a network it only shows a toast and
	 * sends nothing. A keyword part is added only when isSearch is true.
	 */
	private void loadPassedList(int requestIndex, boolean isSearch, String keyword) {
		if (AppUtils.isNetworkAvailable(activity)) {
			MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				if (isSearch) {
					params.addPart("keyword", new StringBody(keyword));
				}
				params.addPart("p", new StringBody("" + pageIndex));
				params.addPart("id", new StringBody(activityId));
				
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			JsonRequestTask requestTask = new JsonRequestTask(activity, "GetActivityPassedList", params, requestIndex);
			requestTask.withMode(1);
			requestTask.withType("music");
			requestTask.setRequestType(indexedRequestType);
			requestTask.withPageCallback(BBSPassNameActivity.this);

			requestTask.execute();

		} else
			AppUtils.showToast(activity, "请先检查您的网络~");
	}

	private void bindViews() {

		listView = (XListView) this.activity.findViewById(R.id.pass_gridView);
		// Load-more starts off and is turned on only when a refresh reports more than one page.
		listView.setPullLoadEnable(false);
		listView.setDividerHeight(0);
		listView.setXListViewListener(this);
		keywordEdit = (EditText) this.activity.findViewById(R.id.pass_edittext);
		searchButton = (TextView) this.activity.findViewById(R.id.pass_search);

	}

	/**
	 * Turns the flat passedList into rows of four cells, so row position p shows elements 4p to
	 * 4p+3.
	 */
	class PassedListAdapter extends BaseAdapter {

		/**
		 * Rounds up: 9 users give (9 + 3) / 4 = 3 rows, the last with one filled cell, and a null
		 * or empty list gives 0.
		 */
		@Override
		public int getCount() {
			// four users per row
			return passedList == null || passedList.length() == 0 ? 0 : (passedList.length() + 3) / 4;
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
			// Row views are recycled, and the holder found through the tag keeps the twelve child
			// views, so findViewById runs only when a row is first inflated.
			GridItemHolder holder;
			if (convertView == null) {
				holder = new GridItemHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.pass_grid_item, null);
				holder.avatarOne = (MyCircleImageView) convertView.findViewById(R.id.pass_gridview_img);
				holder.nameOne = (TextView) convertView.findViewById(R.id.pass_gridview_txt);

				holder.avatarTwo = (MyCircleImageView) convertView.findViewById(R.id.pass_gridview_imgTwo);
				holder.nameTwo = (TextView) convertView.findViewById(R.id.pass_gridview_txtTwo);

				holder.avatarThree = (MyCircleImageView) convertView.findViewById(R.id.pass_gridview_imgThree);
				holder.nameThree = (TextView) convertView.findViewById(R.id.pass_gridview_txtThree);

				holder.avatarFour = (MyCircleImageView) convertView.findViewById(R.id.pass_gridview_imgFour);
				holder.nameFour = (TextView) convertView.findViewById(R.id.pass_gridview_txtFour);

				holder.cellOne = (RelativeLayout) convertView.findViewById(R.id.pass_gridview_Lay);

				holder.cellTwo = (RelativeLayout) convertView.findViewById(R.id.pass_gridview_LayTwo);

				holder.cellThree = (RelativeLayout) convertView.findViewById(R.id.pass_gridview_LayThree);

				holder.cellFour = (RelativeLayout) convertView.findViewById(R.id.pass_gridview_LayFour);

				convertView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}
			// optJSONObject returns null past the end of the array, so in the last row of 9 users
			// (position 2) indexes 9 to 11 are null and those cells are hidden.
			JSONObject itemOne = passedList.optJSONObject(position * 4);
			JSONObject itemTwo = passedList.optJSONObject(position * 4 + 1);
			JSONObject itemThree = passedList.optJSONObject(position * 4 + 2);
			JSONObject itemFour = passedList.optJSONObject(position * 4 + 3);
			// A missing or empty object makes the cell INVISIBLE rather than GONE, so the
			// remaining cells keep their places in the row.
			if (itemOne != null && itemOne.length() != 0) {
				holder.cellOne.setVisibility(View.VISIBLE);
				holder.nameOne.setText(itemOne.optString("f_uname"));
				if (!AppUtils.isWifiConnected(activity) && networkType == 1) {
					holder.avatarOne.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.displayImage(activity, itemOne.optString("f_avatar"), holder.avatarOne,
							null, 0);
				}

			} else {
				holder.cellOne.setVisibility(View.INVISIBLE);
			}
			if (itemTwo != null && itemTwo.length() != 0) {
				holder.cellTwo.setVisibility(View.VISIBLE);
				holder.nameTwo.setText(itemTwo.optString("f_uname"));
				if (!AppUtils.isWifiConnected(activity) && networkType == 1) {
					holder.avatarTwo.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.displayImage(activity, itemTwo.optString("f_avatar"), holder.avatarTwo,
							null, R.drawable.default_userlogo);
				}

			} else {
				holder.cellTwo.setVisibility(View.INVISIBLE);
			}
			if (itemThree != null && itemThree.length() != 0) {
				holder.cellThree.setVisibility(View.VISIBLE);
				holder.nameThree.setText(itemThree.optString("f_uname"));
				if (!AppUtils.isWifiConnected(activity) && networkType == 1) {
					holder.avatarThree.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.displayImage(activity, itemThree.optString("f_avatar"), holder.avatarThree,
							null, R.drawable.default_userlogo);
				}

			} else {
				holder.cellThree.setVisibility(View.INVISIBLE);
			}
			if (itemFour != null && itemFour.length() != 0) {
				holder.cellFour.setVisibility(View.VISIBLE);
				holder.nameFour.setText(itemFour.optString("f_uname"));
				if (!AppUtils.isWifiConnected(activity) && networkType == 1) {
					holder.avatarFour.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.displayImage(activity, itemFour.optString("f_avatar"), holder.avatarFour,
							null, R.drawable.default_userlogo);
				}

			} else {
				holder.cellFour.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Holds the child views of one four-cell row and is stored as that row view's tag.
	 */
	class GridItemHolder {
		MyCircleImageView avatarOne;
		TextView nameOne;
		MyCircleImageView avatarTwo;
		TextView nameTwo;
		MyCircleImageView avatarThree;
		TextView nameThree;
		MyCircleImageView avatarFour;
		TextView nameFour;

		RelativeLayout cellOne, cellTwo, cellThree, cellFour;
	}

	/**
	 * Handles refresh and load-more replies. Both pull indicators are stopped first, whatever the
	 * outcome, and any non-zero "error" shows "msg" and changes nothing.
	 */
	@Override
	public void onIndexedResult(JSONObject response, int requestIndex) {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (response.optInt("error") != 0) {
			AppUtils.showMessageDialog(activity, response.optString("msg"));
		} else if (requestIndex == requestRefresh) {

			// Here "total" is read as a page count: with total 3, pull-load is enabled and
			// onAfterInit can then fetch pages 1 and 2.
			totalPages = response.optInt("total");
			if (totalPages > 1) {
				listView.setPullLoadEnable(true);
			}
			passedList = response.optJSONArray("list");
			// A new adapter is created and set only when the reply carries a list, which redraws
			// the list from the new array.
			if(passedList!=null){
				adapter = new PassedListAdapter();
				listView.setAdapter(adapter);
			}
			
		} else if (requestIndex == requestMore) {
			// New rows are written at indexes after the current end, so 20 existing rows plus 20
			// new ones become elements 0 to 39, and the existing adapter is then told to redraw.
			JSONArray rows = response.optJSONArray("list");
			int passedSize = passedList.length();
			for (int i = 0; i < rows.length(); i++) {
				try {
					passedList.put(passedSize + i, rows.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Restarts from page 0 as a refresh, which replaces the list and may turn pull-load back on.
	 */
	@Override
	public void onBeforeInit() {
		pageIndex = 0;
		loadPassedList(requestRefresh, false, null);
	}

	@Override
	public void onAfterInit() {
		// pageIndex is zero-based, so with totalPages 3 the check lets pageIndex go from 0 to 1
		// and from 1 to 2. At 2 it turns off pull-load and shows the last-page toast.
		if (pageIndex + 1 < totalPages) {
			pageIndex++;
			loadPassedList(requestMore, false, null);
		} else {
			listView.setPullLoadEnable(false);
			AppUtils.showToast(activity, "已经是最后一页了~");
		}
	}

	@Override
	public boolean needsSession() {
		return false;
	}


}
