/*
 * Shows the signed-in user's activity feed as a paged pull-to-refresh list. loadData fetches one
 * page in the background; onPageLoaded then either replaces dynamicArray (page 0) or appends to
 * it, and refreshList binds it to DynamicAdapter. pageIndex, totalPages, response and dynamicArray
 * are fields shared by the list listeners, the background task and the adapter. Tapping a row
 * opens a reply, a topic or another user's profile, chosen by the item's f_from code.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.bbs.BBSWebInfoHFActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDynamicFragment extends BaseFragment { // 动态信息列表

	private XListView listView;
	/**
	 * Holds the latest server reply; written on the background thread and read in onPageLoaded on
	 * the main thread.
	 */
	private JSONObject response;
	private DynamicAdapter adapter;
	/**
	 * Every item loaded so far across pages; DynamicAdapter and the click listener both index into
	 * it.
	 */
	private JSONArray dynamicArray;
	private Activity activity;
	/**
	 * Formatted time of the last accepted refresh, shown on the list header at the next refresh.
	 */
	private String refreshTimeText;
	private LayoutInflater inflater;
	/**
	 * Lets the empty-feed tip and toast appear at most once per created view.
	 */
	private boolean emptyTipEnabled;
	/**
	 * Used to ignore pull-to-refresh gestures less than 5000 ms after the previous one.
	 */
	private long lastRefreshMillis;
	private LinearLayout waitingLayout;
	/**
	 * Zero-based page index, sent to the server as parameter p.
	 */
	private int pageIndex = 0;
	/**
	 * Page count from the last reply's "total"; starts at 1 so the first load passes the guard in
	 * doInBackground.
	 */
	private int totalPages = 1;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, final Activity activity, Bundle savedInstanceState) {

		this.inflater = inflater;
		// Reset before initViews, because initViews calls loadData, which sends pageIndex.
		pageIndex = 0;
		this.activity = activity;
		view = inflater.inflate(R.layout.user_dynamic_listview, null);
		waitingLayout = (LinearLayout) view.findViewById(R.id.waiting_layout);
		initViews(new Bundle());
		// Set after initViews, but loadData is asynchronous, so onPageLoaded only runs later on
		// the main thread and sees this value.
		emptyTipEnabled = true;

		 listView.setOnItemClickListener(new
		 AdapterView.OnItemClickListener() {
		
		 @Override
		 public void onItemClick(AdapterView<?> adapterView, View itemView, int
		 position, long id) {
		
		 try {
		 // List positions are one ahead of dynamicArray indexes, so row 1 maps to item 0; an index
		 // of -1 makes getJSONObject throw, and the catch below handles it.
		 JSONObject resObj = dynamicArray.getJSONObject(position -1);
		
		 String f_from = resObj.optString("f_from");
		 JSONObject jsonObject = resObj.optJSONObject("f_data");
		
		 if (f_from.equalsIgnoreCase("R")) {
		
		 String aid = "" + jsonObject.getInt("topicid");
		 String rid = "" + jsonObject.getInt("reviewid");
		
		 Intent intent = new
		 Intent("bccsclient.action.RESPONSE");
		 intent.putExtra("aid", aid);
		 intent.putExtra("rid", rid);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.setClass(activity, BBSWebInfoHFActivity.class);
		 activity.startActivity(intent);
		
		 } else if (f_from.equalsIgnoreCase("T")) {
		 String aid = "" + jsonObject.getInt("topicid");
		 AppUtils.handleLinkClick(activity, f_from,
		 aid);
		
		 } else if(f_from.equalsIgnoreCase("U")){
		
		 // Only the first entry of touser is opened, even when the row lists several followed
		 // users.
		 JSONArray jsonArray = jsonObject.optJSONArray("touser");
		 final JSONObject jsonObject2 = jsonArray.getJSONObject(0);
		
		 Intent intent = new Intent();
		 intent.putExtra("uid", ""+jsonObject2.getInt("fid"));
		 intent.setClass(activity,UserOtherPersonInfo.class);
		 activity.startActivity(intent);
		 }
		
		 } catch (JSONException e) {
		 e.printStackTrace();
		 }
		
		 }
		 });

		return view;
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		listView = (XListView) view.findViewById(R.id.lv_focus_dynmic);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		lastRefreshMillis = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
		listView.setRefreshTime(refreshTimeText);

		loadData();

		listView.setXListViewListener(new XListView.XListViewListener() {

			@Override
			public void onRefresh() {

				// Example: a refresh at 0 ms followed by another pull at 3000 ms only closes the
				// spinner; a pull at 6000 ms reloads page 0.
				if (System.currentTimeMillis() - lastRefreshMillis < 5000) {
					listView.stopRefresh();
				} else {
					pageIndex = 0;

					// The header shows the time of the previous refresh; the new time is then
					// stored for the next one.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshMillis = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
					loadData();
				}
			}

			@Override
			public void onLoadMore() {

				// Example: with totalPages 3 and pageIndex 2, 3 >= 3, so the last-page dialog is
				// shown and nothing is requested.
				if (pageIndex+1 >= totalPages) {
					AppUtils.showMessageDialog(activity, "已经达到最后一页");
					listView.stopLoadMore();
				} else{
					if (AppUtils.isNetworkAvailable(activity)) {
						// Advanced before loading; onPageLoaded undoes this if the request fails.
						pageIndex++;
						loadData();
					}
				}
			}
		});
	}

	class ItemHolder {
		TextView timeView;
		TextView nameView;
		TextView contentView;
		TextView topicView;
		ImageView avatarView;
		ImageView photoView;
	}

	/**
	 * Renders dynamicArray, so it must only be built after onPageLoaded has assigned that array.
	 */
	public class DynamicAdapter extends BaseAdapter {
		private ItemHolder holder;

		@Override
		public int getCount() {
			return dynamicArray.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ItemHolder stored in their tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.user_dynamic_listview_new_item, null);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_dynamic_time_write);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name_content);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_user_content);
				holder.topicView = (TextView) convertView.findViewById(R.id.tv_user_content_topic);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_user_dynamicofphtoto);
				holder.photoView = (ImageView) convertView.findViewById(R.id.dynamic_img);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			try {
				JSONObject item = dynamicArray.getJSONObject(position);
				String time = AppUtils.formatTimeText(item.optString("f_timefield"));
				holder.timeView.setText(time);

				// An f_today value of 1 picks the first marker image; anything else, missing
				// included, picks the second.
				if (item.optInt("f_today") == 1) {
					holder.photoView.setImageResource(R.drawable.dynamic_img);
				} else {
					holder.photoView.setImageResource(R.drawable.dynamic_img2);
				}

				holder.nameView.setText(item.optString("f_uname"));

				// Cleared first because a recycled row would otherwise keep the previous item's
				// subject when this item sets none.
				holder.topicView.setText("");
				JSONObject f_data = item.optJSONObject("f_data");
				String from = item.optString("f_from");
				if (from.equalsIgnoreCase("U")) {

					JSONArray jsonArray = f_data.optJSONArray("touser");
					StringBuilder friendsName = new StringBuilder();
					// Builds a space-prefixed list of followed names; for names A and B the text
					// becomes "关注了 A B".
					for (int j = 0; j < jsonArray.length(); j++) {

						try {
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							friendsName.append(" " + jsonObject.optString("fname"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					String string = (String) holder.topicView.getText();
					if (string == null) {
						holder.contentView.setText("关注了" + friendsName.toString());
					} else {
						holder.contentView.setText("关注了" + friendsName.toString());
						holder.topicView.setText("");
					}

				} else if (from.equalsIgnoreCase("S")) {
					// A sign-in item shows its formatted "times" value, and its subject if one is
					// present.
					holder.contentView.setText("在" + AppUtils.formatDateTime(f_data.optString("times"))+ "完成签到啦!");

					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
						holder.topicView.setText(f_data.optString("subject"));
					}

				} else if (from.equalsIgnoreCase("R")) {
					holder.contentView.setText("回复了论坛帖");

					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
						holder.topicView.setText(f_data.optString("subject"));
					}

				} else if (from.equalsIgnoreCase("T")) {
					holder.contentView.setText("在论坛上发表了新帖!");

					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
						holder.topicView.setText(f_data.optString("subject"));
					}
				}
				// The image view is hidden when f_picurl is empty and reloaded when it is present,
				// so recycled rows don't keep an old picture.
				if (TextUtils.isEmpty(item.optString("f_picurl"))) {
					holder.avatarView.setVisibility(View.GONE);
				} else {
					holder.avatarView.setVisibility(View.VISIBLE);
					AppUtils.displayImage(activity, item.optString("f_picurl"), holder.avatarView,null,0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	public void loadData() { // 加载动态信息
		new AsyncTask<Void, Void, Void>() {

			private JSONArray items;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Cleared so that a skipped or failed request can't leave an earlier page's reply
				// in place.
				response = null;
				// When the requested page is past totalPages, no request is sent and response
				// stays null, which onPageLoaded treats as a failure.
				if (pageIndex + 1 <= totalPages) {
					ApiClient client = new ApiClient(activity);
					try {
						MultipartEntity parts = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

						UserDataStore store = new UserDataStore(activity);

						// Session values read from UserDataStore go with every request.
						parts.addPart("userid", new StringBody(store.getString("uid")));
						parts.addPart("sid", new StringBody(store.getString("sid")));
						parts.addPart("code", new StringBody(store.getString("code")));
						parts.addPart("btime", new StringBody(store.getString("btime")));
						parts.addPart("p", new StringBody("" + pageIndex));
						parts.addPart("clienttype", new StringBody("1"));
						response = client.request("GetFeedByUid", parts);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				return null;
			}

			// MainThred
			protected void onPostExecute(Void result) {

				onPageLoaded(result);
			};

			protected void onPageLoaded(Void result) {

				// On failure the spinners stop and pageIndex steps back, so the next load-more
				// asks for the same page again.
				if (response == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					if (pageIndex > 0) {
						pageIndex--;
					}
					return;
				}
				// A missing "total" becomes 0 through optInt.
				totalPages = response.optInt("total");
				items = response.optJSONArray("info");

				// Page 0 starts a new array, so a refresh drops everything loaded before; later
				// pages append.
				if (pageIndex == 0) {
					dynamicArray = new JSONArray();
				}

				if (items != null && items.length() >= 1) {
					for (int i = 0; i < items.length(); i++) {
						try {
							dynamicArray.put(items.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					refreshList();
					listView.setVisibility(View.VISIBLE);
					waitingLayout.setVisibility(View.GONE);
				} else {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.INVISIBLE);

					// The tip shows only when nothing has been loaded at all and it hasn't been
					// shown yet since createView.
					if((dynamicArray==null || dynamicArray.length() <1) && emptyTipEnabled){
						view.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
						AppUtils.showToast(activity, "您暂时没有动态信息");
						emptyTipEnabled = false;
					}
					if (dynamicArray == null || dynamicArray.length() < 1) {
						listView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}.execute();
	}

	private void refreshList() { // 刷新列表
		listView.stopRefresh();
		listView.stopLoadMore();

		// Page 0 gets a new adapter because dynamicArray was replaced; later pages only notify the
		// existing adapter.
		if (pageIndex == 0) {
			adapter = new DynamicAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

}
