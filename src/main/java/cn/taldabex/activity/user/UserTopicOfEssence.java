/*
 * Shows the signed-in user's digest topics as a paged, pull-to-refresh list, and opens a topic in
 * BBSWebInfoActivity when it is tapped. initView sets up the XListView and starts loadTopics, and
 * the refresh and load-more callbacks move the shared page counter before calling loadTopics
 * again. loadTopics posts the session fields and page number on a background thread. On the UI
 * thread it merges the returned "digest" array into topics and hands off to showTopics, which
 * binds EssenceAdapter. page, totalPages and topics are shared by all of these, so a response is
 * only read correctly against the page value that was current when it arrived.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment gets its Activity through a constructor with an argument, which the ValidFragment
 * lint check flags; this annotation silences that check.
 */
@SuppressLint("ValidFragment")
public class UserTopicOfEssence extends BaseFragment {

	/**
	 * Zero-based index of the page last requested. Refresh resets it to 0 and load-more adds 1.
	 * onPostExecute and showTopics read it to choose between replacing the list and appending to
	 * it.
	 */
	private int page = 0;
	/**
	 * Starts at 1 so the first request passes the paging guards, and is then overwritten by each
	 * successful response's "total".
	 */
	private int totalPages = 1;

	private EssenceAdapter adapter;
	private LoadingDialog loadingDialog;
	private XListView listView;
	private LinearLayout waitingLayout;
	/**
	 * All rows loaded so far, across pages. A page-0 response replaces it with a new array, and
	 * the adapter reads it directly, so it must be non-null before any adapter is set.
	 */
	private JSONArray topics;
	private Activity activity;
	/**
	 * Formatted time of the most recent accepted refresh. The next pull shows it as the previous
	 * refresh time before it is updated.
	 */
	private String refreshTimeText;
	private long lastRefreshMillis;
	/**
	 * Lets the empty-content image be turned on at most once per created view.
	 */
	private boolean firstLoad;



	public UserTopicOfEssence(Activity act) {
		activity=act;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Activity act, Bundle savedInstanceState) {
		
		activity=act;
		firstLoad=true;
		// rootView and waitingLayout are assigned before initView because the load that initView
		// starts uses both when it finishes.
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
        waitingLayout=(LinearLayout)rootView.findViewById(R.id.waiting_layout);
		initView(new Bundle());
		return rootView;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		listView = (XListView) rootView
				.findViewById(R.id.lv_topic_dynmic);
        listView.setDividerHeight(0);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        // Seeding the timestamp here means a pull within five seconds of opening the screen is
        // ignored by onRefresh.
        lastRefreshMillis = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
        listView.setRefreshTime(refreshTimeText);
        // The first load starts with page still 0, so its response creates topics and the adapter.
        loadTopics();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row id is used instead of arg2 because getItemId returns the adapter's own
				// position, which is the index into topics.
				JSONObject topic = topics.optJSONObject((int) arg3);
				if (topic != null) {
					Intent intent = new Intent();
					// Unlike the published-topics list, this screen adds isJP=true. The topic's
					// numeric f_id is passed as a string under "aid".
					intent.putExtra("isJP", true);
					intent.putExtra("aid", topic.optInt("f_id") + "");
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}

			}
		});
        listView
		.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// ignore refreshes within five seconds of the previous one
				if (System.currentTimeMillis() - lastRefreshMillis < 5000l) {
					listView.stopRefresh();
				} else {
					// The label is set to the time saved by the previous refresh before the new
					// time is recorded and formatted for the next one.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshMillis = System.currentTimeMillis();
					refreshTimeText = AppUtils
							.formatFullDate(lastRefreshMillis);
					// With page set to 0, the response replaces topics and showTopics builds a new
					// adapter.
					page = 0;
					loadTopics();
				}
			}

			@Override
			public void onLoadMore() {
				// Example: with total 3 and page 2, 2+1 >= 3, so the "last page" dialog is shown
				// and no request is made.
				if (page + 1 >= totalPages) {
					new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
					listView.stopLoadMore();
					return;
				}
				// Without a network connection the counter is left alone, so a later attempt asks
				// for the same page again.
				if (AppUtils.isNetworkAvailable(activity)) {
					page += 1;
					loadTopics();
				} else {
					return;
				}
			}
		});
	}
	
	
	/**
	 * Posts GetMyDigestPosts with the stored uid, sid, code, btime and the current page on an
	 * AsyncTask, then merges the result into topics on the UI thread.
	 */
	public void loadTopics() {

		new AsyncTask<Void, Void, Void>() {

			private JSONObject json;
			private JSONArray jsonArray;

			@Override
			protected void onPreExecute() {
				// The dialog is kept in a fragment field, and onPostExecute dismisses it.
				loadingDialog = AppUtils.createLoadingDialog(activity);

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Because totalPages starts at 1, page 0 always passes this check; later pages
				// need page+1 within the last reported total.
				if (page + 1 <= totalPages || page == 0) {
					ApiClient apiClient = new ApiClient(activity);

					MultipartEntity requestEntity = null;
					try {

						requestEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore dataStore = new UserDataStore(activity);
						requestEntity.addPart("userid", new StringBody(
								dataStore.getString("uid")));
						requestEntity.addPart("sid", new StringBody(dataStore
								.getString("sid")));
						requestEntity.addPart("code", new StringBody(dataStore
								.getString("code")));
						requestEntity.addPart("btime", new StringBody(dataStore
								.getString("btime")));
						requestEntity.addPart("page",
								new StringBody(page + ""));

						// If any of the caught exceptions is thrown, or the guard above skips the
						// request, json stays null and onPostExecute reports a connection failure.
						json = apiClient.post("GetMyDigestPosts", requestEntity);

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

			@Override
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(loadingDialog);
				if (json == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.GONE);
					AppUtils.showMessageDialog(activity, "网络连接失败，请稍后重试");
					return;
				}
				try {
					if (json.optInt("error") == 0) {

						// The session values in the response are written back to UserDataStore,
						// where the next request reads them.
						UserDataStore dataStore = new UserDataStore(activity);
						dataStore.putString(json.optString("sid"), "sid");
						dataStore.putString(json.optString("uid"), "uid");
						dataStore.putString(json.optString("code"), "code");
						dataStore.putString(json.optString("btime"), "btime");
						totalPages = json.optInt("total");

						jsonArray = json.optJSONArray("digest");
						// A page-0 response starts a new array, so a refresh drops the old rows
						// instead of appending to them.
						if (page == 0) {
							topics = new JSONArray();
						}
						// A response with no "digest" array, or an empty one, takes the else
						// branch and ends paging feedback without changing the rows.
						if (jsonArray != null && jsonArray.length() >= 1) {
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									topics.put(jsonArray.get(i));
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}
							showTopics();
						} else {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);
							// The empty-content image appears only on the first empty response,
							// and only when topics holds at most one row.
							if ((topics == null || topics.length() <= 1)
									&& firstLoad) {
								rootView.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);

								firstLoad = false;
							}
							// The list is hidden only when no rows at all have been loaded.
							if (topics == null || topics.length() < 1) {
								listView.setVisibility(View.INVISIBLE);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return;
						}
					} else {
						AppUtils.showMessageDialog(activity,
								json.optString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				waitingLayout.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * Stops both the refresh and load-more indicators. Page 0 gets a new EssenceAdapter; later
	 * pages only notify the existing adapter, which must already exist from a page-0 load.
	 */
	public void showTopics() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page == 0) {
			adapter = new EssenceAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reads topics directly. getItem and getItemId both return the position, and the item click
	 * handler relies on that id.
	 */
	class EssenceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.length();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			EssenceViewHolder viewHolder;
			if (arg1 == null) {
				viewHolder = new EssenceViewHolder();
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				arg1 = inflater.inflate(R.layout.user_topic_published_item,
						null);
				viewHolder.title = (TextView) arg1
						.findViewById(R.id.tv_topic_published);
				viewHolder.replyCount = (TextView) arg1
						.findViewById(R.id.tv_replynum_topic);
				viewHolder.area = (TextView) arg1
						.findViewById(R.id.tv_area_topic);
				viewHolder.time = (TextView) arg1
						.findViewById(R.id.tv_timestonow_topic);
				viewHolder.views = (TextView) arg1
						.findViewById(R.id.tv_looks);
				viewHolder.menuImg = (ImageView) arg1.findViewById(R.id.tv_topic_menuImg);
				arg1.setTag(viewHolder);
			} else {
				viewHolder = (EssenceViewHolder) arg1.getTag();
			}
			// Essence rows never show the per-row menu icon that the shared item layout contains.
			viewHolder.menuImg.setVisibility(View.GONE);
			JSONObject jsonTemp = topics.optJSONObject(arg0);
			viewHolder.title.setText(jsonTemp.optString("f_title"));
			viewHolder.area.setText(jsonTemp.optString("f_typename"));
			viewHolder.replyCount.setText(" "+jsonTemp.optString("f_reviews"));
			// f_timefield is read as a long and passed to formatTimeAgo; a missing field reads as
			// 0.
			viewHolder.time.setText(AppUtils.formatTimeAgo(jsonTemp
					.optLong("f_timefield")));
			viewHolder.views.setText(jsonTemp
					.optString("f_views"));
			return arg1;
		}

	}

	class EssenceViewHolder {
		TextView title;
		TextView area;
		TextView replyCount;
		TextView time;
		TextView views;
		ImageView menuImg;
	}

}
