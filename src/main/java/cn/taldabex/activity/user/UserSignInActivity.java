/*
 * Shows today's date and the user's sign-in count, and posts a sign-in message for the logged-in
 * user. On start, initViews fills the date labels and sends a signcheck request through
 * JsonRequestTask; the reply arrives in onIndexedResult. The title bar calls onPost to send the
 * message through SignInTask, and onBack to leave. Leaving through onBack and a successful sign-in
 * both broadcast userInfoUpdata so listeners can reload the user's data.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TitleBar;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSignInActivity extends BasicActivity implements
		JsonRequestTask.IndexedCallback , TitleBar.TitleBarListener{
	private EditText signEdit;
	private TextView dayText;
	private TextView yearText;

	private TextView signCountText;
	private JSONObject result;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void initViews() {
		TitleBar tib = new TitleBar(this);
		tib.setTitle("签到");
		tib.setListener(this);
		signEdit = (EditText) findViewById(R.id.sign_edit);
		yearText = (TextView) findViewById(R.id.date_year);
		dayText = (TextView) findViewById(R.id.date_day);
		signCountText = (TextView) findViewById(R.id.sign_count);

		Date d = Calendar.getInstance().getTime();
		// The yyyy-MM-dd pattern makes split return year, month and day at indexes 0, 1 and 2. The
		// year label adds the weekday name, and the day label joins the two-digit month and day
		// with a dot.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE");
		String weekDay = sdf2.format(d.getTime());
		String dateParts[] = sdf.format(d.getTime()).split("-");

		yearText.setText(dateParts[0] + " " + weekDay);
		dayText.setText(dateParts[1] + "." + dateParts[2]);

		UserDataStore uds = new UserDataStore(this);
		MultipartEntity mpe = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// Session values come from the store. These parts use StringBody's default charset,
			// unlike the sign text, which is sent as UTF-8.
			mpe.addPart("userid", new StringBody(uds.getString("uid")));
			mpe.addPart("sid", new StringBody(uds.getString("sid")));
			mpe.addPart("code", new StringBody(uds.getString("code")));
			mpe.addPart("btime", new StringBody(uds.getString("btime")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Index 0 is handed back to onIndexedResult, which ignores it because signcheck is the
		// only indexed request here.
		JsonRequestTask sg = new JsonRequestTask(this, "signcheck", mpe, 0)
				.withMode(1);
		sg.withPageCallback(this);
		sg.setRequestType(100);
		sg.execute();
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_sign_in;
	}

	@Override
	public void onPost() {
		// The field text is turned into a String before the emptiness check; an empty field shows
		// a dialog and nothing is sent.
		if (TextUtils.isEmpty(signEdit.getText() + "")) {
			AppUtils.showMessageDialog(activity, "签到内容不能为空");
		} else {
			new SignInTask().execute("");
		}
	}

    @Override
    public void onBack() {
		// Broadcasts userInfoUpdata before closing, so listeners reload user data even when no
		// sign-in was made.
		Intent intent = new Intent();
		intent.setAction("cn.taldabex.bbsclient");
		intent.putExtra("msg", "userInfoUpdata");
		sendBroadcast(intent);
		finish();
    }

    @Override
	public void onBeforeInit() {

	}

	@Override
	public void onAfterInit() {

	}

	@Override
	public boolean needsSession() {
		return false;
	}

	private class SignInTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... names) {
			return submitSign(names);
		}

		@Override
		protected void onPostExecute(String data) {
			showSignResult(data);
		}

		protected String submitSign(String... ss) {
			ApiClient ac = new ApiClient(activity);
			try {
				UserDataStore uds = new UserDataStore(activity);

				MultipartEntity mpe = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				mpe.addPart("userid",
						new StringBody(uds.getString("uid")));
				mpe.addPart("sid", new StringBody(uds.getString("sid")));
				mpe.addPart("code", new StringBody(uds.getString("code")));
				mpe.addPart("btime", new StringBody(uds.getString("btime")));

				mpe.addPart("sign",
						new StringBody(signEdit.getText() + "", Charset.forName("UTF-8")));

				// The reply goes into the activity's result field; a failure leaves that field as
				// it was.
				result = ac.requestJson("sign", mpe);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showSignResult(String data) {
			// With no reply the screen stays open and nothing is shown.
			if (result == null) {
				return;
			}
			int error = result.optInt("error");
			String msg = result.optString("msg");
			// Both branches toast the server msg and close the screen; only success also
			// broadcasts userInfoUpdata.
			if (error == 0) {
				Intent intent = new Intent();
				intent.setAction("cn.taldabex.bbsclient");
				intent.putExtra("msg", "userInfoUpdata");
				sendBroadcast(intent);
				AppUtils.showToast(getApplicationContext(), msg);
				finish();
			} else {
				AppUtils.showToast(getApplicationContext(), msg);
				finish();
			}
		}
	}

	@Override
	public void onIndexedResult(JSONObject result, int index) {
		if (result.optInt("error") == 0) {
			try {
				// getJSONObject throws when sign is missing, which leaves the count unchanged;
				// f_length is shown as text and is empty if absent.
				JSONObject signinfo = result.getJSONObject("sign");
				signCountText.setText(signinfo.optString("f_length"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Any non-zero error shows the server msg, or a default network message when msg is
			// absent.
			AppUtils.showConfirmDialog(activity,
					result.optString("msg", "网络异常请稍后再试~"), true);
		}
	}
}
