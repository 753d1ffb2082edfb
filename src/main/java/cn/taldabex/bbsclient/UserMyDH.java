/*
 * Shows the signed-in user's gift exchange records in a pull-to-refresh, load-more list and lets
 * the user act on each record. onRefresh and onLoadMore set the zero-based page and start
 * GiftRecordLoadTask. That task posts the stored session fields to "GetGiftRecordList" off the UI
 * thread, then appends the returned "list" items to the shared records array that
 * GiftRecordAdapter renders. Row buttons write action and giftId before starting GiftActionTask,
 * which reads them in the background. When the server reports success, the task saves the returned
 * session fields and reloads from page 0.
 */
package cn.taldabex.bbsclient;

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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMyDH extends Activity implements XListView.IXListViewListener{
	private XListView listView;
	private GiftRecordAdapter adapter;

	/**
	 * Holds the activity itself, so that the inner tasks and the adapter can use it as their
	 * Context.
	 */
	private Activity activity;
	/**
	 * Accumulates the items of every page loaded since the last refresh. GiftRecordAdapter reads
	 * it directly for its count and rows, so it must be assigned before the adapter is attached.
	 */
	private JSONArray records;

	/**
	 * Zero-based index of the last page requested. totalPages is the page count taken from the
	 * server's "total" field and stays 0 until a response arrives.
	 */
	private int page = 0;
	private int totalPages = 0;

	private Boolean ready = true;
	/**
	 * Server method name and record "f_id" for the next GiftActionTask. A row button sets both
	 * just before starting the task, and sendAction reads them on the background thread.
	 */
	private String action;
	private String giftId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.user_my_dh);
		// Runs the shared activity setup before the first load, which touches the views in this
		// layout.
		new ActivityInitializer(this).init();
        // The first load goes through the same path as a pull-down refresh.
        onRefresh();
    }

	public void initList(final JSONArray records){
		listView = (XListView)activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// A new adapter is built on every page-0 load, so a refresh replaces the list contents
		// instead of appending to them.
		adapter = new GiftRecordAdapter(this.activity,listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent();
				intent.setClass(activity, BBSInfoActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		page = 0;
		LinearLayout loading = (LinearLayout) activity.findViewById(R.id.waiting_layout);
		// The waiting layout is hidden again only in showRecords. If there is no network, no task
		// starts and the layout stays visible.
		loading.setVisibility(View.VISIBLE);
		if(NetUtil.isNetworkAvailable(activity)){
			new GiftRecordLoadTask().execute(new String[]{""});
		}
	}

	@Override
	public void onLoadMore() {
		// Example: with totalPages 3, page 1 loads page 2, but at page 2 the check 3 >= 3 shows
		// the "last page reached" dialog and only stops the footer spinner.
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
				// The page is advanced before the task runs, because loadRecords sends the current
				// value of page.
				page++;
				new GiftRecordLoadTask().execute(new String[]{""});
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	/**
	 * Each execution uses a new instance, so response and list start as null. They stay null if
	 * the request throws or the JSON lacks the expected fields.
	 */
	private class GiftRecordLoadTask extends AsyncTask {
		JSONObject response;
		JSONArray list;
		@Override
		protected String doInBackground(Object... arg0) {
			// The String array passed to execute is only cast here and is not read.
			return this.loadRecords((String[])arg0);
		}
		@Override
		protected void onPostExecute(Object result) {
			this.showRecords((String)result);
		}
		@Override
		protected void onPreExecute() {
		}
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
		protected String loadRecords(String... url) {
			// A load past the known page count is skipped, but page 0 is always requested, even
			// while totalPages is still 0.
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
				// The page number is sent as a decimal string, for example "2".
				entity.addPart("page",new StringBody(page+""));
				response = client.post("GetGiftRecordList", entity );
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the post threw or produced no response, list stays null, and showRecords then
			// shows the "no records" toast.
			if(response == null){
				return null;
			}
			try {
				// A missing "total" or "list" field is ignored here. list then stays null and the
				// page is treated as empty.
				totalPages = response.getInt("total");
				list = response.getJSONArray("list");
			} catch (JSONException e) {
			}
	        return null;
		}
		protected void showRecords(String result) {
			// Page 0 resets records and rebuilds the list and adapter before any items are
			// appended, which keeps getCount off a null array.
			if(page == 0){
				records = new JSONArray();
				initList(records);
			}
			
        	// If this is the first page, the user sees an empty list with the "you have no
        	// exchange records" toast.
        	if(list == null){
        		listView.stopRefresh();
        		listView.stopLoadMore();
        		((LinearLayout) activity.findViewById(R.id.waiting_layout)).setVisibility(View.GONE);
        		NetUtil.showToast(activity,"您没有兑换记录");
        	}else{
        		for (int i = 0; i < list.length(); i++) {
        			try {
						// Items are copied one by one, so later pages extend the same array the
						// adapter is already showing.
						records.put(list.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					};
				}
        		adapter.notifyDataSetChanged();
        		listView.stopRefresh();
        		listView.stopLoadMore();
        		try {
					// A response with "error" 0 carries refreshed sid, uid, code and btime, which
					// are saved for the next request. Any other code shows the server's "msg".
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
        		LinearLayout loading = (LinearLayout) activity.findViewById(R.id.waiting_layout);
        		loading.setVisibility(View.GONE);
        	}
		}
	}

	/**
	 * Sends one record action, named by action, for the record giftId. The action value is used
	 * directly as the server method passed to ApiClient.post.
	 */
	private class GiftActionTask extends AsyncTask {
		JSONObject response;
		@Override
		protected String doInBackground(Object... arg0) {
			return this.sendAction((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleActionResult((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String sendAction(String... url) {
			ApiClient client = new ApiClient(activity);
			MultipartEntity entity;
			try {
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(activity);
				entity.addPart("userid",new StringBody(store.getString("uid"), Charset.forName("UTF-8")));
				entity.addPart("sid",new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("code",new StringBody(store.getString("code"), Charset.forName("UTF-8")));
				entity.addPart("btime",new StringBody(store.getString("btime"), Charset.forName("UTF-8")));
				entity.addPart("sid",new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("pid",new StringBody(giftId, Charset.forName("UTF-8")));
				// Because action and giftId are read here on the background thread, a second
				// button press before this point replaces the values the first task sends.
				response = client.post(action, entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleActionResult(String result) {
			// A failed request ends silently, with no toast.
			if(response == null){
				return;
			}
			try {
				if(response.getInt("error") == 0){
					UserDataStore store = new UserDataStore(activity);
					store.putString(response.optString("sid"),"sid");
					store.putString(response.optString("uid"),"uid");
					store.putString(response.optString("code"),"code");
					store.putString(response.optString("btime"),"btime");
					NetUtil.showToast(activity, "操作成功！");
					// Reloads from page 0 so that the changed record shows its new status and
					// buttons.
					onRefresh();
				}else{
					NetUtil.showToast(activity, response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders one entry of the outer records array per row. The backing ArrayAdapter storage is
	 * unused, because getCount and getView read records instead.
	 */
	public class GiftRecordAdapter extends ArrayAdapter<Object> {
		private Activity activity;
		@SuppressWarnings("unused")
		public GiftRecordAdapter(Activity activity,ListView listView) {
			super(activity,0);
			this.activity = activity;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_my_dh_cell, null);
			TextView info_name = (TextView)view.findViewById(R.id.action_title);
			TextView f_timefield = (TextView)view.findViewById(R.id.f_timefield);
			TextView f_fortune = (TextView)view.findViewById(R.id.f_fortune);
			TextView f_prestige = (TextView)view.findViewById(R.id.tage);
			TextView f_pencil = (TextView)view.findViewById(R.id.f_pencil);
			TextView f_flag = (TextView)view.findViewById(R.id.f_flag);
			
			ImageView btn_qrsh = (ImageView)view.findViewById(R.id.btn_qrsh);
			ImageView btn_zcsq = (ImageView)view.findViewById(R.id.btn_zcsq);
			ImageView btn_qx = (ImageView)view.findViewById(R.id.btn_qx);
			ImageView btn_del = (ImageView)view.findViewById(R.id.btn_del);
			
			// optJSONObject returns null for a non-object entry, so every row relies on the server
			// list holding JSON objects.
			final JSONObject record = records.optJSONObject(position);
			// Each button captures this row's record, so a press acts on the record shown in that
			// row.
			btn_qrsh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					giftId = record.optString("f_id");
					action = "AffirmReceiptGift";
					new GiftActionTask().execute(new String[]{""});
				}
			});
			btn_zcsq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					giftId = record.optString("f_id");
					action = "GiftAgainApply";
					new GiftActionTask().execute(new String[]{""});
				}
			});
			btn_qx.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					giftId = record.optString("f_id");
					action = "CancelGiftRecord";
					new GiftActionTask().execute(new String[]{""});
				}
			});
			btn_del.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					giftId = record.optString("f_id");
					action = "GiftDeleteApply";
					new GiftActionTask().execute(new String[]{""});
				}
			});
			
			info_name.setText(record.optString("f_name"));
			f_timefield.setText(record.optString("f_timefield"));
			f_fortune.setText(record.optString("f_fortune"));
			f_prestige.setText(record.optString("f_prestige"));
			f_pencil.setText(record.optString("f_pencil"));
			
			// f_flag selects the status text and the buttons shown: 0 shows cancel, 1 shows no
			// buttons, 2 and 5 show re-apply and delete, 3 shows cancel, and 4 shows confirm
			// receipt. Any other value leaves the text and buttons as inflated.
			int flag = record.optInt("f_flag");
			if(flag == 0){
				f_flag.setText("申请中");
				btn_qrsh.setVisibility(View.GONE);
				btn_qx.setVisibility(View.VISIBLE);
				btn_zcsq.setVisibility(View.GONE);
				btn_del.setVisibility(View.GONE);
			}else if(flag == 1){
				f_flag.setText("兑换成功");
				btn_qrsh.setVisibility(View.GONE);
				btn_qx.setVisibility(View.GONE);
				btn_zcsq.setVisibility(View.GONE);
				btn_del.setVisibility(View.GONE);
			}else if(flag == 2){
				f_flag.setText("审核未通过");
				btn_qrsh.setVisibility(View.GONE);
				btn_qx.setVisibility(View.GONE);
				btn_zcsq.setVisibility(View.VISIBLE);
				btn_del.setVisibility(View.VISIBLE);
			}else if(flag == 3){
				f_flag.setText("审核中");
				btn_qrsh.setVisibility(View.GONE);
				btn_qx.setVisibility(View.VISIBLE);
				btn_zcsq.setVisibility(View.GONE);
				btn_del.setVisibility(View.GONE);
			}else if(flag == 4){
				f_flag.setText("发货中");
				btn_qrsh.setVisibility(View.VISIBLE);
				btn_qx.setVisibility(View.GONE);
				btn_zcsq.setVisibility(View.GONE);
				btn_del.setVisibility(View.GONE);
			}else if(flag == 5){
				f_flag.setText("货物退回");
				btn_qrsh.setVisibility(View.GONE);
				btn_qx.setVisibility(View.GONE);
				btn_zcsq.setVisibility(View.VISIBLE);
				btn_del.setVisibility(View.VISIBLE);
			}
			return view;
		}
		/**
		 * The row count follows records, so notifyDataSetChanged after appending is enough to show
		 * new pages.
		 */
		public int getCount() {
			return records.length();
		}
	}

}
