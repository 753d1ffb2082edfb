/*
 * Lets a user who came in through an external account pick a nickname, and completes registration
 * with it. Launch extras supply the external id, its source code, an optional union id and a
 * profile image. A button tap starts SubmitNameTask, which shows a waiting overlay and posts a
 * multipart form to OpenAutoLogin on a background thread. It keeps the JSON reply in a task field.
 * Back on the main thread the overlay is hidden; on success, session values are saved, a loginOK
 * broadcast is sent and the screen closes.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.taldabex.bbsclient.R;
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

public class UserRegNameActivity extends BasicActivity {
	private String openId;
	private int openFrom;
	private String wxUnionId;
	private String regName;
	private Button sendButton;
	private EditText usernameEdit;
	private String profileImage;
	@Override
	public int getLayoutId() {
		return R.layout.activity_user_reg_name;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar tb = new TopBar(activity);
		tb.hideEdit();
		tb.setTitle("注册");
		return tb;
	}

	@Override
	public void initViews() {
		openId = getIntent().getStringExtra("openid");
		// openfrom defaults to 3 when the extra is absent, and its value later decides whether
		// wxunionid is sent.
		openFrom = getIntent().getIntExtra("openfrom", 3);
		wxUnionId = getIntent().getStringExtra("wxunionid");
		regName = getIntent().getStringExtra("regname");
		profileImage = getIntent().getStringExtra("profileImage");
		usernameEdit = (EditText) activity.findViewById(R.id.edit_username);
		sendButton = (Button) activity.findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap creates a new task because an AsyncTask instance can run only once; the
				// string argument is never read by the upload.
				new SubmitNameTask().execute("");
			}
		});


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
	//提交过程显示等待界面
	private class SubmitNameTask extends AsyncTask<String, Integer, String> {
		RelativeLayout waitingLayout;
		JSONObject result;
		@Override
		protected String doInBackground(String... names) {
			return submitRegistration(names);
		}

		@Override
		protected void onPostExecute(String data) {
			showResult(data);
		}

		@Override
		protected void onPreExecute() {
			waitingLayout = (RelativeLayout) activity
					.findViewById(R.id.waitting_layout);
			// Runs on the main thread before the upload; showResult hides this same layout
			// whatever the outcome.
			waitingLayout.setVisibility(View.VISIBLE);
		}

		protected String submitRegistration(String... names) {
			ApiClient ac = new ApiClient(activity);
			try {
				UserDataStore uds = new UserDataStore(activity);
				MultipartEntity me = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				String userid = uds.getString("userId");
				// A token part is sent only when a stored userId exists and is not the literal
				// none.
				if (userid != null && !userid.equals("none")) {
					me.addPart("token", new StringBody(userid, Charset.forName("UTF-8")));
				}
				me.addPart("openfrom",
						new StringBody(openFrom + "", Charset.forName("UTF-8")));
				// Concatenating with an empty string turns a missing extra into the text null
				// instead of leaving the part out.
				me.addPart("openid",
						new StringBody(openId + "", Charset.forName("UTF-8")));
				int province = uds.getInt("province");
				int city = uds.getInt("city");
				me.addPart("province",
						new StringBody(province + "", Charset.forName("UTF-8")));
				me.addPart("city",
						new StringBody(city + "", Charset.forName("UTF-8")));
				// When both stored region codes are non-zero, fixed placeholder date fields and
				// bdstatus 2 are sent; if either is 0, only bdstatus 4 goes out.
				if(uds.getInt("province")!=0&&uds.getInt("city")!=0){
					me.addPart("bzday",
							new StringBody("0000", Charset.forName("UTF-8")));
					me.addPart("bzmouth",
							new StringBody("00", Charset.forName("UTF-8")));
					me.addPart("bzyear",
							new StringBody("00", Charset.forName("UTF-8")));
					me.addPart("bdstatus", new StringBody("2", Charset.forName("UTF-8")));
				} else {
					me.addPart("bdstatus", new StringBody("4", Charset.forName("UTF-8")));
				}
				// wxunionid is added only when the source code is 2.
				if (openFrom == 2) {
					me.addPart("wxunionid",
							new StringBody(wxUnionId + "", Charset.forName("UTF-8")));
				} 
				// The nickname is read from the edit field at send time, not from the regname
				// extra.
				me.addPart("regname",
						new StringBody(usernameEdit.getText().toString() + "", Charset.forName("UTF-8")));
				me.addPart("profileImage",
						new StringBody(profileImage + "", Charset.forName("UTF-8")));
				// Any network or JSON failure is caught below and leaves result null.
				result = ac.requestJson("OpenAutoLogin",
						me);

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

		protected void showResult(String str) {
			waitingLayout.setVisibility(View.GONE);
			// A null result, from any failure during the upload, ends here with the overlay hidden
			// and no message shown.
			if(result!=null){
				try {
					// getInt throws when error is missing or not numeric, which leads to the
					// cannot-log-in dialog; codes other than 0 and 2 show nothing.
					int loginStatus = result.getInt("error");
					if (0 == loginStatus) {
						UserDataStore localDataStore = new UserDataStore(activity);
						// UserDataStore.putString is called with the value first and the key
						// second in all of these saves.
						localDataStore.putString(result.optString("sid"), "sid");
						localDataStore.putString(result.optString("uid"), "uid");
						localDataStore.putString(result.optString("code"), "code");
						localDataStore.putString(result.optString("btime"), "btime");
						localDataStore.putString(usernameEdit.getText().toString(), "uname");
						Intent intent = new Intent();
						// Listeners registered for this action receive loginOK in the msg extra,
						// sent before this screen closes.
						intent.setAction("cn.taldabex.bbsclient");
						intent.putExtra("msg", "loginOK");
						activity.sendBroadcast(intent);
						activity.finish();
					} else if (2 == loginStatus) {
						AppUtils.showMessageDialog(activity,
								"您的账户昵称已经被占用，请填写新的昵称");
					}
				} catch (JSONException e) {
					AppUtils.showMessageDialog(activity,
							"无法登录");
				}
			}
		}
	}



}
