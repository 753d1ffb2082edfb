/*
 * Lets the user change their password. The OK image starts PasswordChangeTask only when NetUtil
 * reports a network. The task posts the old password, the new one and its repeat, with the stored
 * session values, to "EditPassword". An error value of 0 in the reply replaces the stored session
 * values and shows a success toast; otherwise the reply's msg is shown. No broadcast is sent.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.taldabex.defineview.TopBar;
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

public class UserChangePassword extends Activity {
	/**
	 * Static, and set in onCreate. The click listener and the task use it for context and view
	 * lookups.
	 */
	private static Activity activity;
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_password_change);
		activity=UserChangePassword.this;

		TopBar topbar = new TopBar(this);
		topbar.setTitle("修改密码");	
		topbar.hideEdit();	

		oldPwdInput = (EditText) activity.findViewById(R.id.bm_phone);
		newPwdInput = (EditText) activity.findViewById(R.id.bm_bbname);
		confirmPwdInput = (EditText)activity.findViewById(R.id.bm_birthday);

		ImageView okButton = (ImageView) this.activity.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (NetUtil.isNetworkAvailable(activity)) {
					// Passing a String[] makes it the varargs array itself, so the cast in
					// doInBackground succeeds. Its entry is never read.
					new PasswordChangeTask().execute(new String[]{""});
				}
			}
		});
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this.activity);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this.activity);
	}

	private class PasswordChangeTask extends AsyncTask {
		LinearLayout waitLayout;
		JSONObject response;

		protected void onPreExecute() {
			waitLayout = (LinearLayout)activity.findViewById(R.id.waitting_layout);
			waitLayout.setVisibility(View.VISIBLE);
		}

		protected Object doInBackground(Object... urls) { 
			return sendRequest((String[])urls);			
		}		

		/**
		 * Builds a UTF-8 multipart form: userid from the stored uid, then sid, code and btime,
		 * then oldpwd, inputpwd and rinputpwd exactly as typed. Protocol, JSON and I/O failures
		 * are only printed and leave response null. The method always returns null.
		 */
		protected String sendRequest(String... urls) {		
			ApiClient api = new ApiClient(activity);

			try { 
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore profile=new UserDataStore(activity);

				mpEntity.addPart("userid", new StringBody(profile.getString("uid"),Charset.forName("UTF-8")));
				mpEntity.addPart("sid", new StringBody(profile.getString("sid"),Charset.forName("UTF-8")));
				mpEntity.addPart("code", new StringBody(profile.getString("code"),Charset.forName("UTF-8")));
				mpEntity.addPart("btime", new StringBody(profile.getString("btime"),Charset.forName("UTF-8")));
				mpEntity.addPart("sid", new StringBody(profile.getString("sid"),Charset.forName("UTF-8")));
				mpEntity.addPart("oldpwd", new StringBody(oldPwdInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("inputpwd", new StringBody(newPwdInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("rinputpwd", new StringBody(confirmPwdInput.getText().toString(), Charset.forName("UTF-8")));

				response = api.post("EditPassword", mpEntity);
			}  catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onCancelled() {
			super.onCancelled();			
		}

		protected void onPostExecute(Object result) {
			showResult((String)result);
		}

		/**
		 * Hides the overlay on every path. A null response, meaning the request failed, returns
		 * with no message. On success, putString is called value first, key second, for each of
		 * the four session values.
		 */
		protected void showResult(String result) {			
			waitLayout.setVisibility(View.GONE);

			if (response == null) {
				return;
			}

			try {
				if (response.getInt("error")==0) {
					UserDataStore profile=new UserDataStore(activity);
					profile.putString(response.optString("sid"), "sid");
					profile.putString(response.optString("uid"), "uid");
					profile.putString(response.optString("code"), "code");
					profile.putString(response.optString("btime"), "btime");

					NetUtil.showToast(activity,"修改成功");
				} else {
					NetUtil.showToast(activity, response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
