/*
 * First registration step, also used for password recovery: the user enters a phone number,
 * requests an SMS code and submits it for validation. Requesting a code chains three stages.
 * CheckRegisteredTask asks the server whether the phone is registered, SendSmsTask sends the code,
 * and CountdownTask together with the handler keeps the code button disabled through a 120-second
 * countdown. PhoneValidateTask then leads to UserChangePassword in recovery mode or to
 * UserRegAcitivityTwo otherwise. When an openid extra is present, the phone form is bypassed
 * entirely. The tasks read the shared fields phoneInput, codeInput, codeButton, mode and countdown
 * when they complete.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：用户注册第一步获取手机号码
 * */

@SuppressLint("HandlerLeak")
public class UserRegActivity extends BasicActivity
{
	private Button codeButton;
	private EditText phoneInput;
	private EditText codeInput;
	private TopBar header;
	private String openId;
	private int openFrom;
	/**
	 * Holds the isGetPassword extra. Only that exact value enables recovery mode, and null is
	 * possible.
	 */
	private String mode = "";
	private Timer countdownTimer;
	/**
	 * Seconds left before the code button is re-enabled. CountdownTask decrements it on the timer
	 * thread, and the UI thread reads it for the label.
	 */
	public int countdown;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// What 0 is sent when the countdown ends and re-enables the button. Every message
			// resets the label to the initial request-code text.
			if (message.what == 0)
			{

				codeButton.setEnabled(true);
			}
			codeButton.setText("免费获取短信验证码");
		}
	};

	public void showPhoneForm()
	{
		// 使用手机号注册布局
		setContentView(R.layout.user_phone_view);

		// 填充标题栏
		header = new TopBar(this);
		// 不显示编辑
		header.hideEdit();
		header.setTitle("注册");

		View sina = activity.findViewById(R.id.btn_login_sina);
		View qq = activity.findViewById(R.id.btn_login_qq);
		View weixin = activity.findViewById(R.id.btn_login_weixin);

		// Each of the three third-party buttons opens UserLoginActivity with its own marker extra
		// and closes this screen.
		sina.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("SA", "xx");
				startActivity(intent);
				activity.finish();
			}
		});
		qq.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("QQ", "xx");
				startActivity(intent);
				activity.finish();
			}
		});
		weixin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("WX", "xx");
				startActivity(intent);
				activity.finish();
			}
		});
		// A non-null phoneInput means the form was built before. The old views' text is read first
		// and then copied into the newly inflated fields, so typed input survives a rebuild.
		if (phoneInput != null)
		{
			String phone = phoneInput.getText().toString();
			String code = codeInput.getText().toString();
			this.phoneInput = (EditText) activity.findViewById(R.id.edit_phone);
			this.codeInput = (EditText) activity.findViewById(R.id.edit_code);
			this.phoneInput.setText(phone);
			this.codeInput.setText(code);
		}
		else
		{
			this.phoneInput = (EditText) activity.findViewById(R.id.edit_phone);
			this.codeInput = (EditText) activity.findViewById(R.id.edit_code);
		}

		codeButton = (Button) activity.findViewById(R.id.btn_code);
		Button nextButton = (Button) activity.findViewById(R.id.btn_next);
		Button skipButton = (Button) activity.findViewById(R.id.btn_pass);

		// 发送验证码按钮事件
		codeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the length is checked: fewer than 10 characters shows a toast, so 9 digits
				// are rejected while any 10 characters pass. Otherwise the button is disabled
				// until a later step fails or the countdown ends, which blocks repeat requests.
				if (phoneInput.getText().length() < 10)
				{
					AppUtils.showToast(activity, "请先输入正确的手机号码！");
				}
				else
				{
					// 取消按钮事件
					codeButton.setEnabled(false);
					// 检测是否已经注册
					new CheckRegisteredTask().execute("");
				}
			}
		});

		// 验证是否正确事件
		nextButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only emptiness is checked here; whether the code is correct is decided by the
				// PhoneValidate request.
				if (phoneInput.getText().toString().length() == 0)
				{
					AppUtils.showMessageDialog(activity, "手机号码不能为空");
					return;
				}
				if (codeInput.getText().toString().length() == 0)
				{
					AppUtils.showMessageDialog(activity, "验证码不能为空");
					return;
				}
				new PhoneValidateTask().execute("");
			}

		});

		skipButton.setOnClickListener(new View.OnClickListener()

		{

			@Override
			public void onClick(View v)
			{
				// Skipping goes to step two with whatever phone text is entered, without
				// validation and without openid or openfrom.
				Intent intent = new Intent(UserRegActivity.this, UserRegAcitivityTwo.class);
				intent.putExtra("phone", phoneInput.getText().toString());
				UserRegActivity.this.startActivity(intent);
				activity.finish();

			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.user_register_view;
	}

	@Override
	public TopBar createTitleBar()
	{
		// 填充标题栏
		header = new TopBar(this);
		// 不显示编辑
		header.hideEdit();
		header.setTitle("注册");
		return header;
	}

	@Override
	public void initViews()
	{
		this.openId = getIntent().getStringExtra("openid");
		this.openFrom = getIntent().getIntExtra("openfrom", 0);
		this.mode = getIntent().getStringExtra("isGetPassword");
		// A third-party sign-up skips the phone form, forwards openid and openfrom to step two and
		// finishes this screen.
		if (openId != null)
		{
			Intent intent = new Intent(this, UserRegAcitivityTwo.class);
			intent.putExtra("openid", openId);
			intent.putExtra("openfrom", openFrom);
			startActivity(intent);
			activity.finish();
		}
		else
		{
			showPhoneForm();
		}
		// Applies after either branch: the header is retitled and the skip button is hidden.
		if (mode != null && mode.equals("isGetPassword"))
		{
			header.setTitle("找回密码");
			View skipButton = activity.findViewById(R.id.btn_pass);
			skipButton.setVisibility(View.GONE);
		}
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

	// 验证手机验证码
	private class PhoneValidateTask extends AsyncTask<String, String, String>
	{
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
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				reqEntity.addPart("phone", new StringBody(phoneInput.getText().toString(),
						Charset.forName("UTF-8")));// phone
				reqEntity.addPart("code", new StringBody(codeInput.getText().toString(), Charset
						.forName("UTF-8")));// Code

				result = apiClient.postForJson("PhoneValidate", reqEntity);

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
			// Always returns null; the response is handed over through the result field, which
			// stays null when an exception was caught.
			return null;
		}

		@Override
		protected void onPostExecute(String file)
		{
			onValidateResult(file);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onValidateResult(String file)
		{
			AppUtils.dismissLoadingDialog(progressDialog);
			if (result != null)
			{
				// optInt yields 0 when error is absent, so such a response takes the success
				// branch.
				if (result.optInt("error") == 0)
				{
					// In recovery mode the validated phone goes to UserChangePassword. Otherwise
					// it goes to step two along with any openid and openfrom.
					if (mode != null && mode.equals("isGetPassword"))
					{
						Intent intent = new Intent(activity, UserChangePassword.class);
						intent.putExtra("phone", phoneInput.getText().toString());
						activity.startActivity(intent);
						activity.finish();
					}
					else
					{
						Intent intent = new Intent(UserRegActivity.this, UserRegAcitivityTwo.class);
						intent.putExtra("phone", phoneInput.getText().toString());
						intent.putExtra("openid", openId);
						intent.putExtra("openfrom", openFrom);
						UserRegActivity.this.startActivity(intent);
						activity.finish();
					}
				}
				else
				{
					// 出错信息提示
					AppUtils.showMessageDialog(activity, result.optString("msg"));
				}
			}
		}

		private LoadingDialog progressDialog;
		JSONObject result = null;
	}

	// 计时器
	public class CountdownTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs every 1000 ms starting immediately. From 120, ticks decrement countdown to 0
			// and refresh the label. The next tick, about 120 s after the SMS succeeded, cancels
			// the timer and sends message 0.
			if (countdown != 0)
			{
				countdown--;
				// The label belongs to a view, so it is changed on the UI thread rather than on
				// the timer thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						codeButton.setText("重发短信（" + countdown + "秒后）");
					}
				});
			}
			else
			{
				countdownTimer.cancel();
				handler.sendEmptyMessage(0);
			}
		}
	}

	// 发送短信
	private class SendSmsTask extends AsyncTask<String, String, String>
	{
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
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				reqEntity.addPart("phone", new StringBody(phoneInput.getText().toString(),
						Charset.forName("UTF-8")));// phone
				result = apiClient.postForJson("PhoneSendSms", reqEntity);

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

			return null;
		}

		@Override
		protected void onPostExecute(String file)
		{
			onSmsResult(file);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onSmsResult(String fileList)
		{
			AppUtils.dismissLoadingDialog(progressDialog);
			// A failed request re-enables the button so the user can try again.
			if (result == null)
			{
				codeButton.setEnabled(true);
				return;
			}
			// Success starts the countdown at 120 seconds, and the button stays disabled until the
			// handler re-enables it.
			if (result.optInt("error") == 0)
			{
				// 启动计时器
				countdown = 120;
				// A daemon Timer is created for each successful send, so it does not keep the
				// process alive.
				countdownTimer = new Timer(true);
				countdownTimer.schedule(new CountdownTask(), 0, 1000);
			}
			else
			{
				AppUtils.showMessageDialog(activity, result.optString("msg"));
				codeButton.setEnabled(true);
				return;
			}
		}

		private LoadingDialog progressDialog;
		private JSONObject result;
	}

	// 检测是否已经注册，是否发送验证码
	private class CheckRegisteredTask extends AsyncTask<String, String, String>
	{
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
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				reqEntity.addPart("phone", new StringBody(phoneInput.getText().toString(),
						Charset.forName("UTF-8")));// phone
				result = apiClient.postForJson("IsRegByPhone", reqEntity);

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

			return null;
		}

		@Override
		protected void onPostExecute(String file)
		{
			onCheckResult(file);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onCheckResult(String file)
		{
			AppUtils.dismissLoadingDialog(progressDialog);
			if (result == null)
			{
				codeButton.setEnabled(true);
				return;
			}
			try
			{
				// The branch messages show that error 0 means the phone is already registered and
				// 1 means it is not. Recovery requires a registered phone and sign-up requires an
				// unregistered one before the SMS is sent.
				int error = result.getInt("error");
				if (error == 0)
				{
					if (mode != null && mode.equals("isGetPassword"))
					{
						new SendSmsTask().execute("");
					}
					else
					{
						AppUtils.showMessageDialog(activity, "抱歉！该用户已存在。");
						codeButton.setEnabled(true);
						return;
					}

				}
				else if (error == 1)
				{
					if (mode != null && mode.equals("isGetPassword"))
					{
						AppUtils.showMessageDialog(activity, "该用户没有注册!");
						codeButton.setEnabled(true);
						return;
					}
					else
					{
						new SendSmsTask().execute("");
					}
				}
				else
				{
					// Any other code shows the server's msg and re-enables the button.
					AppUtils.showMessageDialog(activity, result.getString("msg"));
					codeButton.setEnabled(true);
					return;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		private LoadingDialog progressDialog;
		private JSONObject result;
	}
}
