/*
 * Shows one gift's details, loaded by id, and lets the user start its exchange. onCreate reads
 * f_id from the launching Intent into giftId and runs GiftInfoTask, which fetches the gift through
 * GetGiftById and fills the views. It also wires the exchange button to CheckAccordTask. Both
 * tasks show the waiting layout before their request and hide it when it ends. giftName is set
 * only when the details load, and CheckAccordTask passes giftId and giftName to UserJfdhSend when
 * the server answers with error 0.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UserJfdhInfo extends Activity {
	private Activity activity;
	/**
	 * Taken from the f_id extra, which UserJfdh sets from the tapped row.
	 */
	private String giftId;
	/**
	 * Set from the displayed, possibly truncated, title once GiftInfoTask succeeds; it is null
	 * before that.
	 */
	private String giftName;
	        
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_jfdh_info);
		activity = this;
		
		ActivityInitializer ai = new ActivityInitializer(activity);
		ai.init();
		
		giftId = getIntent().getStringExtra("f_id");
		GiftInfoTask giftTask = new GiftInfoTask();
    	giftTask.execute("");	
    	
    	((ImageView)activity.findViewById(R.id.btn_jfdh)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				

				CheckAccordTask checkTask = new CheckAccordTask();
				checkTask.execute("");
			}
		});
    	
	}
    
    private class GiftInfoTask extends AsyncTask<String, Void, String>{
		JSONObject result;
		RelativeLayout waitingLayout;
	    @Override
	    protected void onPreExecute() {
	    	// The same layout is hidden first thing in onPostExecute, whether or not the request
	    	// succeeded.
	    	waitingLayout = (RelativeLayout)activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
	    }
	    @Override
	    protected String doInBackground(String... strings) {
	    	ApiClient apiClient = new ApiClient(activity);
	    	try {
				MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartContent.addPart("id", new StringBody(giftId,Charset.forName("UTF-8")));
				// Any exception leaves result null, which onPostExecute treats as nothing to show.
				result = apiClient.post("GetGiftById",multipartContent);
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
	    	
	    	waitingLayout.setVisibility(View.GONE);
	    	if(result == null)
	    	{
	    		return;
	    	}
	    	// optInt yields 0 when error is absent, so a response without that key is handled as
	    	// success.
	    	if(result.optInt("error") == 0)
			{
				JSONObject info= result.optJSONObject("info");
				TextView action_title=(TextView)activity.findViewById(R.id.action_title);
				TextView f_fortune=(TextView)activity.findViewById(R.id.f_fortune);
				TextView tage=(TextView)activity.findViewById(R.id.tage);
				TextView f_pencil=(TextView)activity.findViewById(R.id.f_pencil);
				TextView f_storage=(TextView)activity.findViewById(R.id.f_storage);
				TextView f_sponsor=(TextView)activity.findViewById(R.id.f_sponsor);
				final ProgressBar progressBar=(ProgressBar)activity.findViewById(R.id.car_checkinfo_waiting_bar);				
				final ImageView f_picurl=(ImageView)activity.findViewById(R.id.f_picurl);
				TextView f_description=(TextView)activity.findViewById(R.id.f_description);

				String title = info.optString("f_name");
				// Titles over 20 characters keep their first 19 plus an ellipsis; a 24-character
				// name shows 19 characters followed by ……
				if(title.length()>20)
				{
					title = title.substring(0,19)+"……";
				}
				action_title.setText(title);
				// Each count compares its text with "0" and shows a blank field for it; f_prestige
				// fills the view with id tage.
				if(info.optString("f_fortune").equals("0")){
					f_fortune.setText("");
				}else{
					f_fortune.setText(info.optString("f_fortune"));
				}
				if(info.optString("f_prestige").equals("0")){
					tage.setText(info.optString(""));
				}else{
					tage.setText(info.optString("f_prestige"));
				}
				
				if(info.optString("f_pencil").equals("0")){
					f_pencil.setText(info.optString(""));
				}else{
					f_pencil.setText(info.optString("f_pencil"));
				}
				
				if(info.optString("f_storage").equals("0")){
					f_storage.setText(info.optString(""));
				}else{
					f_storage.setText(info.optString("f_storage"));
				}
				
				// A JSON null comes back from optString as the text "null", which is shown blank.
				if(info.optString("f_sponsor").equals("null")){
					f_sponsor.setText(info.optString(""));
				}else{
					f_sponsor.setText(info.optString("f_sponsor"));
				}

				f_description.setText(info.optString("f_description"));
				// The truncated title, not the full f_name, is what later goes to UserJfdhSend.
				giftName = title;
				String imageUrl = info.optString("f_picurl");
				ImageLoader2 imageLoader;
				imageLoader=new ImageLoader2(activity);
				if(imageUrl.length() != 0)
				{			
					// A drawable returned at once is shown directly; otherwise the callback shows
					// it and hides the spinner when it loads.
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
			}else{
				NetUtil.showMessage(activity,result.optString("msg"));
			}

	    	
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
    
    /**
     * Same request as the CheckAccordTask in UserJfdh, here for this screen's giftId, with the
     * waiting layout shown while it runs.
     */
    private class CheckAccordTask extends AsyncTask<String, Void, String>{
		JSONObject result;
		RelativeLayout waitingLayout;
	    @Override
	    protected void onPreExecute() {
	    	waitingLayout = (RelativeLayout)activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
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
	    	
	    	waitingLayout.setVisibility(View.GONE);
	    	// A null result means the request threw, and only the waiting layout is hidden.
	    	if(result == null){
	    		return;
	    	}
	    	try {
	    		// On error 0, the returned sid, uid, code and btime are stored again, then
	    		// UserJfdhSend opens with giftId and giftName; otherwise the server's msg is
	    		// shown.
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
   		// StatService calls are paired with the activity's resume and pause.
   		StatService.onResume(activity);
   	}
   	
   	@Override
   	public void onPause() {
   		super.onPause();
   		StatService.onPause(activity);
   	}
}
