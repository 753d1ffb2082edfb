/*
 * Lists the activities the signed-in user has joined, page by page, in a pull-to-refresh,
 * load-more list inside the BasicActivity frame. initViews calls onBeforeInit, which calls
 * onRefresh. That sets page 0 and starts ActivityLoadTask. The task shows a loading dialog, posts
 * the stored session fields and the page number to "GetMyActivity", and appends the returned
 * "list" items to the shared activities array read by ActivityAdapter. Tapping a row opens the
 * topic linked to that activity.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMyHD extends BasicActivity implements XListView.IXListViewListener {
	private XListView listView;
	private ActivityAdapter adapter;
	/**
	 * Accumulates every page loaded since the last refresh. ActivityAdapter reads it for its count
	 * and rows.
	 */
	private JSONArray activities;

	private int page = 0;
	private int totalPages = 0;

	private Boolean ready = true;

	public void initList(final JSONArray items){
		listView = (XListView)activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new ActivityAdapter(this.activity,listView);
		listView.setAdapter(adapter);
		// The listener closes over the array passed in, which is the same activities array the
		// adapter reads.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					// Uses the row id rather than the view position. ArrayAdapter reports the
					// position in its data as the id.
					JSONObject msg = items.getJSONObject((int) arg3);
					Log.e("json", msg.toString());
					// Hands the activity's "f_topic_id", as a string, to AppUtils.handleLinkClick
					// to open the linked topic.
					AppUtils.handleLinkClick(activity,"F",msg.getInt("f_topic_id")+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		page = 0;
		if(NetUtil.isNetworkAvailable(activity)){
			new ActivityLoadTask().execute(new String[]{""});
		}
	}

	@Override
	public void onLoadMore() {
		// Example: with totalPages 1, page 0 gives 1 >= 1, so the user gets the "last page
		// reached" dialog and no request is made.
		if(page + 1 >= totalPages){
			AlertDialog.Builder b = new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			b.show();
			listView.stopLoadMore();
		}else{
			if(NetUtil.isNetworkAvailable(activity)){
				page++;
				new ActivityLoadTask().execute(new String[]{""});
			}
		}
	}
	@Override
	public void onBeforeInit() {
		onRefresh();
	}
	/**
	 * Starts the first load when the base activity initialises its views.
	 */
	@Override
	public void initViews() {
		onBeforeInit();
	}
	private class ActivityLoadTask extends AsyncTask {
		JSONObject response;
		JSONArray list;
		/**
		 * Created in onPreExecute on the UI thread and dismissed either when the results are shown
		 * or when the task is cancelled.
		 */
		LoadingDialog loadingDialog;
		@Override
		protected String doInBackground(Object... arg0) {
			return this.loadActivities((String[])arg0);
		}
		@Override
		protected void onPostExecute(Object result) {
			this.showActivities((String)result);
		}
		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
			AppUtils.dismissLoadingDialog(loadingDialog);
	    }
		protected String loadActivities(String... url) {
			// Page 0 is always requested. Later pages are skipped once page reaches the server's
			// "total".
			if(((page + 1) > totalPages) && (page != 0)){
				return null;
			}
			ApiClient client = new ApiClient(activity);
			MultipartEntity entity;
			try {
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(activity);
				entity.addPart("userid",new StringBody(store.getString("uid")));
				entity.addPart("sid",new StringBody(store.getString("sid")));
				entity.addPart("code",new StringBody(store.getString("code")));
				entity.addPart("btime",new StringBody(store.getString("btime")));
				entity.addPart("sid",new StringBody(store.getString("sid")));
				entity.addPart("page",new StringBody(page+""));
				response = client.post("GetMyActivity", entity );
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(response == null){
				return null;
			}
			try {
				// Missing fields are ignored. list then stays null and showActivities treats the
				// page as empty.
				totalPages = response.getInt("total");
				list = response.getJSONArray("list");
			} catch (JSONException e) {
			}
	        return null;
		}
		protected void showActivities(String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);

			// A page-0 load replaces the array and the adapter, so a refresh does not duplicate
			// earlier rows.
			if(page == 0){
				activities = new JSONArray();
				initList(activities);
			}

        	if(list == null){
        		listView.stopRefresh();
        		listView.stopLoadMore();
        		// If list is null, the user gets the "you have not joined any activities" toast,
        		// whether the cause was an empty result or a failed request.
        		NetUtil.showToast(activity,"您没有参加活动");
        	}else{
        		for (int i = 0; i < list.length(); i++) {
        			try {
						activities.put(list.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					};
				}
        		adapter.notifyDataSetChanged();
        		listView.stopRefresh();
        		listView.stopLoadMore();
        		try {
					// An "error" of 0 means the returned session fields are saved for the next
					// request. Otherwise the server's "msg" is shown.
					if(response.getInt("error") == 0){
						UserDataStore store = new UserDataStore(activity);
						store.putString(response.optString("sid"),"sid");
						store.putString(response.optString("uid"),"uid");
						store.putString(response.optString("code"),"code");
						store.putString(response.optString("btime"),"btime");
					}else{
						NetUtil.showToast(activity, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class ActivityAdapter extends ArrayAdapter<Object> {
		private Activity activity;
		public ActivityAdapter(Activity activity,ListView listView) {
			super(activity,0);
			this.activity = activity;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bbs_list_cell, null);
			TextView title = (TextView)view.findViewById(R.id.menu_tz_title);
			TextView icon = (TextView)view.findViewById(R.id.menu_tz_username);
			TextView info = (TextView)view.findViewById(R.id.menu_tz_time);
			TextView info_ry = (TextView)view.findViewById(R.id.menu_tz_state);
			try {
				JSONObject item = activities.getJSONObject(position);
				String txt = item.getString("f_title");
				// Titles longer than 25 characters are cut to 23 characters plus an ellipsis. For
				// example, a 30-character title shows 23 characters plus "……", while a
				// 25-character title is shown whole.
				title.setText(txt.length() > 25 ? txt.substring(0,23)+"……" : txt);
				icon.setText("报名时间：");
				// The label reads "registration time:", and the value comes from "f_endtime"
				// formatted by NetUtil.formatDateTime.
				info.setText(NetUtil.formatDateTime(item.getString("f_endtime")));
				info_ry.setText("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
		/**
		 * The row count follows activities, so appending items and calling notifyDataSetChanged is
		 * enough to show them.
		 */
		public int getCount() {
			return activities.length();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_my_hd;
	}

	@Override
	public boolean needsSession() {
		// Tells BasicActivity this screen does not need a session, although the requests still
		// send the stored session fields.
		return false;
	}

	@Override
	public TopBar createTitleBar() {
		final TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle("我的活动");
		return topBar;
	}
}
