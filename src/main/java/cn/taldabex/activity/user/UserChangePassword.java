/*
 * Lets a user set a new password in one of two modes: editing it with the stored session values
 * plus old, new and repeated password sent to EditPassword, or resetting it for a phone number
 * passed in the intent, sending phone, new and repeated password to ResetPassword. onCreate
 * chooses the mode from the "phone" extra and hides the old-password field when it is not needed.
 * In edit mode it also starts CheckPasswordTask, which hides that field when the server reports
 * setpasswd 1. Each task stores the parsed reply in its response field on the background thread
 * and reads it in handleResult on the UI thread; requestData always returns null.
 */
package cn.taldabex.activity.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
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

public class UserChangePassword extends BasicActivity {
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText repeatPasswordInput;
	/**
	 * Both start as empty strings, but onCreate overwrites them with the intent extras, which are
	 * null when the extra is absent.
	 */
	private String reGetPassword = "";
	private String telNum = "";
	/**
	 * A non-null phone switches the screen to reset mode: old password hidden, ResetPasswordTask
	 * on send, and no CheckPasswordTask.
	 */
	private String phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reGetPassword = getIntent().getStringExtra("reGetPassword");
		telNum = getIntent().getStringExtra("telNum");
		oldPasswordInput = (EditText) activity.findViewById(R.id.edit_password);
		newPasswordInput = (EditText) activity.findViewById(R.id.edit_newpassword);
		repeatPasswordInput = (EditText) activity.findViewById(R.id.edit_repassword);
		Button btnSend = (Button) activity.findViewById(R.id.btn_send);
		 // The null check comes first; any value other than the literal "reGetPassword" leaves the
		 // old-password field visible unless a later step hides it.
		 if(reGetPassword != null  && reGetPassword.equals("reGetPassword")){
			oldPasswordInput.setVisibility(View.GONE);
		}
		phone = getIntent().getStringExtra("phone");
		 if(phone != null){
			oldPasswordInput.setVisibility(View.GONE);
		}
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppUtils.isNetworkAvailable(activity)) {
					// The task is chosen on each click from phone, which does not change after
					// onCreate.
					if(phone != null){
						ResetPasswordTask task = new ResetPasswordTask();
						// The single empty-string argument is ignored; requestData reads the
						// inputs directly.
						task.execute(new String[]{""});
					}else{
						EditPasswordTask task = new EditPasswordTask();
						task.execute(new String[]{""});
					}
					
				}
			}
		});
		
		// Only edit mode asks CheckPwds whether the account already has a password.
		CheckPasswordTask task = new CheckPasswordTask();
		if (phone == null)
			task.execute(new String[]{""});

	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle("修改密码");
		return topBar;
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_repassword_view;
	}

	@Override
	public void onBeforeInit() {

	}

	@Override
	public void onAfterInit() {

	}

	@Override
	public void initViews() {

	}

	@Override
	public boolean needsSession() {
		// needsSession is false so that reset mode can run; the edit and check tasks still read
		// their session values from UserDataStore.
		return false;
	}
	
	private class EditPasswordTask extends AsyncTask {

		/**
		 * Written by requestData on the background thread and read by handleResult after
		 * onPostExecute; it stays null if any exception is caught.
		 */
		JSONObject response;
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Sends the stored uid, sid, code and btime together with the text of all three password
		 * inputs.
		 */
		protected String requestData(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			MultipartEntity entity;
			try {
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore dataStore = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(dataStore.getString("uid"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("code", new StringBody(dataStore.getString("code"), Charset.forName("UTF-8")));
				entity.addPart("btime", new StringBody(dataStore.getString("btime"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("oldpwd", new StringBody(oldPasswordInput.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("inputpwd", new StringBody(newPasswordInput.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("rinputpwd", new StringBody(repeatPasswordInput.getText().toString(), Charset.forName("UTF-8")));
				response = apiClient.postData("EditPassword", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		

		protected void handleResult(String content) {
			AppUtils.dismissLoadingDialog(progressDialog);
			// A failed request leaves response null; the dialog is already dismissed, so the
			// screen stays open with no message.
			if (response == null) {
				return;
			}
			try {
				// getInt throws when "error" is missing or not numeric, which lands in the catch
				// with nothing shown to the user.
				if (response.getInt("error") == 0) {
					// On success, if UserBindThreeActivity has a live instance, its current bind
					// type is unbound before this screen closes.
					if(UserBindThreeActivity.instance != null){
						UserBindThreeActivity.instance.unbindAccount(UserBindThreeActivity.instance.currentBindType);
					}
					activity.finish();
				} else {

					AppUtils.showMessageDialog(activity, response.getString("msg"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page statistics go to Baidu StatService in matching onResume and onPause calls.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	private class ResetPasswordTask extends AsyncTask {

		JSONObject response;

		/**
		 * No loading dialog is shown for the reset request, unlike the other two tasks.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String requestData(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			MultipartEntity entity;
			try {
				// This entity is given UTF-8 as its charset, while the edit and check requests use
				// the default constructor.
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				entity.addPart("phone", new StringBody(phone, Charset.forName("UTF-8")));
				entity.addPart("inputpwd", new StringBody(newPasswordInput.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("rinputpwd", new StringBody(repeatPasswordInput.getText().toString(), Charset.forName("UTF-8")));
				response = apiClient.postData("ResetPassword", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void handleResult(String content) {
			if (response == null) {
				return;
			}
			// optInt returns 0 for a missing or non-numeric "error", so such a reply also takes
			// the success path: message, login screen, finish.
			if (response.optInt("error") == 0) {
				AppUtils.showMessageDialog(activity, "密码重置成功！");
				AppUtils.openActivity(activity, UserLoginActivity.class);
				activity.finish();
			} else {
				AppUtils.showMessageDialog(activity, response.optString("msg"));
			}
		}
	}
	private class CheckPasswordTask extends AsyncTask {

		JSONObject response;
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String requestData(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			MultipartEntity entity;
			try {
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore dataStore = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(dataStore.getString("uid"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("code", new StringBody(dataStore.getString("code"), Charset.forName("UTF-8")));
				entity.addPart("btime", new StringBody(dataStore.getString("btime"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
				response = apiClient.postData("CheckPwds", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		

		protected void handleResult(String content) {
			AppUtils.dismissLoadingDialog(progressDialog);
			if (response == null) {
				return;
			}
			if (response.optInt("error") == 0) {
				// A value of 1 hides the old-password input, so the user then sets a new password
				// without entering an old one.
				if (response.optInt("setpasswd") == 1) {
					oldPasswordInput.setVisibility(View.GONE);
				}
			} else {
				AppUtils.showMessageDialog(activity, response.optString("msg"));
			}
		}

	}

	

	
	@Override
	public void onDestroy() {
		if(UserBindThreeActivity.instance != null){
			// resumeHandled is set whenever this screen is destroyed, whichever mode ran and
			// whether or not the change succeeded.
			UserBindThreeActivity.instance.resumeHandled = true;
		}
		super.onDestroy();
		
	}

}
