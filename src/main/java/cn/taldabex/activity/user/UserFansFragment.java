/*
 * Shows the followers of the account whose uid is stored in UserDataStore as a pull-to-refresh,
 * paged list, and lets the user follow any of them back from its row. onCreateView resets paging
 * and calls initViews, which wires the list listeners and starts the first loadFans. Each loadFans
 * task posts the current page and merges the returned array into fansList on the main thread. It
 * then hands off to refreshList, which attaches a new FansAdapter for page 0 or notifies the
 * existing one. The listeners, the tasks and the adapter all share page, totalPages, fansList and
 * checkedStates.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.defineview.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的粉丝
 * 
 */
public class UserFansFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {
		// activity and inflater must be set before initViews, since the first load and every
		// adapter row use them.
		this.activity = activity;
		this.inflater = inflater;
		// Page numbers are zero-based and are sent unchanged as the request's p field.
		page = 0;
		rootView = inflater.inflate(R.layout.user_focus_listview, null);
		initViews(new Bundle());
		// Setting this after initViews still comes before the first result, because onPostExecute
		// runs on the main thread only after this method has returned.
		emptyPending = true;
		return rootView;
	}

	@Override
	public void initViews(Bundle savedInstanceState) {

		listView = (XListView) rootView.findViewById(R.id.lv_focus_list);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Starting the clock here means a pull-to-refresh within five seconds of opening fetches
		// nothing.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		loadFans();

		listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// refresh data
				if (System.currentTimeMillis() - lastRefreshTime < 5000) {
					// Pulls less than 5000 ms apart only close the indicator; a pull 3 s after the
					// last load makes no request.
					listView.stopRefresh();
				} else {
					// The label shows the time of the previous load before the timestamp moves
					// forward for this one.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
					UserFansFragment.this.page = 0;
					// Follow states are keyed by row position, so they are dropped along with the
					// old pages; getView refills them as rows are bound.
					checkedStates.clear();
					loadFans();
				}
			}
			
			@Override
			public void onLoadMore() {
				// load more data
				if (UserFansFragment.this.page + 1 >= totalPages) {
					// page is zero-based while totalPages is a count, so with totalPages 3 the
					// last page is 2, and 2 + 1 >= 3 stops here instead of requesting page 3.
					new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}).show();
					listView.stopLoadMore();
					return;
				}
				// Without a network the page is not advanced and no request is made.
				if (AppUtils.isNetworkAvailable(activity)) {
					UserFansFragment.this.page = UserFansFragment.this.page + 1;
					loadFans();
				}
			}
			
		});
	}

	private void loadFans(){
		new AsyncTask<Void, Void, Void>(){

			// Per-task fields, written by doInBackground and read in onPostExecute.
			private JSONArray list;
			private JSONObject response;
			
			@Override
			protected Void doInBackground(Void... params) {
				// This is the same bound as in onLoadMore; when it fails, response stays null and
				// onPostExecute only stops the indicators.
				if (UserFansFragment.this.page + 1 <= totalPages) {
					ApiClient client = new ApiClient(activity);
					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore store = new UserDataStore(activity);
						entity.addPart("userid", new StringBody(store.getString("uid")));
						entity.addPart("p", new StringBody(UserFansFragment.this.page
								+ ""));

						response = client.postForJson("GetFollowToMeByUid",
								entity);
					} catch (UnsupportedEncodingException e) {
						// Every failure is only logged, which leaves response null.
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
			
			@Override
			protected void onPostExecute(Void result) {
				try {
					if (response == null) {
						listView.stopLoadMore();
						listView.stopRefresh();
						return;
					}
					// optInt yields 0 when total is missing, and after that every onLoadMore
					// reports the last page.
					totalPages = response.optInt("total");
					list = response.optJSONArray("list");
					if (UserFansFragment.this.page == 0) {
						// A page-0 result replaces the list, so a refresh discards earlier pages
						// instead of appending to them.
						fansList = new JSONArray();
					}
					if (list == null || list.length() < 1) {
						listView.stopLoadMore();
						listView.stopRefresh();

						// The empty image appears at most once per onCreateView, and only while
						// the list holds 0 or 1 rows; the list itself is hidden only when it has
						// no rows.
						if ((fansList == null || fansList.length() <= 1)
								&& emptyPending) {
							rootView.findViewById(R.id.iv_empty_content)
									.setVisibility(View.VISIBLE);
							emptyPending = false;
						}

						if (fansList == null || fansList.length() < 1) {
							listView.setVisibility(View.INVISIBLE);
						}
					}

					// Items are appended in response order, so a row's position equals its index
					// in fansList, which getView relies on.
					for (int i = 0; list != null && i < list.length(); i++) {
						fansList.put(list.get(i));
					}
					// This still runs after an empty page, so the refresh and load-more indicators
					// are closed either way.
					refreshList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		}.execute();
	}
	
	private void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();

		// Page 0 attaches a new adapter; later pages only notify the current one, which reads the
		// grown fansList field.
		if (UserFansFragment.this.page == 0) {
			adapter = new FansAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private JSONArray fansList;
	private LayoutInflater inflater;
	private XListView listView;
	private FansAdapter adapter;
	private int page = 0;
	/**
	 * Starts at 1 so the first request passes the page + 1 <= totalPages check before any total is
	 * known.
	 */
	private int totalPages = 1;
	/**
	 * Lets the empty-content image be shown only once.
	 */
	private boolean emptyPending = true;
	/**
	 * Maps a row position to true once the row shows as followed or a follow request for it has
	 * started.
	 */
	Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

	Activity activity;
	private long lastRefreshTime;
	private String refreshTimeText;

	/**
	 * One holder per inflated row view, kept as that view's tag.
	 */
	class FansViewHolder {
		MyCircleImageView avatarView;
		TextView nameView;
		TextView birthView;
		TextView actionView;
	}

	/**
	 * Reads rows directly from the fansList field; it is only created in refreshList, after
	 * fansList has been assigned. getItem and getItemId both return the position.
	 */
	public class FansAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fansList.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private String birthText;
		private String userId;

		/**
		 * Holds the holder of the most recently bound row.
		 */
		FansViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			JSONObject object;
			// New views get a holder cached in their tag, and recycled views reuse it, so
			// findViewById runs once per view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_fans_list_item,
						null);
				holder = new FansViewHolder();
				holder.avatarView = (MyCircleImageView) convertView
						.findViewById(R.id.user_focus_circleiv_photo);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.user_focus_name);
				holder.birthView = (TextView) convertView
						.findViewById(R.id.user_focus_times);
				holder.actionView = (TextView) convertView
						.findViewById(R.id.user_focus_post_innews);
				convertView.setTag(holder);
			} else {
				holder = (FansViewHolder) convertView.getTag();
			}
			
			object = fansList.optJSONObject(position);

			userId = object.optString("f_user_id");
			holder.nameView.setText(object.optString("f_frd_name"));
			// A missing or empty f_babybirth shows a fixed placeholder text.
			if (object.has("f_babybirth")
					&& !TextUtils.isEmpty(object.optString("f_babybirth"))) {
				birthText = object.optString("f_babybirth");
			} else {
				birthText = "宝宝生日未填写";
			}
			holder.birthView.setText(birthText);
			// An image is loaded only for a non-empty f_avatar.
			if (!TextUtils.isEmpty(object.optString("f_avatar"))) {
				AppUtils.displayImage(activity,
						object.optString("f_avatar"), holder.avatarView, null, 0);
			}

			// A mutual fan gets the grey followed look, and any other row gets the red follow
			// button. checkedStates is rewritten on every bind, so it mirrors f_is_mutualfans for
			// each bound row.
			if (object.optInt("f_is_mutualfans") == 1) {
				holder.actionView.setBackgroundResource(R.drawable.tv_gray_shape);
				holder.actionView.setText("已关注");
				holder.actionView.setTextColor(activity.getResources().getColor(
						R.color.user_hasfocus));
				checkedStates.put(position, true);
			} else {
				checkedStates.put(position, false);
				holder.actionView
						.setBackgroundResource(R.drawable.btn_red_shape);
				holder.actionView.setText("加关注");
			}

			holder.actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marking the row true before the request starts makes further taps show the
					// already-followed toast instead of sending a second request.
					if (!checkedStates.get(position)) {
						checkedStates.put(position, true);
						new AsyncTask<Void, Void, Void>() {
							
							private JSONObject response;
							
							@Override
							protected Void doInBackground(Void... params) {
								try {
									ApiClient client = new ApiClient(activity);
									MultipartEntity entity = new MultipartEntity(
											HttpMultipartMode.BROWSER_COMPATIBLE);
									UserDataStore store = new UserDataStore(activity);
									// The request carries session values from UserDataStore, plus
									// the fan's f_user_id as frienduid.
									entity.addPart("userid",
											new StringBody(store.getString("uid")));
									entity.addPart("sid",
											new StringBody(store.getString("sid")));
									entity.addPart("code",
											new StringBody(store.getString("code")));
									entity.addPart("btime",
											new StringBody(store.getString("btime")));
									entity.addPart("sid",
											new StringBody(store.getString("sid")));
									entity.addPart("frienduid",
											new StringBody(object
													.optString("f_user_id")));

									response = client.postForJson(
											"FollowUser", entity);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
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
							protected void onPostExecute(
									Void result) {
								super.onPostExecute(result);
								if (response == null) {
									// A failed request clears the mark so the row can be tapped
									// again.
									checkedStates.put(position, false);
									return;
								}
								// An error value of 1 is treated as a successful follow.
								if (response.optInt("error") == 1) {
									try {
										// Writing the flag into the row object keeps the followed
										// look when the row is bound again.
										object.put("f_is_mutualfans", 1);
									} catch (JSONException e) {
									}
									holder.actionView.setText("已关注");
									holder.actionView
											.setTextColor(activity.getResources()
													.getColor(R.color.user_hasfocus));
									holder.actionView
											.setBackgroundResource(R.drawable.tv_gray_shape);
									// notifyDataSetChanged rebinds the rows from fansList.
									notifyDataSetChanged();
									AppUtils.showToast(activity, response.optString("msg"));
								} else {
									// Other results only show the server message; the row's
									// checkedStates entry stays true until getView rebinds it from
									// f_is_mutualfans.
									AppUtils.showToast(activity, response.optString("msg"));
								}
							}
							
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}
						}.execute();
					} else {
						AppUtils.showToast(activity, "已关注！");
					}
				}
			});

			return convertView;
		}
	}
}
