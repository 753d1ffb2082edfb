/*
 * Shows the accounts that the stored uid follows as a pull-to-refresh, paged list. Each row has a
 * button that opens UserMsgBoxPostActivity for that account. initViews starts loadFocus, whose
 * task shows a loading dialog, posts the zero-based page and merges the returned array into
 * focusList on the main thread before calling refreshList. getView records each row's name and id
 * in nameMap and idMap by position, and the button's click listener reads them back.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.defineview.LoadingDialog;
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
 * 我的关注
 * 
 */
public class UserFocusFragment extends BaseFragment {
	/**
	 * Position-keyed copies of each row's f_frd_name and f_frd_id, filled in getView and read when
	 * that row's button is clicked.
	 */
	private Map<Integer, String> nameMap = new HashMap<Integer, String>();
	private Map<Integer, String> idMap = new HashMap<Integer, String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {
		// Reset before initViews so the first result can still show the empty image.
		emptyPending = true;
		this.activity = activity;
		this.inflater = inflater;
		// Cleared for each new view; a refresh does not clear them, but rebinding a position
		// overwrites its entries.
		nameMap.clear();
		idMap.clear();
		page = 0;
		rootView = inflater.inflate(R.layout.user_focus_listview, null);
		initViews(new Bundle());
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
		loadFocus();

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// refresh data
				if (System.currentTimeMillis() - lastRefreshTime < 5000) {
					// Pulls less than 5000 ms after the last load only close the indicator.
					listView.stopRefresh();
				} else {
					// The label shows the previous load's time before the timestamp is moved
					// forward.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
					UserFocusFragment.this.page = 0;
					loadFocus();
				}
			}

			@Override
			public void onLoadMore() {
				// load more data
				if (page + 1 >= totalPages) {
					// With totalPages 4 the zero-based last page is 3; from page 3, 3 + 1 >= 4
					// ends here without a request.
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
					listView.stopLoadMore();
					return;
				}
				// When offline the page is not advanced and nothing is loaded.
				if (AppUtils.isNetworkAvailable(activity)) {
					UserFocusFragment.this.page = page + 1;
					loadFocus();
				}
			}
		});
	}

	private void loadFocus() {
		new AsyncTask<Void, Void, Void>() {

			// Created in onPreExecute on the main thread and dismissed in onPostExecute.
			LoadingDialog loadingDialog;
			private JSONObject response;
			private JSONArray list;

			@Override
			protected Void doInBackground(Void... params) {
				// Past the last page no request is sent and response stays null.
				if (UserFocusFragment.this.page + 1 <= totalPages) {
					ApiClient client = new ApiClient(activity);
					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore store = new UserDataStore(activity);
						entity.addPart("userid", new StringBody(store.getString("uid")));
						entity.addPart("p", new StringBody(UserFocusFragment.this.page
								+ ""));

						response = client.postForJson("GetFollowByUid", entity);
					} catch (UnsupportedEncodingException e) {
						// Failures are only logged, leaving response null.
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
				// Dismissed before the null check so the dialog also closes when the request
				// failed.
				AppUtils.dismissLoadingDialog(loadingDialog);
				if (response == null) {
					listView.stopLoadMore();
					listView.stopRefresh();
					return;
				}
				try {
					// optInt yields 0 when total is missing, so every later onLoadMore reports the
					// last page.
					totalPages = response.optInt("total");
					list = response.optJSONArray("list");
					if (UserFocusFragment.this.page == 0) {
						// A page-0 result replaces the list, so a refresh drops earlier pages.
						focusList = new JSONArray();
					}
					if (list == null || list.length() < 1) {
						listView.stopLoadMore();
						listView.stopRefresh();
						// The empty image is shown at most once per onCreateView, while the list
						// holds 0 or 1 rows; the list is hidden only when it is empty.
						if ((focusList == null || focusList.length() <= 1)
								&& emptyPending) {
							rootView.findViewById(R.id.iv_empty_content)
									.setVisibility(View.VISIBLE);
							emptyPending = false;
						}
						if (focusList == null || focusList.length() < 1) {
							listView.setVisibility(View.INVISIBLE);
						}
					}
					// Appending in response order keeps a row's position equal to its index in
					// focusList.
					for (int i = 0; list != null && i < list.length(); i++) {
						focusList.put(list.get(i));
					}
					refreshList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog = AppUtils.createLoadingDialog(activity);
			}
		}.execute();
	}

	private void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Page 0 attaches a new adapter; later pages only notify the current one, which reads the
		// grown focusList field.
		if (UserFocusFragment.this.page == 0) {
			adapter = new FocusAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private JSONArray focusList;
	private LayoutInflater inflater;
	private XListView listView;
	private FocusAdapter adapter;
	private int page = 0;
	/**
	 * Starts at 1 so the first request passes the page + 1 <= totalPages check.
	 */
	private int totalPages = 1;
	private Activity activity;
	private long lastRefreshTime;
	private String refreshTimeText;
	private boolean emptyPending = true;

	class FocusViewHolder {
		MyCircleImageView avatarView;
		TextView nameView;
		TextView birthView;
		ImageButton actionButton;
	}

	/**
	 * Reads rows directly from the focusList field, which refreshList assigns before creating it;
	 * getItem and getItemId return the position.
	 */
	public class FocusAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return focusList.length();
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
		private String nameText;
		private String friendId;

		FocusViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			JSONObject object;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_focus_list_item,
						null);
				holder = new FocusViewHolder();
				holder.avatarView = (MyCircleImageView) convertView
						.findViewById(R.id.user_focus_circleiv_photo);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.user_focus_name);
				holder.birthView = (TextView) convertView
						.findViewById(R.id.user_focus_times);
				holder.actionButton = (ImageButton) convertView
						.findViewById(R.id.user_focus_post_innews);
				convertView.setTag(holder);
			} else {
				// Recycled views reuse the holder stored in their tag.
				holder = (FocusViewHolder) convertView.getTag();
			}
			object = focusList.optJSONObject(position);
			nameText = object.optString("f_frd_name");
			friendId = object.optString("f_frd_id");
			// Stored per position because the click listener runs later, when the shared nameText
			// and friendId fields may already hold another row's values.
			nameMap.put(position, nameText);
			idMap.put(position, friendId);
			holder.nameView.setText(nameText);
			if (object.has("f_babybirth")
					&& !TextUtils.isEmpty(object.optString("f_babybirth"))) {
				birthText = object.optString("f_babybirth");
			} else {
				birthText = "宝宝生日未填写";
			}
			holder.birthView.setText(birthText);
			// An empty f_frd_avatar hides the image view; visibility is set in both branches
			// because row views are recycled.
			if (TextUtils.isEmpty(object.optString("f_frd_avatar"))) {
				holder.avatarView.setVisibility(View.GONE);
			} else {
				holder.avatarView.setVisibility(View.VISIBLE);
				AppUtils.displayImage(activity,
						object.optString("f_frd_avatar"), holder.avatarView,
						null, 0);
			}

			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Name and id are looked up at click time for this row's position.
					intent.putExtra("acepter", nameMap.get(position));
					intent.putExtra("acepterid", idMap.get(position));
					intent.setClass(activity, UserMsgBoxPostActivity.class);
					activity.startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
