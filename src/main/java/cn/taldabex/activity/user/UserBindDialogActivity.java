/*
 * Shown full-screen after a third-party sign-in, this screen reads the open id, source platform,
 * union ids, name and avatar from the launching intent. It then lets the user cancel, go on to
 * bind an existing account, or register at once. Registering runs LoginByOpenTask: onPreExecute
 * shows the waiting layout, the background step posts a multipart form to "LoginByOpen" and keeps
 * the parsed reply in the task's result field, and the post step reads that field. On error 0 the
 * session values are saved and a login broadcast is sent; any other error code sends the user to
 * UserRegNameActivity with the same data. initViews must run before any click, since every handler
 * reads the fields it fills.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.UserBindActivity;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBindDialogActivity extends BasicActivity {

	/**
	 * Open id from the third-party sign-in, sent as "openid" both when binding and when
	 * registering.
	 */
	private String openId;

	//1新浪  0qq     2微信
	private int openFrom;
	/**
	 * Sent to the server only when openFrom is 2, and passed on to UserRegNameActivity in that
	 * same case.
	 */
	private String wxUnionId;
	private String regName;
	private String profileImage;
	private String qqUnionId;

	/**
	 * Dispatches on the clicked view's id; ids other than the three handled here fall through with
	 * no effect.
	 */
	public void AllTouch(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			UserBindDialogActivity.this.finish();
			break;
		case R.id.tv_bindnow:
			Intent intent = new Intent();
			intent.putExtra("openid", openId);
			intent.putExtra("openfrom", openFrom);
			// Only the QQ source (0) carries a union id forward; the bind screen gets none for
			// other sources.
			if (openFrom == 0) {
				intent.putExtra("qqunionid", qqUnionId);
			}
			intent.setClass(UserBindDialogActivity.this, UserBindActivity.class);
			startActivity(intent);
			// Finishing right after startActivity keeps this screen out of the back stack, so
			// pressing back from the bind screen does not return here.
			UserBindDialogActivity.this.finish();
			break;
		case R.id.tv_regisnow:
			// The "" argument is ignored by submitLoginByOpen, which builds its form from the
			// activity fields alone.
			new LoginByOpenTask().execute("");
			break;
		}
	}


	@Override public int getLayoutId() {
		return R.layout.user_bind_dialogactivity;
	}


	@Override public TopBar createTitleBar() {
		return null;
	}


	@Override public void initViews() {
		// Sets the window to fill the screen in both directions.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		openId = getIntent().getStringExtra("openid");
		// Defaults to 3 when the extra is missing, which matches neither the 0 nor the 2 branch,
		// so no union id is sent or forwarded.
		openFrom = getIntent().getIntExtra("openfrom", 3);
		wxUnionId = getIntent().getStringExtra("wxunionid");
		regName = getIntent().getStringExtra("regname");
		profileImage = getIntent().getStringExtra("profileImage");
		qqUnionId = getIntent().getStringExtra("qqunionid");
	}


	@Override public void onBeforeInit() {

	}


	@Override public void onAfterInit() {

	}


	@Override public boolean needsSession() {
		return false;
	}

	private class LoginByOpenTask extends AsyncTask<String, Void, String> {

		/**
		 * Looked up in onPreExecute and hidden again at the start of handleLoginResult, so the
		 * overlay stays visible for the whole request.
		 */
		RelativeLayout waitingLayout;
		/**
		 * Parsed server reply, written on the background thread and read on the UI thread in
		 * onPostExecute; it stays null when the request throws.
		 */
		JSONObject result;

		@Override
		protected String doInBackground(String... params) {
			return submitLoginByOpen(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// The String argument is always null because submitLoginByOpen returns null; the real
			// outcome travels in the result field.
			handleLoginResult(result);
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the request starts, so the overlay appears immediately.
			waitingLayout = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}

		protected String submitLoginByOpen(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				UserDataStore store = new UserDataStore(activity);
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// The token part is skipped when the stored value is null or the literal "none".
				String user_token = store.getString("userId");
				if (user_token != null && !user_token.equals("none")) {
					entity.addPart("token", new StringBody(user_token, Charset.forName("UTF-8")));
				}
				entity.addPart("openfrom", new StringBody(openFrom + "", Charset.forName("UTF-8")));
				entity.addPart("openid", new StringBody(openId + "", Charset.forName("UTF-8")));
				// Both ints go out as decimal text; for example, province 11 and city 0 become
				// "11" and "0".
				int province = store.getInt("province");
				int city = store.getInt("city");
				entity.addPart("province", new StringBody(province + "", Charset.forName("UTF-8")));
				entity.addPart("city", new StringBody(city + "", Charset.forName("UTF-8")));

				// Both ids nonzero selects bdstatus 2 plus the three bz fields; either id 0 (for
				// example, province 11 with city 0) selects bdstatus 4 and leaves the bz fields
				// out.
				if (store.getInt("province") != 0 && store.getInt("city") != 0) {
					entity.addPart("bzday", new StringBody("0000", Charset.forName("UTF-8")));
					entity.addPart("bzmouth", new StringBody("00", Charset.forName("UTF-8")));
					entity.addPart("bzyear", new StringBody("00", Charset.forName("UTF-8")));
					entity.addPart("bdstatus", new StringBody("2", Charset.forName("UTF-8")));
				} else {
					entity.addPart("bdstatus", new StringBody("4", Charset.forName("UTF-8")));
				}

				// QQ (0) adds its union id and the qqbind marker, and WeChat (2) adds its union
				// id; any other source sends neither.
				if (openFrom == 0) {
					entity.addPart("qqunionid", new StringBody(qqUnionId + "", Charset.forName("UTF-8")));
					entity.addPart("qqbind", new StringBody("unionid", Charset.forName("UTF-8")));
				}

				if (openFrom == 2) {
					entity.addPart("wxunionid", new StringBody(wxUnionId + "", Charset.forName("UTF-8")));
				}

				// The + "" turns a null regName or profileImage into the text "null" instead of
				// throwing.
				entity.addPart("regname", new StringBody(regName + "", Charset.forName("UTF-8")));
				entity.addPart("profileImage", new StringBody(profileImage + "", Charset.forName("UTF-8")));

				// Any of the three caught exceptions leaves result null, and handleLoginResult
				// then only hides the overlay.
				result = apiClient.submitJson("LoginByOpen", entity);
			} catch (ClientProtocolException exception) {
				exception.printStackTrace();
			} catch (JSONException exception) {
				exception.printStackTrace();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * 处理服务器返回
		 */
		protected void handleLoginResult(String result) {
			// The overlay is hidden before any check, so it disappears on every path, including a
			// null result.
			waitingLayout.setVisibility(View.GONE);

			if (this.result != null) {
				try {
					if (this.result.getInt("error") == 0) {
						UserDataStore store = new UserDataStore(activity);
						// Arguments go value first, then key; these four keys are the ones
						// UserBindThreeActivity reads back for its authenticated requests.
						store.putString(this.result.optString("sid"), "sid");
						store.putString(this.result.optString("uid"), "uid");
						store.putString(this.result.optString("code"), "code");
						store.putString(this.result.optString("btime"), "btime");

						Intent intent = new Intent();
						// A broadcast with this action and msg "loginOK" tells listening receivers
						// that the login finished.
						intent.setAction("cn.taldabex.bbsclient");
						intent.putExtra("msg", "loginOK");
						activity.sendBroadcast(intent);

						activity.finish();
					} else {
						// Any nonzero error is treated as a taken user name, and the next screen
						// receives every value it needs to retry the same login.
						Intent intent = new Intent(activity, UserRegNameActivity.class);
						intent.putExtra("openid", openId);
						intent.putExtra("openfrom", openFrom);
						AppUtils.showToast(activity, "您的用户名已经存在，请输入一个新的用户名");
						intent.putExtra("regname", regName);
						intent.putExtra("profileImage", profileImage);
						if (openFrom == 2) {
							intent.putExtra("wxunionid", wxUnionId);
						} else if (openFrom == 0) {
							intent.putExtra("qqunionid", qqUnionId);
						}
						UserBindDialogActivity.this.startActivity(intent);
						UserBindDialogActivity.this.finish();
					}
				} catch (JSONException exception) {
					// Reached when the reply has no integer "error" key.
					AppUtils.showMessageDialog(activity, "无法登录");
				}
			}
		}
	}
}
