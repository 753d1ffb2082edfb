/*
 * Lets the user edit their contact details and save them to the server. onCreate parses the JSON
 * from the "contact" intent extra and fills five inputs from its f_name, f_address, f_phone, f_qq
 * and f_msn values. The OK image starts ContactSaveTask only when NetUtil reports a network. The
 * task posts the edited fields with the stored session values to "EditContact". On success it
 * stores the returned session values and broadcasts a user-info update; on failure it toasts the
 * server's message.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Intent;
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

public class UserChangeLink extends Activity {
	/**
	 * Static, and set to the current instance in onCreate. The click listener and ContactSaveTask
	 * use it for context and view lookups, so it must be assigned before either runs.
	 */
	private static Activity activity;
	private JSONObject contact;

	private EditText nameInput;
	private EditText phoneInput;
	private EditText addressInput;
	private EditText qqInput;
	private EditText msnInput;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_link_change);
		activity=UserChangeLink.this;

		TopBar topbar = new TopBar(activity);
		topbar.setTitle("修改联系方式");	
		topbar.hideEdit();	

		// If parsing fails, the trace is printed and contact stays null.
		try {
			contact=new JSONObject(getIntent().getStringExtra("contact"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		nameInput = (EditText)activity.findViewById(R.id.u_zsname);
		addressInput = (EditText)activity.findViewById(R.id.u_address);
		phoneInput = (EditText)activity.findViewById(R.id.u_phone);
		qqInput = (EditText)activity.findViewById(R.id.u_qq);
		msnInput = (EditText)activity.findViewById(R.id.u_msn);

		// optString gives an empty string for a missing key, so an absent field leaves its input
		// blank.
		String name=contact.optString("f_name");
		String address=contact.optString("f_address");
		String phone=contact.optString("f_phone");
		String qq=contact.optString("f_qq");
		String msn=contact.optString("f_msn");

		if (name!=null) nameInput.setText(name);
		if (address!=null) addressInput.setText(address);
		if (phone!=null) phoneInput.setText(phone);
		if (qq!=null) qqInput.setText(qq);
		if (msn!=null) msnInput.setText(msn);

		ImageView okButton = (ImageView) this.activity.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (NetUtil.isNetworkAvailable(activity)) {
					// Passing a String[] makes it the varargs array itself, which is why the cast
					// to String[] in doInBackground succeeds. The empty entry is never read.
					new ContactSaveTask().execute(new String[]{""});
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

	private class ContactSaveTask extends AsyncTask {
		LinearLayout waitLayout;
		/**
		 * Written by sendRequest on the background thread and read by showResult on the UI thread.
		 * It stays null when any request step throws.
		 */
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
		 * then the five edited fields. Protocol, JSON and I/O failures are only printed and leave
		 * response null. The method always returns null, so the outcome travels in response.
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

				mpEntity.addPart("name", new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("address", new StringBody(addressInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("phone", new StringBody(phoneInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("qq", new StringBody(qqInput.getText().toString(), Charset.forName("UTF-8")));
				mpEntity.addPart("msn", new StringBody(msnInput.getText().toString(), Charset.forName("UTF-8")));

				response = api.post("EditContact", mpEntity);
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
		 * The overlay is hidden first, so it clears on every path; a null response then returns
		 * with no message. An error value of 0 means success: the sid, uid, code and btime in the
		 * reply replace the stored ones (putString is called value first, key second), and
		 * "userInfoUpdata" is broadcast on the app's action. Any other value shows the reply's
		 * msg. A missing error or msg key is only printed.
		 */
		protected void showResult(String result) {			
			waitLayout.setVisibility(View.GONE);
			if (response == null) return;

			try {
				if (response.getInt("error")==0) {
					UserDataStore profile=new UserDataStore(activity);
					profile.putString(response.optString("sid"), "sid");
					profile.putString(response.optString("uid"), "uid");
					profile.putString(response.optString("code"), "code");
					profile.putString(response.optString("btime"), "btime");

					NetUtil.showToast(activity,"修改成功");
					Intent mIntent = new Intent();
					mIntent.setAction("cn.taldabex.bbsclient");
					mIntent.putExtra("msg", "userInfoUpdata");
					activity.sendBroadcast(mIntent);
				} else {
					NetUtil.showToast(activity, response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
