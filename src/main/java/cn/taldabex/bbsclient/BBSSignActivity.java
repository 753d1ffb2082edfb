/*
 * Lets a logged-in user submit a non-empty sign-in message. SignTask sends the stored session
 * values and the text to the "sign" API off the UI thread, showing a waiting layout until it
 * finishes. When "error" is 0 it writes the returned session values back to UserDataStore and
 * shows a success toast; otherwise it shows the server's "msg".
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class BBSSignActivity extends Activity {
	/**
	 * Assigned in onCreate and read by the click listener and by SignTask.
	 */
	private static Activity activity;
	private EditText editText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bbs_sign);
		activity = this;
		ActivityInitializer ai = new ActivityInitializer(this);
		ai.initTitleBar();
		editText = (EditText) activity.findViewById(R.id.sgin);
		ImageView ok = (ImageView) activity.findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a login nothing happens here beyond checkLogin itself, and empty text
				// only shows a toast.
				if (NetUtil.checkLogin(activity)) {
					if (editText.getText().toString().length() != 0) {
						SignTask task = new SignTask();
						task.execute(new String[] { "" });
					} else {
						NetUtil.showToast(activity, "签到内容不能为空");
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	private class SignTask extends AsyncTask<String, JSONObject, String> {

		JSONObject response;
		LinearLayout layout;

		@Override
		protected String doInBackground(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Session values are read from UserDataStore under "uid", "sid", "code" and
				// "btime" and sent as UTF-8 parts.
				UserDataStore uds = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(uds.getString("uid"),
						Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(uds.getString("sid"),
						Charset.forName("UTF-8")));
				entity.addPart("code", new StringBody(uds.getString("code"),
						Charset.forName("UTF-8")));
				entity.addPart("btime", new StringBody(uds.getString("btime"),
						Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(uds.getString("sid"),
						Charset.forName("UTF-8")));
				entity.addPart("sign",
						new StringBody(editText.getText().toString(), Charset
								.forName("UTF-8")));
				// Any exception thrown while building or sending leaves response null.
				response = apiClient.post("sign", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String response) {
			handleSignResult(response);
		}

		protected void onPreExecute() {
			// The waiting layout stays visible until handleSignResult hides it, which happens on
			// every outcome.
			layout = (LinearLayout) activity
					.findViewById(R.id.waitting_layout);
			layout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleSignResult(String response) {
			layout.setVisibility(View.GONE);
			// A failed request ends silently here, after the waiting layout is hidden.
			if (this.response == null) {
				return;
			}
			try {
				int error = this.response.getInt("error");
				if (error == 0) {
					UserDataStore uds = new UserDataStore(activity);
					// The returned session values replace the stored ones for the next request.
					// optString gives an empty string for any field that is missing.
					uds.putString(this.response.optString("sid"), "sid");
					uds.putString(this.response.optString("uid"), "uid");
					uds.putString(this.response.optString("code"), "code");
					uds.putString(this.response.optString("btime"), "btime");
					NetUtil.showToast(activity, "签到成功");
				} else {
					NetUtil.showToast(activity, this.response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
