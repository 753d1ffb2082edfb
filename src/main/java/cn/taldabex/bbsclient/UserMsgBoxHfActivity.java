/*
 * Composes and posts a reply in one station-letter conversation. onCreate copies the subject id,
 * subject, recipient id and recipient name from the launching Intent and shows the recipient and
 * subject in the header fields. The reply button starts a ReplySendTask, but only when the network
 * is available. The task shows a waiting layout, posts the session values from UserDataStore
 * together with the conversation fields and the typed content to "ReplyStationLetters", and then
 * hides the layout. On error code 0 it broadcasts "hfrefresh" and finishes; otherwise it shows the
 * server message.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgBoxHfActivity extends Activity {
	 private Activity activity;
	 
	 /**
	  * These four values are filled once in onCreate and posted back unchanged as the form parts
	  * of the same names.
	  */
	 private String subjectId;
	 private String subject;
	 private String accept;
	 private String acceptName;
     
	 private EditText infoEdit;
	 private EditText nameEdit;
	 private EditText titleEdit;
	 
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.user_msg_hf);
	        this.activity = this;
	        new ActivityInitializer(this.activity).init();
	        this.subjectId = this.getIntent().getStringExtra("subject_id");
	        this.subject = this.getIntent().getStringExtra("subject");
	        this.accept = this.getIntent().getStringExtra("accept");
	        // The key is spelled "accetp_name", the same as in UserMsgBoxListActivity, so both
	        // sides must change together.
	        this.acceptName = this.getIntent().getStringExtra("accetp_name");
	        this.nameEdit = (EditText)this.activity.findViewById(R.id.editText_name);
	        this.titleEdit = (EditText)this.activity.findViewById(R.id.editText_title);
	        this.infoEdit = (EditText)this.activity.findViewById(R.id.editText_info);
	        // The label prefixes are for display only; submitReply posts the fields, not the text
	        // of these two edit boxes.
	        this.nameEdit.setText("收件人："+this.acceptName);
	        this.titleEdit.setText("回复："+this.subject);
	        TextView hfButton = (TextView)this.activity.findViewById(R.id.Button_hf);
	        hfButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// When offline the click does nothing and shows no message.
					if (NetUtil.isNetworkAvailable(UserMsgBoxHfActivity.this.activity)) {
						new ReplySendTask().execute(new String[] { "" });
					}				
				}
		 });
	 }	 

	public void onResume() {
		super.onResume();
		StatService.onResume(this.activity);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this.activity);
	}

	/**
	 * onPreExecute runs on the UI thread and shows the waiting layout, doInBackground posts the
	 * reply, and onPostExecute hides the layout. The parsed response travels in the field result,
	 * not in the return value.
	 */
	private class ReplySendTask extends AsyncTask {
		JSONObject result;
		LinearLayout waitingLayout;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return this.submitReply((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			this.waitingLayout = (LinearLayout)UserMsgBoxHfActivity.this.activity.findViewById(R.id.waitting_layout);
			this.waitingLayout.setVisibility(LinearLayout.VISIBLE);
		}
		
		/**
		 * The session parts use the StringBody default charset, while the conversation fields and
		 * the typed content are encoded as UTF-8 explicitly. The method always returns null, so
		 * showResult receives null.
		 */
		protected String submitReply(String... postTitleAndMessage) {
			ApiClient ac = new ApiClient(UserMsgBoxHfActivity.this.activity);

			try {
				MultipartEntity post = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userData = new UserDataStore(
						UserMsgBoxHfActivity.this.activity);
				post.addPart("userid",
						new StringBody(userData.getString("uid")));
				post.addPart("uid", new StringBody(userData.getString("uid")));
				post.addPart("sid", new StringBody(userData.getString("sid")));
				post.addPart("code", new StringBody(userData.getString("code")));
				post.addPart("btime",
						new StringBody(userData.getString("btime")));
				post.addPart("sid", new StringBody(userData.getString("sid")));
				post.addPart("uname",
						new StringBody(userData.getString("uname")));
				post.addPart("subject_id", new StringBody(UserMsgBoxHfActivity.this.subjectId, Charset.forName("UTF-8")));
				post.addPart("subject", new StringBody(UserMsgBoxHfActivity.this.subject, Charset.forName("UTF-8")));
			    post.addPart("accept", new StringBody(UserMsgBoxHfActivity.this.accept, Charset.forName("UTF-8")));
			    post.addPart("accetp_name", new StringBody(UserMsgBoxHfActivity.this.acceptName, Charset.forName("UTF-8")));
				post.addPart("content", new StringBody(UserMsgBoxHfActivity.this.infoEdit.getText().toString(), Charset.forName("UTF-8")));

				// If any of the caught exceptions is thrown, result stays null, and showResult
				// then only hides the waiting layout.
				this.result = ac.postRequest("ReplyStationLetters", post);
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
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * The waiting layout is hidden before the null check, so it also disappears when the
		 * request failed.
		 */
		protected void showResult(String postId) {
			this.waitingLayout.setVisibility(LinearLayout.GONE);
			if (this.result == null) {
				return;
			}
			try {
				if (this.result.getInt("error") == 0) {
					Intent intent = new Intent(); 
					intent.setAction("cn.taldabex.bbsclient");//action与接收器相同 
					// ReplyReceiver in UserMsgBoxListActivity reloads the conversation only when
					// this extra equals "hfrefresh".
					intent.putExtra("msg", "hfrefresh"); 
					UserMsgBoxHfActivity.this.activity.sendBroadcast(intent);
					// The screen closes only after a successful reply; on failure it stays open
					// with the typed content intact.
					UserMsgBoxHfActivity.this.activity.finish();
				} else {
					// If the response has no "msg", the JSONException is printed and no toast
					// appears.
					NetUtil.showToast(UserMsgBoxHfActivity.this.activity,
							this.result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
}
