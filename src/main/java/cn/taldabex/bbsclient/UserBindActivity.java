/*
 * Links a third-party login to a site account: the screen checks the typed account and password,
 * then a background task posts them with the open id, source code and union id taken from the
 * starting intent. A successful reply stores session fields, may start the login screen's target
 * activity, broadcasts "loginOK" and closes this screen. initViews must run first, because it
 * fills the intent-derived fields and input references the task reads. A broadcast receiver lets
 * another screen close this one by sending "region".
 */
package cn.taldabex.bbsclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBindActivity extends BasicActivity {

	private String openId;
	/**
	 * Defaults to 0 when the "openfrom" extra is absent, and 0 is the value that adds the QQ
	 * union-id parts to the request.
	 */
	private int openFrom;
	private String qqUnionId;
	private MessageReceiver receiver;
	private EditText accountInput;
	private EditText passwordInput;

	/**
	 * Listens on the app-wide action so other screens can tell this one to finish.
	 */
	public void registerMessageReceiver(){
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(activity, receiver, filter);
	}

	@Override
	public void initViews() {
		openId =  getIntent().getStringExtra("openid");
		openFrom = getIntent().getIntExtra("openfrom",0);
		qqUnionId = getIntent().getStringExtra("qqunionid");
		accountInput = (EditText) activity.findViewById(R.id.login_username);
		passwordInput = (EditText) activity.findViewById(R.id.login_password);
		Button loginBtn = (Button) activity.findViewById(R.id.user_login_login);
		RelativeLayout bgLayout = (RelativeLayout) activity.findViewById(R.id.bg_layout);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown; a 5-character password
				// is rejected here, while 6 passes on to the network check.
				if (accountInput.getText().length() == 0) {
					NetUtil.showMessage(activity, "用户名不能为空");
				} else if (passwordInput.getText().length() == 0) {
					NetUtil.showMessage(activity, "密码不能为空");
				} else if (passwordInput.getText().length() < 6) {
					NetUtil.showMessage(activity, "密码不能少于6个字符");
				} else if (NetUtil.checkNetwork(activity)){
					// The empty-string argument is handed to postBindAccount, which reads its data
					// from the fields and inputs, not from params.
					new BindAccountTask().execute("");
				}
			}
		});
		bgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Tapping the background toggles the soft keyboard only while an input method is
				// active.
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		// Registered after the views are set up, so the receiver is only in place once initViews
		// has run.
		registerMessageReceiver();
	}

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getExtras().getString("msg");
			// Any message other than "region" is ignored.
			if(msg.equals("region"))  activity.finish();
		}
	}


	@Override
	public boolean needsSession() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_bind;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle("帐号绑定");
		return topBar;
	}

	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground sends the request, and
	 * onPostExecute reads the response field that the background step left behind.
	 */
	private class BindAccountTask extends AsyncTask<String, Void, String> {
		LoadingDialog progressDialog;
		/**
		 * Stays null when one of the caught exceptions ends the request early, and the result
		 * handler checks for that.
		 */
		JSONObject response;
		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}
		@Override
		protected String doInBackground(String... params) {
			return postBindAccount(params);
		}
		@Override
		protected void onPostExecute(String result){
			onBindAccountResult(result);
		}	
		protected String postBindAccount(String... params){
			String result = null;
			ApiClient client = new ApiClient(activity);
			try {
				// Part values are read from the inputs when the task runs, not when the button was
				// pressed.
				MultipartEntity multiPartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				multiPartEntity.addPart(
						"useremail",
						new StringBody(accountInput
								.getText().toString(), Charset.forName("UTF-8")));
				multiPartEntity.addPart("userpwd",
						new StringBody(passwordInput
								.getText().toString(), Charset.forName("UTF-8")));

				UserDataStore userDataStore = new UserDataStore(activity);
				String userId = userDataStore.getString("userId");
				// The token part is the user id already kept in UserDataStore.
				multiPartEntity.addPart("token", new StringBody(userId));
				multiPartEntity.addPart("openfrom", new StringBody(openFrom +"",Charset.forName("UTF-8")));
				multiPartEntity.addPart("openid", new StringBody(openId +"",Charset.forName("UTF-8")));
				// Source 0 also sends the union id and a "qqbind" marker set to "unionid".
				if(openFrom == 0) {
					multiPartEntity.addPart("qqunionid", new StringBody(qqUnionId + "",Charset.forName("UTF-8")));
					multiPartEntity.addPart("qqbind", new StringBody("unionid",Charset.forName("UTF-8")));
				}

				response = client.post("BindAccount", multiPartEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onBindAccountResult(String result){
			// Dismissed before the null check, so the dialog closes whether or not a response
			// arrived.
			AppUtils.dismissLoadingDialog(progressDialog);
			// the request failed before a response arrived
			if (response == null) {
				return;
			}
			try {
				Log.e("jsonObject", "error=" + response.optString("error"));
				// An error code of 0 means success; any other code shows the server's "msg". A
				// missing key throws JSONException, which is caught below.
				if (response.getInt("error") == 0) {
					final UserDataStore userDataStore = new UserDataStore(activity);
					// putString takes the value first and the key second, as in each call here.
					userDataStore.putString(response.optString("sid"), "sid");
					userDataStore.putString(response.optString("uid"), "uid");
					userDataStore.putString(response.optString("code"), "code");
					userDataStore.putString(response.optString("btime"), "btime");
					userDataStore.putString(accountInput.getText().toString(), "uname"); //rem username
					// Runs only when the login screen's instance and its target class name are
					// both set.
					if (UserLoginActivity.instance != null && UserLoginActivity.instance.targetActivity != null)
						try {
							UserLoginActivity.instance.startTargetActivity(Class.forName(UserLoginActivity.instance.targetActivity));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					{
						Intent intent = new Intent();
						// This activity's own receiver also gets the broadcast but ignores it,
						// since it acts only on "region".
						intent.setAction("cn.taldabex.bbsclient");
						intent.putExtra("msg", "loginOK");
						activity.sendBroadcast(intent);
					}
					 activity.finish();
				} else {
					NetUtil.showMessage(activity,
							response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
