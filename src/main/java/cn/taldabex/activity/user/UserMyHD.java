/*
 * Shows the signed-in user's activities as a paged list that grows as more pages load.
 * Pull-to-refresh resets to page 0, and load-more steps the page forward. Each load runs a
 * background task that posts the stored user fields and the page to "GetMyActivity", then appends
 * the returned "list" to the shared activityData array, which the adapter reads directly. Tapping
 * a row opens its topic. Tapping a row's image sends "IsSignActivity" (index 1); on success a
 * dialog prefilled with the current URL opens, and confirming it posts "ActivitySetURL" (index 0).
 * Both replies come back through onIndexedResult, which picks its branch by that index.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.UrlInputDialog;
import cn.taldabex.framework.activity.BasicActivity;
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

public class UserMyHD extends BasicActivity implements JsonRequestTask.IndexedCallback, XListView.IXListViewListener {
	private XListView listView;
	/**
	 * Rows from every page loaded so far, in order. It is replaced with an empty array whenever
	 * page 0 loads, and the adapter's count and rows come from it.
	 */
	private JSONArray activityData;
	private ActivityAdapter adapter;
	/**
	 * Zero-based page index sent with each list request; it is only changed by onRefresh and
	 * onLoadMore.
	 */
	private int page = 0;
	private long refreshTimeMillis;
	private String refreshTimeText;
	/**
	 * Replaced by the response's "total" after every successful fetch. Starting at 1 means a
	 * load-more before any reply reports the last page.
	 */
	private int totalPages = 1;
	private Boolean firstLoad = true;
	/**
	 * Activity id captured when a row image is tapped, so the later URL dialog can submit against
	 * it.
	 */
	private String selectedId;
	
	@Override
	public TopBar createTopBar() {
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("我的活动");
		topBar.hideEdit();
		return topBar;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.user_my_hd;
	}
	
	@Override
	public void initView() {
		page = 0;
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		refreshTimeMillis = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(refreshTimeMillis);
		listView.setRefreshTime(refreshTimeText);
		// Runs the first load here, since nothing else starts one when the screen opens.
		onRefresh();
	}
	
	@Override
	public boolean isOptionEnabled() {
		return false;
	}
	
	/**
	 * Runs on every page-0 load with a fresh activityData, so the adapter and click listener are
	 * rebuilt and the listener captures that same array.
	 */
	public void showActivityList(final JSONArray activities) {
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setSelector(new ColorDrawable(0));
		adapter = new ActivityAdapter(activity, listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				JSONObject item = null;
				
				try {
					// The row id is used as the index into the array; ArrayAdapter reports each
					// position as its id.
					item = activities.getJSONObject((int) arg3);
					AppUtils.handleLinkClick(activity, "F", "" + item.getInt("f_topic_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void checkActivitySign(String activityId) {
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			params.addPart("activityid", new StringBody(activityId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Index 1 routes the reply to the sign-check branch of onIndexedResult.
		JsonRequestTask jsonRequestTask = new JsonRequestTask(activity, "IsSignActivity", params, 1);
		jsonRequestTask.withPageCallback(this);
		jsonRequestTask.setRequestType(100);
		jsonRequestTask.withType("music");
		jsonRequestTask.execute(new Void[0]);
	}
	
	private void setActivityUrl(String activityId, String url) {
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		try {
			params.addPart("activityid", new StringBody(activityId));
			params.addPart("sURL", new StringBody(url));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Index 0 routes the reply to the submit-result branch of onIndexedResult.
		JsonRequestTask jsonRequestTask = new JsonRequestTask(activity, "ActivitySetURL", params, 0);
		jsonRequestTask.withPageCallback(this);
		jsonRequestTask.withType("music");
		jsonRequestTask.execute(new Void[0]);
	}
	
	@Override
	public void onRefresh() {
		// Resetting to 0 makes updateList discard the old rows instead of appending to them.
		this.page = 0;
		
		if (AppUtils.isNetworkAvailable(activity)) {
			new ActivityListTask().execute(new String[]{""});
		}
	}
	
	@Override
	public void onLoadMore() {
		// This catches the end of the list before any request is made. For example, with
		// totalPages 3 and page 2, 2+1 >= 3, so the dialog shows and the footer spinner stops.
		if ((this.page + 1) >= this.totalPages) {
			new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
			this.listView.stopLoadMore();
		} else {
			if (AppUtils.isNetworkAvailable(activity)) {
				// The page is raised before the task starts because fetchActivities reads the
				// field, not a parameter.
				this.page += 1;
				new ActivityListTask().execute(new String[]{""});
			}
		}
	}
	
	/**
	 * A raw AsyncTask. The response and parsed list are kept in fields so that updateList, on the
	 * UI thread, can read what the background step stored.
	 */
	private class ActivityListTask extends AsyncTask {
		JSONObject response;
		JSONArray activityList;
		private LoadingDialog loadingDialog;
		
		protected String fetchActivities(final String... args0) {
			// Only fetch while pages remain, or always for the first page
			if (!(((page + 1) > totalPages) && !(page == 0))) {
				ApiClient api = new ApiClient(activity);
				
				try {
					MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
					UserDataStore user = new UserDataStore(activity);
					params.addPart("userid", new StringBody(user.getString("uid")));
					params.addPart("sid", new StringBody(user.getString("sid")));
					params.addPart("code", new StringBody(user.getString("code")));
					params.addPart("btime", new StringBody(user.getString("btime")));
					params.addPart("sid", new StringBody(user.getString("sid")));
					params.addPart("page", new StringBody("" + page));
					// If any listed exception is thrown, response stays null and activityList
					// stays null, so updateList takes its empty branch.
					response = api.requestJson("GetMyActivity", params);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (response != null) {
					try {
						// If either key is missing, the catch keeps any value that was already
						// assigned; for example, totalPages may update while activityList stays
						// null.
						totalPages = response.getInt("total");
						activityList = response.getJSONArray("list");
					} catch (JSONException ex) {
						
					}
				}
			}
			
			// The result is always null, and updateList does not use it.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the background step; updateList dismisses it
			// whatever the outcome.
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return fetchActivities((String[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			updateList((String) result);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void updateList(final String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			
			// A first page clears the shared rows and rebuilds the adapter before any new items
			// are appended.
			if (page == 0) {
				activityData = new JSONArray();
				showActivityList(activityData);
			}
			
			// An empty later page keeps the rows already shown. The message and the hidden list
			// only appear when no rows exist at all.
			if ((activityList == null) || (activityList.length() < 1)) {
				findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
				listView.stopRefresh();
				listView.stopLoadMore();
				
				if ((activityData == null) || (activityData.length() < 1)) {
					AppUtils.showMessageDialog(activity, "您没有参加活动");
					listView.setVisibility(View.INVISIBLE);
				}
			} else {
				findViewById(R.id.iv_empty_content).setVisibility(View.GONE);
				
				for (int i = 0; i < activityList.length(); i++) {
					try {
						// Appends in place; the adapter sees the change only after
						// notifyDataSetChanged.
						activityData.put(activityList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				adapter.notifyDataSetChanged();
				listView.stopRefresh();
				listView.stopLoadMore();
				
				try {
					// An error of 0 saves the session fields returned with the page into
					// UserDataStore. Any other code shows the server's "msg" instead.
					if (response.getInt("error") == 0) {
						UserDataStore user = new UserDataStore(activity);
						user.putString(response.optString("sid"), "sid");
						user.putString(response.optString("uid"), "uid");
						user.putString(response.optString("code"), "code");
						user.putString(response.optString("btime"), "btime");
					} else {
						AppUtils.showMessageDialog(activity, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	@Override
	public void onIndexedResult(JSONObject response, int type) {
		// Both request kinds report success as "result" equal to 0; a missing key also reads as 0.
		int error = response.optInt("result");
		
		if (type == 0) {
			if (error == 0) {
				AppUtils.showToast(activity, "提交报道成功！");
			} else {
				AppUtils.showToast(activity, response.optString("msg"));
			}
		}
		
		if (type == 1) {
			if (error == 0) {
				// From here on, response refers to the nested "info" object, not the whole reply.
				response = response.optJSONObject("info");
				String url = response.optString("f_url");
				
				// optString returns the text "null" for a JSON null, so that case becomes an empty
				// prefill.
				if (url.equals("null")) {
					url = "";
				}
				
				new UrlInputDialog(this, new UrlInputDialog.UrlInputListener() {
					@Override
					public void onConfirm(final String result) {
						// Hides the soft keyboard left open by the dialog's input before
						// submitting.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						setActivityUrl(selectedId, result);
					}
					
					@Override
					public void onCancel() {
					}
				}, url).show();
			} else {
				AppUtils.showToast(activity, response.optString("msg"));
			}
		}
	}
	
	/**
	 * The adapter ignores ArrayAdapter's own item storage. Its count and rows come from the outer
	 * activityData, so appending there and notifying is enough.
	 */
	public class ActivityAdapter extends ArrayAdapter<Object> {
		private Activity activity;
		
		public ActivityAdapter(Activity activity, ListView listView) {
			super(activity, 0);
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			return activityData.length();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new cell is inflated on every call, and the recycled convertView is not reused.
			convertView = inflater.inflate(R.layout.user_my_hd_cell, null);
			
			TextView titleTextView = (TextView) convertView.findViewById(R.id.menu_tz_title);
			TextView timeLabel = (TextView) convertView.findViewById(R.id.menu_tz_username);
			TextView timeTextView = (TextView) convertView.findViewById(R.id.menu_tz_time);
			ImageView reportActivityImageView = (ImageView) convertView.findViewById(R.id.imageView_image);
			
			reportActivityImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						// The position is looked up in activityData each time the image is
						// clicked, using the array held at that moment.
						selectedId = activityData.getJSONObject(position).optString("f_id");
						checkActivitySign(selectedId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			try {
				JSONObject rowJson = activityData.getJSONObject(position);
				
				String title = rowJson.getString("f_title");
				
				// Long titles are cut to 23 characters plus a two-character ellipsis. A
				// 30-character title becomes 25 characters, and one of exactly 25 is left as is.
				if (title.length() > 25) {
					title = title.substring(0, 23) + "……";
				}
				
				// Only a status of 1 shows the report image. A missing status reads as 0 and hides
				// it, though it still takes up its space.
				int status = rowJson.optInt("f_status");
				
				if (status == 1) {
					reportActivityImageView.setVisibility(View.VISIBLE);
				} else {
					reportActivityImageView.setVisibility(View.INVISIBLE);
				}
				
				titleTextView.setText(title);
				timeLabel.setText("  报名时间：");
				// The end time is shown under the sign-up label and formatted by AppUtils.
				timeTextView.setText(AppUtils.formatDateString(rowJson.getString("f_endtime")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
}
