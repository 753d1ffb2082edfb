/*
 * Shows a paged list of gifts fetched from the server's GetGiftList call and lets the user start
 * an exchange for one. onCreate calls onRefresh, which runs GiftListTask for page 0. That task's
 * onPostExecute builds the list view and adapter when page 0 returns, and appends each page's
 * entries to the shared gifts array that GiftAdapter renders. Pull-to-load-more through XListView
 * advances page while it stays below totalPages, which each response updates. Tapping a row opens
 * UserJfdhInfo with the gift's f_id; tapping a row's button records giftId and giftName and runs
 * CheckAccordTask, which opens UserJfdhSend when the server reports error 0.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ImageLoader2;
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

public class UserJfdh extends Activity implements XListView.IXListViewListener{
	private Activity activity;
	private XListView listView;
	/**
	 * Zero-based index of the last page requested; onRefresh resets it to 0 and only onLoadMore
	 * raises it.
	 */
	private int page = 0;
	/**
	 * All gifts loaded so far, in page order. It is replaced by a new empty array when page 0
	 * returns, then appended to, and GiftAdapter reads it for both the row count and the row
	 * content.
	 */
	private JSONArray gifts;
    /**
     * Page count from the latest response's total field; it stays 0 until the first response
     * parses.
     */
    private int totalPages = 0;
    private GiftAdapter adapter;
    private Boolean enabled = true;
    /**
     * Set by a row's button just before CheckAccordTask runs; the task reads these fields in the
     * background and again when it opens UserJfdhSend.
     */
    private String giftId;
    private String giftName;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_jfdh_list);
		activity = this;
		
		ActivityInitializer ai = new ActivityInitializer(this);
		ai.init();
		
		onRefresh();
	}
	
	/**
	 * Called on every page-0 response. It creates a fresh adapter, so a refresh discards the rows
	 * shown before. giftsInfo is the same array that later pages are appended to, so clicks on
	 * appended rows still resolve.
	 */
	public void populateList(final JSONArray giftsInfo)
	{
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
	    listView.setXListViewListener(this);
	    adapter = new GiftAdapter(activity,listView);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long id) {
				Intent i = new Intent();
				// ArrayAdapter reports an item's id as its position, so id indexes giftsInfo
				// directly.
				i.putExtra("f_id", giftsInfo.optJSONObject((int) id).optString("f_id"));
				i.setClass(activity, UserJfdhInfo.class);
				activity.startActivity(i);
				
			}
	    });
		
	}
	
	/**
	 * Holds no items of its own: getCount and getView read the outer gifts array, so calling
	 * notifyDataSetChanged after appending is enough to show new pages.
	 */
	public class GiftAdapter extends ArrayAdapter<Object>{    
	    private Activity activity;  
	    public GiftAdapter(Activity a, ListView lv) {  
	    	super(a, 0);  
	        activity = a;  
	    }   
	    @Override
	    public android.view.View getView(int position, View convertView, ViewGroup parent)  
	    {  
	    	LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	        View v = vi.inflate(R.layout.user_jfdh_list_cell, null);
	        TextView action_title = (TextView) v.findViewById(R.id.action_title);
	        TextView f_fortune = (TextView) v.findViewById(R.id.f_fortune);
	        TextView f_prestige = (TextView) v.findViewById(R.id.f_prestige);
	        TextView f_pencil = (TextView) v.findViewById(R.id.f_pencil);
	        TextView f_storage = (TextView) v.findViewById(R.id.f_storage);
	        TextView f_sponsor = (TextView) v.findViewById(R.id.f_sponsor);
	        final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.car_checkinfo_waiting_bar);     	        
	        final ImageView f_picurl = (ImageView)v.findViewById(R.id.f_picurl);
	        ImageView btn_jfdh = (ImageView) v.findViewById(R.id.btn_jfdh);
	        final JSONObject object =  gifts.optJSONObject(position);
	        
	        String title = object.optString("f_name");
	        // Names longer than 25 characters are cut to their first 23 plus an ellipsis; a
	        // 30-character name shows 23 characters followed by ……
	        if(title.length()>25)
	        {
	        	title = title.substring(0,23)+"……";
	        }
	        action_title.setText(title);
	        // A zero value leaves the field blank instead of showing 0; the same applies to
	        // prestige, pencil and storage below.
	        if(object.optString("f_fortune").equals("0")){
	        	f_fortune.setText("");
	        }else{
	        	f_fortune.setText(object.optString("f_fortune"));
	        }
	        if(object.optInt("f_prestige")==0){
	        	f_prestige.setText(object.optString(""));
	        }else{
	        	f_prestige.setText(object.optString("f_prestige"));
	        }
	        if(object.optInt("f_pencil")==0){
	        	f_pencil.setText(object.optString(""));
	        }else{
	        	f_pencil.setText(object.optString("f_pencil"));
	        }
	        if(object.optInt("f_storage")==0){
	        	f_storage.setText(object.optString(""));
	        }else{
	        	f_storage.setText(object.optString("f_storage"));
	        }
	        
	        // org.json's optString returns the text "null" for a JSON null, so that case is
	        // matched as a string and shown blank.
	        if(object.optString("f_sponsor").equals("null"))
			{
	        	f_sponsor.setText(object.optString(""));
			}else{
				f_sponsor.setText(object.optString("f_sponsor"));
			}
	        
	        String imageUrl = object.optString("f_picurl");
	        ImageLoader2 imageLoader;
			imageLoader=new ImageLoader2(UserJfdh.this.activity);
			// A non-null return from load is a ready drawable and is shown at once; otherwise the
			// callback sets the image and hides the spinner when it arrives.
			if(imageUrl.length() != 0)
			{			
				Drawable cachedImage = imageLoader.load(imageUrl, new ImageLoader2.ImageCallback() {
					@Override
					public void onImageLoaded(Drawable imageDrawable, String imageUrl)
					{
						if(imageDrawable != null)
						{
							f_picurl.setImageDrawable(imageDrawable);
							progressBar.setVisibility(View.GONE);
						}
					}
				});	 
				if (cachedImage != null) {
					f_picurl.setImageDrawable(cachedImage);
					progressBar.setVisibility(View.GONE);
				}
			}
	        
			btn_jfdh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Copied into activity fields because CheckAccordTask reads giftId and
					// giftName from there, not from the row.
					giftId = object.optString("f_id");
					giftName = object.optString("f_name");
					CheckAccordTask checkTask = new CheckAccordTask();
					checkTask.execute("");
				}
			});
	        return v;  
	    }    
	    @Override
	    public int getCount() {
	        return gifts.length();
	    }    
	}
	
	private class GiftListTask extends AsyncTask<String, Void, String>{
		JSONObject response;
		JSONArray list;
	    @Override
	    protected void onPreExecute() {
	    	
	    }
	    @Override
	    protected String doInBackground(String... strings) {
	    	// Only fetch on the first page or while more pages remain
	    	if(page+1 <= totalPages || page==0)
			{
		    	ApiClient apiClient = new ApiClient(activity);
		    	
				try {
					MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					multipartContent.addPart("page", new StringBody(page+""));
			        response = apiClient.post("GetGiftList",multipartContent);
			        
				} catch (ClientProtocolException e) {
					
					e.printStackTrace();
				} catch (JSONException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
				
					e.printStackTrace();
				}
				// Any exception above leaves response null, so list stays null and onPostExecute
				// treats this as an empty page.
				if(response != null)
				try
				{
					// total replaces totalPages on every response, so the bound in onLoadMore
					// follows the server's latest count.
					totalPages = response.getInt("total");
					list = response.getJSONArray("list");
					
				}catch (JSONException e) {
				}
			}
			
			return null;
	    }
	    @Override
	    protected void onPostExecute(String str) {
	    	// On page 0 the array and list view are rebuilt first, because listView is first
	    	// assigned inside populateList and is used just below.
	    	if(page ==0)
			{
				gifts = new JSONArray();
				populateList(gifts);
			}
	    	if(list == null)
	    	{
	    		listView.stopRefresh();
	    		listView.stopLoadMore();
	    		((LinearLayout)activity.findViewById(R.id.waiting_layout)).setVisibility(View.GONE);
	    		
	    		
	    	}else{
	    		// This page's entries are appended to gifts in order, after those from earlier
	    		// pages.
	    		for(int i=0;i<list.length();i++)
	    		{
	    			try {
						gifts.put(list.get(i));
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
	    		}
	    		adapter.notifyDataSetChanged();
				listView.stopRefresh();
				listView.stopLoadMore();
				((LinearLayout)activity.findViewById(R.id.waiting_layout)).setVisibility(View.GONE);
	    	}
	    	
	    	
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	@Override
	public void onRefresh() {
		// Resetting page makes the next GiftListTask replace the list instead of appending to it.
		page = 0;
		((LinearLayout)activity.findViewById(R.id.waiting_layout)).setVisibility(View.VISIBLE);
		// Without a network no task runs and the list is left as it is.
		if (NetUtil.isNetworkAvailable(activity)) {
			GiftListTask listTask = new GiftListTask();
        	listTask.execute("");
        }
	}
	@Override
	public void onLoadMore() {
		// page is zero-based, so with totalPages 3 loading stops after page 2: at page 2 the test
		// 3 < 3 fails and the last-page dialog shows instead.
		if(page +1 < totalPages)
			{
			if(NetUtil.isNetworkAvailable(activity))
			{
				page++;
				GiftListTask listTask = new GiftListTask();
				listTask.execute("");
			}
			}else{
				new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定",
		            	new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int which) {
		                		dialog.cancel();
		                	}
		            }).show();
				// Ends the footer's loading state, since no task will do so on this path.
				listView.stopLoadMore();
			}
	}
	
	/**
	 * Asks the server whether the current user may exchange the gift in giftId, sending the stored
	 * uid, sid, code and btime along with it.
	 */
	private class CheckAccordTask extends AsyncTask<String, Void, String>{
		JSONObject result;
	    @Override
	    protected void onPreExecute() {
	    	
	    }
	    @Override
	    protected String doInBackground(String... strings) {
	    	ApiClient apiClient = new ApiClient(activity);
	    	try {
				MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				UserDataStore dataStore = new UserDataStore(activity);
				multipartContent.addPart("userid", new StringBody(dataStore.getString("uid"),Charset.forName("UTF-8")));
				multipartContent.addPart("sid", new StringBody(dataStore.getString("sid"),Charset.forName("UTF-8")));
				multipartContent.addPart("code", new StringBody(dataStore.getString("code"),Charset.forName("UTF-8")));
				multipartContent.addPart("btime", new StringBody(dataStore.getString("btime"),Charset.forName("UTF-8")));
		        
		        multipartContent.addPart("sid", new StringBody(dataStore.getString("sid"),Charset.forName("UTF-8")));
		        multipartContent.addPart("gid", new StringBody(giftId,Charset.forName("UTF-8")));
		        
		        result = apiClient.post("CheckGiftISAccord",multipartContent);
		        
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
	    protected void onPostExecute(String str) {
	    	// A null result means the request threw, and the tap then has no visible effect.
	    	if(result == null)
	    	{
	    		return;
	    	}
	    	try {
	    		// getInt throws when error is missing, and the catch below only logs it. On error
	    		// 0, the response's sid, uid, code and btime are written back to UserDataStore
	    		// before UserJfdhSend opens.
	    		if(result.getInt("error") == 0){
	    			UserDataStore uStore = new UserDataStore(activity);
	    			uStore.putString(result.optString("sid"), "sid");
	    			uStore.putString(result.optString("uid"), "uid");
	    			uStore.putString(result.optString("code"), "code");
	    			uStore.putString(result.optString("btime"), "btime");
	    			
	    			Intent i = new Intent();
					i.putExtra("f_id", giftId);
					i.putExtra("f_name", giftName);
					i.setClass(activity, UserJfdhSend.class);
					activity.startActivity(i);
	    		}else {
					NetUtil.showMessage(activity, result.getString("msg"));
				} 
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
	    	
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are paired with the activity lifecycle.
		StatService.onResume(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
}
