/*
 * Shows a paged list of activity items fetched from the server's GetActivityInfo call, and reloads
 * it when a broadcast carries the msg extra "province". onRefresh and onLoadMore set the shared
 * page counter and start a LoadTask. The task's background step posts online, area and page, then
 * keeps totalpage and the info array; its post-execute step rebuilds the list on page 0 and
 * appends the items to the shared topics array that ActAdapter reads by position. Tapping a row
 * opens BBSInfoActivity with that item's topic id and type id.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActActivity extends Activity implements XListView.OnXListViewListener{

	private ActAdapter adapter;
	private XListView listView;
	private Activity activity;
	/**
	 * page is zero-based and sent as "p"; totalPages is overwritten from each response's
	 * totalpage.
	 */
	private int page = 0;
    private  int totalPages = 0;
	private LinearLayout loadingLayout;
    /**
     * online chooses which request parts are sent and which fields each cell shows; with 0 the
     * area is sent, and address and end time are shown.
     */
    int online=0;
    /**
     * Holds every item loaded so far; replaced by a new array each time page 0 is applied.
     */
    JSONArray topics;
    private ActReceiver receiver;
    private int area=0;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		
		activity=this;
		loadingLayout = (LinearLayout)activity.findViewById(R.id.writing_LinearLayout);
		new ActivityInitializer(this);
		// Must run after loadingLayout is found, because onRefresh makes it visible.
		onRefresh();
		registerActReceiver();
    }
	 class ActReceiver extends BroadcastReceiver  
	 {  
	  
	  @Override  
	  public void onReceive(Context context, Intent intent)  
	  {
	   // Only broadcasts whose msg extra equals "province" reload the list; registerActReceiver
	   // listens for the action "cn.taldabex.bbsclient".
	   String key=intent.getExtras().getString("msg");
	   if(key.equals("province")){
		   onRefresh();
	   }
	  }
	 }  
	
	/**
	 * Called on each page-0 result with the new topics array, so pages appended later are
	 * reachable from the click handler by row id.
	 */
	public void setupList(final JSONArray items){
		listView = (XListView)this.activity.findViewById(R.id.meun_listView);	
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter=new ActAdapter(activity,listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                Intent intent = new Intent();
                JSONObject act=null;
				try {
					// ArrayAdapter reports each row's position as its id, so the id indexes items
					// directly.
					act = items.getJSONObject((int)id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                try {
					intent.putExtra("aid", ""+act.getInt("f_topic_id"));
					intent.putExtra("f_type_id", act.getInt("f_type_id"));
					intent.putExtra("isAct", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                intent.setClass(activity, BBSInfoActivity.class);
                activity.startActivity(intent);
			}
			
		});
	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes applyResult replace topics instead of appending to it.
		page = 0;
        UserDataStore sp = new UserDataStore(activity);
        // The province is read only here and reused for every later page until the next refresh.
        area=sp.getInt("province");
		LoadTask task = new LoadTask();
		if(NetUtil.isNetworkAvailable(activity)){
			loadingLayout.setVisibility(LinearLayout.VISIBLE);
			task.execute("");
		}
	}

	@Override
	public void onLoadMore() {
		// Page 0 is never blocked. With totalPages 3 and page 2, 3 is not greater than 3, so page
		// becomes 3 and is requested; at page 3 the dialog shows instead.
		if (page + 1 > totalPages && page != 0) {
			new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}

					}).show();
			listView.stopLoadMore();
		}else{
			// Without a network nothing is started and page stays unchanged.
			if(NetUtil.isNetworkAvailable(activity)){
				page++;
				loadingLayout.setVisibility(LinearLayout.VISIBLE);
				LoadTask task = new LoadTask();
				task.execute("");
			}
		}
	}
	public void registerActReceiver() { 
        receiver = new ActReceiver();  
        IntentFilter filter = new IntentFilter();  
        filter.addAction("cn.taldabex.bbsclient");   
        AppUtils.registerAppReceiver(this.activity, receiver, filter);  
   } 
    
	private class LoadTask extends AsyncTask<String, Void, String> {
 		JSONObject result;
		JSONArray items;
 		@Override 
 		protected String doInBackground(String... params) {
 			// Same bound as onLoadMore; returning early leaves items null.
 			if (page + 1 > totalPages && page != 0)
				return null;
 			
 			ApiClient client = new ApiClient(activity);
 			try {
 				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
 		        entity.addPart("online", new StringBody(""+online));//上下线类型
 				if(online==0){
 					entity.addPart("area", new StringBody(""+area));//省份
 				}
 		 		entity.addPart("p", new StringBody(""+page));
 				result = client.post("GetActivityInfo", entity);
 			} catch (ClientProtocolException e) {
 				e.printStackTrace();
 			} catch (JSONException e) {
 				e.printStackTrace();
 			} catch (IOException e) {
 				e.printStackTrace();
 			}
 			// A failed request leaves result null, and a missing key leaves items null;
 			// applyResult then only stops the list indicators.
 			if (result != null) {
 				try {
 					totalPages = result.getInt("totalpage");
					items = result.getJSONArray("info");
				} catch (JSONException e) {

				}
 			}
            return null;
 		}
 		
 		@Override 
 		protected void onPreExecute() {

 		}

 		@Override 
 		protected void onPostExecute(String result) {
 			applyResult(result); 
 		}
 		
 		@Override
 		protected void onCancelled() {
 			super.onCancelled();
 		}
 		protected void applyResult(String result) { 
 			loadingLayout.setVisibility(LinearLayout.GONE);
            // On page 0 a fresh array and adapter replace the old list before the new items are
            // appended.
            if(page==0){
            	topics=new JSONArray();
    			setupList(topics); 
            }
 			if (items == null) {
				listView.stopRefresh();
				listView.stopLoadMore();
			} else{
				// Items are appended in response order after those already loaded.
				for (int i = 0; i < items.length(); i++){
					try { 
						topics.put(items.get(i));
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
				listView.stopRefresh();
				listView.stopLoadMore();
			}
 		}
 	}
	
    public class ActAdapter extends ArrayAdapter<Object>
	{
		private Activity activity;
		public ActAdapter(Activity activity,ListView listview) {
			// Resource 0 is passed because getView inflates its own layout, and getCount reads
			// topics, so ArrayAdapter's own item list stays empty.
			super(activity, 0);
			this.activity=activity;
			
		}
		@Override
		public int getCount() {
			 return  topics.length(); 
		}


		@Override
		public View getView(int position, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			// A new view is inflated on every call; the recycled view v is not reused.
			View view = inflater.inflate(R.layout.act_list_cell, null);
			
		    TextView title = (TextView)view.findViewById(R.id.act_title);
		    TextView address = (TextView)view.findViewById(R.id.act_address);
		    TextView time = (TextView)view.findViewById(R.id.act_time);
		    JSONObject act=null;
			try {
				act = topics.getJSONObject(position);
				  String t=act.getString("f_title");
				    // Titles longer than 19 characters are cut to 19 plus an ellipsis, e.g. a
				    // 25-character title shows its first 19.
				    if(t.length()>19){
				    	t=t.substring(0, 19)+"…";
				    }
				    title.setText(t);
				 
				    // With online 0 the cell shows address and end time; otherwise it shows
				    // viewtype and a range from f_timefield to f_btime.
				    if(online==0){	    
				    	address.setText("活动地点："+act.getString("f_address"));
				    	time.setText("活动时间："+NetUtil.formatTime( act.getString("f_endtime")));
				    }else{
				    	address.setText("活动类型："+act.getString("viewtype"));
					    time.setText("活动时间："+NetUtil.formatTime(act.getString("f_timefield"))+"-"+
					    		 NetUtil.formatTime(act.getString("f_btime")));
				    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
		    return view;
		}

		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Baidu mobile statistics sessions start on resume and end on pause.
		StatService.onResume(activity);
	}

	// 结束session
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
}
