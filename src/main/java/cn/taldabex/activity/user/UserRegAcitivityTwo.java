/*
 * Second registration step: the user enters a username, a password and the password again, and
 * these are checked locally before a background task posts them to the register endpoint. The
 * request also carries the phone number, the stored province and city, an openid and openfrom when
 * present, and the stored userId. Intent extras read in initViews feed the request, and the send
 * button's checks must pass before submitRegistration starts RegisterTask. On success the returned
 * session fields are saved to UserDataStore, a loginOK broadcast is sent and the activity
 * finishes. On a server error the server's message is shown in a dialog.
 */
package cn.taldabex.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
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

public class UserRegAcitivityTwo extends BasicActivity
{
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText repasswordInput;
	private int openFrom;
	private String openId;
	private String phone;

	/**
	 * Set from the isGetPassword extra. Only that exact value switches the screen to
	 * password-recovery wording, and it becomes null when the extra is missing, which is why it is
	 * null-checked.
	 */
	private String mode = "";

	@Override
	public int getLayoutId()
	{
		return R.layout.user_register_view;
	}

	@Override
	public TopBar createTitleBar()
	{
		TopBar topBar = new TopBar(this);
		topBar.setTitle("注册");
		// 不显示编辑
		topBar.hideEdit();
		// Recovery mode retitles the bar and removes the skip button from the layout.
		if (mode != null && mode.equals("isGetPassword"))
		{
			topBar.setTitle("找回密码");
			View skipButton = activity.findViewById(R.id.btn_pass);
			skipButton.setVisibility(View.GONE);
		}
		return topBar;
	}

	@Override
	public void initViews()
	{
		// UserRegActivity passes phone, openid and openfrom here. openfrom falls back to 0 and the
		// strings fall back to null when an extra is absent.
		this.phone = this.getIntent().getStringExtra("phone");
		this.openId = getIntent().getStringExtra("openid");
		this.openFrom = getIntent().getIntExtra("openfrom", 0);
		this.mode = getIntent().getStringExtra("isGetPassword");

		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout_content);
		// 显示用户协议
		TextView xieyi = (TextView) activity.findViewById(R.id.taldabex_xieyi);
		xieyi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, UserAgreement.class);
				activity.startActivity(intent);
			}

		});
		// 隐藏键盘
		layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 隐藏软件盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive())
				{ // 隐藏软件盘
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		// 用户名
		usernameInput = (EditText) activity.findViewById(R.id.edit_username);
		// 密码
		passwordInput = (EditText) activity.findViewById(R.id.edit_password);
		// 重复密码
		repasswordInput = (EditText) activity.findViewById(R.id.edit_repassword);
		// 直接注册按钮
		Button send = (Button) activity.findViewById(R.id.btn_send);

		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The checks run in order and stop at the first failure, each with its own dialog.
				// Passwords must match exactly, so "abc" and "abc " block registration.
				if (usernameInput.getText().toString().length() == 0)
				{
					AppUtils.showMessageDialog(activity, "用户名不能为空");
					return;
				}
				if (passwordInput.getText().toString().length() == 0)
				{
					AppUtils.showMessageDialog(activity, "密码不能为空");
					return;
				}
				if (!passwordInput.getText().toString()
						.equals(repasswordInput.getText().toString()))
				{
					AppUtils.showMessageDialog(activity, "两次输入密码不同");
					return;
				}
				submitRegistration();
			}
		});
	}

	@Override
	public void onBeforeInit()
	{

	}

	@Override
	public void onAfterInit()
	{

	}

	@Override
	public boolean needsSession()
	{
		return false;
	}

	public void submitRegistration()
	{
		// Without a network connection the request is skipped silently and no dialog appears.
		if (AppUtils.isNetworkAvailable(activity))
		{
			new RegisterTask().execute("");
		}

	}

	private class RegisterTask extends AsyncTask<String, String, String>
	{
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params)
		{
			ApiClient apiClient = new ApiClient(activity);
			try
			{
				// Normalised to an empty string so the phone part is always sent, even when the
				// user arrived through a third-party sign-up that carries no phone extra.
				if (UserRegAcitivityTwo.this.phone == null)
				{
					UserRegAcitivityTwo.this.phone = "";
				}
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				reqEntity.addPart("regname", new StringBody(usernameInput.getText().toString(),
						Charset.forName("UTF-8")));// username
				reqEntity.addPart("phone", new StringBody(UserRegAcitivityTwo.this.phone, Charset
						.forName("UTF-8")));
				reqEntity.addPart("regpwd", new StringBody(passwordInput.getText().toString(),
						Charset.forName("UTF-8")));// password
				reqEntity.addPart("rpwd",
						new StringBody(repasswordInput.getText().toString(), Charset
								.forName("UTF-8")));// repwd
				// 加入绑定地区
				UserDataStore userDataStore = new UserDataStore(activity);
				int province = userDataStore.getInt("province");
				int city = userDataStore.getInt("city");
				reqEntity.addPart("province", new StringBody(province + "", Charset
						.forName("UTF-8")));
				reqEntity.addPart("city", new StringBody(city + "", Charset.forName("UTF-8")));
				// 若两者都不为零，则为已绑定
				if (userDataStore.getInt("province") == 0 || userDataStore.getInt("city") == 0)
				{
					reqEntity.addPart("bdstatus", new StringBody("4", Charset.forName("UTF-8")));
				}
				else
				{
					reqEntity.addPart("bdstatus", new StringBody("2", Charset.forName("UTF-8")));
				}

				// openfrom and openid are attached only when an openid extra was present.
				if (openId != null)
				{
					reqEntity.addPart("openfrom", new StringBody(openFrom + "", Charset
							.forName("UTF-8")));
					reqEntity.addPart("openid", new StringBody(openId + "", Charset
							.forName("UTF-8")));
				}
				String userId = userDataStore.getString("userId");
				reqEntity.addPart("token", new StringBody(userId, Charset.forName("UTF-8")));
				result = apiClient.postForJson("register", reqEntity);

			} catch (ClientProtocolException e)
			{

				e.printStackTrace();
			} catch (JSONException e)
			{

				e.printStackTrace();
			} catch (IOException e)
			{

				e.printStackTrace();
			}

			// Always returns null. The parsed response reaches onRegisterResult through the result
			// field, which stays null if any exception was caught.
			return null;
		}

		@Override
		protected void onPostExecute(String file)
		{
			onRegisterResult(file);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onRegisterResult(String file)
		{
			AppUtils.dismissLoadingDialog(progressDialog);
			// A failed request leaves result null, so the loading dialog closes and nothing else
			// happens.
			if (result == null)
			{
				return;
			}
			try
			{
				// getInt throws JSONException when error is missing or not numeric, and the catch
				// below only prints it.
				if (result.getInt("error") == 0)
				{
					// Writes the response's sid, uid, code and btime fields and the entered
					// username to UserDataStore, each paired with a matching label.
					UserDataStore sp = new UserDataStore(activity);
					sp.putString(result.optString("sid"), "sid");
					sp.putString(result.optString("uid"), "uid");
					sp.putString(result.optString("code"), "code");
					sp.putString(result.optString("btime"), "btime");
					sp.putString(usernameInput.getText().toString(), "uname");

					Intent intent = new Intent();
					// Receivers registered for this action get msg=loginOK before this screen
					// closes.
					intent.setAction("cn.taldabex.bbsclient");
					intent.putExtra("msg", "loginOK");
					activity.sendBroadcast(intent);

					activity.finish();

				}
				else
				{
					AppUtils.showMessageDialog(activity, result.getString("msg"));
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		private JSONObject result;
	}
}
