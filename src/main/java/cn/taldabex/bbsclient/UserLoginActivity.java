/*
 * Runs the forum login screen, with password login and sign-in through the QQ, SINA and WEIXIN
 * platforms of UMShareAPI. For password login, the click handler checks the two fields, and then
 * LoginTask posts them to the "login" API call off the UI thread. For a platform sign-in, the auth
 * callback stores the ids it gets in the openFrom, openId, unionId and wxUnionId fields and starts
 * OpenLoginTask, which posts them to "LoginByOpen". On success, both tasks save the returned
 * session values in UserDataStore, may open the activity named by the "activity" extra, broadcast
 * loginOK and finish. If the server rejects a platform account, showBindDialog hands the same
 * shared ids to the bind or register screen.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.activity.user.UserRegActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {

	/**
	 * Records which platform supplied openId: 0 for QQ, 1 for SINA and 2 for WEIXIN. The auth
	 * callbacks set it, and OpenLoginTask and showBindDialog read it.
	 */
	private int openFrom;
	private String unionId, openId,wxUnionId;
	private EditText et_username;
	private EditText et_password;
	/**
	 * Fully qualified class name from the "activity" extra. When it is null, a successful login
	 * just closes this screen.
	 */
	public String targetClassName;
	private LoginReceiver loginReceiver;
    private UMShareAPI shareApi;
	private Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);

		// Must be assigned before initTitleBar, which looks up its views through this field.
		activity = this;
		initTitleBar();	
	    shareApi = UMShareAPI.get(this);
		//intent接收传递过来的类名，以便使用
		targetClassName = getIntent().getStringExtra("activity");
		//绑定控件
		et_username = ((EditText) activity.findViewById(R.id.login_username));
		et_password = ((EditText) activity.findViewById(R.id.login_password));
		ImageView iv_login = ((ImageView) activity.findViewById(R.id.user_login_login));
		ImageView iv_reg = ((ImageView) activity.findViewById(R.id.user_login_region));
		ImageView iv_sina = ((ImageView) activity.findViewById(R.id.user_login_sina));
		ImageView iv_qq = ((ImageView) activity.findViewById(R.id.user_login_qq));
		RelativeLayout bg = (RelativeLayout) activity.findViewById(R.id.bg_layout);
		ImageView iv_wx = ((ImageView) activity.findViewById(R.id.user_login_wx));		
		
		iv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order, so only the first failing one shows a message. For
				// example, user "tom" with password "abc12" (5 characters) gets the 6-character
				// message and no request is sent. When NetUtil.isOnline returns false, this
				// handler does nothing more.
				if (et_username.getText().length() == 0) {
					NetUtil.showMessage(activity, "用户名不能为空");
				} else if (et_password.getText().length() == 0) {
						NetUtil.showMessage(activity, "密码不能为空");			
				} else if (et_password.getText().length() < 6) {
					NetUtil.showMessage(activity, "密码不能少于6个字符");
				} else if (NetUtil.isOnline(activity)) {				
					// The "" argument reaches requestLogin but is never read; the form values come
					// straight from the EditTexts.
					new LoginTask().execute("");
				}
			}
		});
		iv_wx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.showToast(activity,"请稍候...");
				loginWithWeixin();
			}
		});		
		iv_reg.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserRegActivity.class);
				activity.startActivity(intent);
			}
		});
		iv_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithSina();
			}
		});		
		iv_qq.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				loginWithQq();
			}
		});
		bg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping the background toggles the soft keyboard, but only when the input method
				// reports it is active.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			if(imm.isActive()) {
				 imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				 }
				
			}
		});
		registerLoginReceiver();
	}
	
	//############本地化标题栏控件##############

	private void initTitleBar(){
		TextView top_title = (TextView)activity.findViewById(R.id.top_title);
		TextView top_back = (TextView)activity.findViewById(R.id.top_back);
		ImageView top_edit = (ImageView)activity.findViewById(R.id.top_edit);
		top_edit.setVisibility(View.GONE);
		top_title.setText("用户登录");
		final Activity activity = this;
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	//############登录认证的异步任务类###############
	private class LoginTask extends AsyncTask<String, Void, String> {

		/**
		 * Set on the worker thread by requestLogin and read on the UI thread by handleLoginResult.
		 * It stays null if the post throws. The outcome is read from here because the String the
		 * task passes on is always null.
		 */
		JSONObject jsonObject;
		RelativeLayout layWaitting;

		@Override
		protected String doInBackground(String... params) {
			return requestLogin(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleLoginResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request and hidden again as the first step of handleLoginResult, on
			// every path.
			layWaitting = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			layWaitting.setVisibility(View.VISIBLE);
		}

		/**
		 * @see 1.用户名 2.密码 
		 */
		protected String requestLogin(String... urls) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("useremail",new StringBody(et_username.getText().toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("userpwd",new StringBody(et_password.getText().toString(), Charset.forName("UTF-8")));
				//##########读取设备id作为token###########
				UserDataStore userDataStore = new UserDataStore(activity);
				// The value stored under "userId" is sent as the token part.
				String userId = userDataStore.getString("userId");
				reqEntity.addPart("token", new StringBody(userId));
				// A ClientProtocolException, JSONException or IOException is only printed, which
				// leaves jsonObject null.
				jsonObject = apiClient.post("login", reqEntity);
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

		protected void handleLoginResult(String result) {
			layWaitting.setVisibility(View.GONE);
			// With no response, the overlay disappears and no message is shown.
			if (jsonObject == null) {
				return;
			}
			try {
				// An error of 0 means success; any other value shows the server's msg text.
				if (jsonObject.getInt("error") == 0) {									
					UserDataStore userDataStore = new UserDataStore(activity);
					// In each putString call, the response value comes first and the key name
					// second. optString gives "" when a field is missing.
					userDataStore.putString(jsonObject.optString("sid"), "sid");
					userDataStore.putString(jsonObject.optString("uid"), "uid");
					userDataStore.putString(jsonObject.optString("code"), "code");
					userDataStore.putString(jsonObject.optString("btime"), "btime");
					userDataStore.putString(et_username.getText().toString(), "uname");
					// A class name that cannot be loaded is printed and skipped, and the broadcast
					// and finish below still run.
					if (targetClassName != null) {
						try {
							startTargetActivity(Class.forName(targetClassName));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}		
					//#######发送登录成功广播############
					Intent intent = new Intent();
					// This is the same action this activity's LoginReceiver listens for. Its msg
					// "loginOK" does not match "region", so the receiver ignores it, and the
					// finish call below closes the screen.
					intent.setAction("cn.taldabex.bbsclient");
					intent.putExtra("msg","loginOK");
					activity.sendBroadcast(intent);	
					activity.finish();
					
				} else {
					NetUtil.showMessage(activity, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//############第三方授权登录异步任务###############
	private class OpenLoginTask extends AsyncTask<String, Void, String> {

		/**
		 * As in LoginTask, requestOpenLogin fills this field, and it stays null when the post
		 * fails.
		 */
		JSONObject jsonObject;
		RelativeLayout layWaitting;

		@Override
		protected String doInBackground(String... params) {
			return requestOpenLogin(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleOpenLoginResult(result);
		}

		@Override
		protected void onPreExecute() {
			layWaitting = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			layWaitting.setVisibility(View.VISIBLE);
		}

		protected String requestOpenLogin(String... urls) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				//##########读取设备id作为token###########
				UserDataStore userDataStore = new UserDataStore(activity);
				// The same "userId" value as in password login is sent as the token.
				String userId = userDataStore.getString("userId");
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("token", new StringBody(userId, Charset.forName("UTF-8")));
				reqEntity.addPart("openfrom",new StringBody(openFrom+"", Charset.forName("UTF-8")));
				// openId+"" turns a null id into the text "null" instead of throwing.
				reqEntity.addPart("openid",new StringBody(openId+"", Charset.forName("UTF-8")));
				// Only QQ (0) adds qqunionid and qqbind, and only WEIXIN (2) adds wxunionid. SINA
				// (1) sends just token, openfrom and openid.
				if(openFrom == 0)
				{
					reqEntity.addPart("qqunionid",new StringBody(unionId+"", Charset.forName("UTF-8")));
					reqEntity.addPart("qqbind",new StringBody("unionid", Charset.forName("UTF-8")));
				}
				if(openFrom == 2)
				{
					reqEntity.addPart("wxunionid",new StringBody(wxUnionId+"", Charset.forName("UTF-8")));
				}
				jsonObject = apiClient.post("LoginByOpen", reqEntity);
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

		protected void handleOpenLoginResult(String result) {
			layWaitting.setVisibility(View.GONE);
			// A null response only hides the overlay.
			if(jsonObject != null){
				try {
					// Any nonzero error, whatever its cause, opens the bind dialog instead of
					// showing the server message.
					if (jsonObject.getInt("error") == 0) {									
						UserDataStore userDataStore = new UserDataStore(activity);
						userDataStore.putString(jsonObject.optString("sid"), "sid");
						userDataStore.putString(jsonObject.optString("uid"), "uid");
						userDataStore.putString(jsonObject.optString("code"), "code");
						userDataStore.putString(jsonObject.optString("btime"), "btime");
						// Stores whatever text is in the username field, which may be empty after
						// a platform sign-in.
						userDataStore.putString(et_username.getText().toString(), "uname");
						//#######发送登录成功广播############
						Intent intent = new Intent();
						// Unlike LoginTask, this broadcast goes out before the target activity
						// starts.
						intent.setAction("cn.taldabex.bbsclient");
						intent.putExtra("msg","loginOK");
						activity.sendBroadcast(intent);	
						if (targetClassName != null) {
							try {
								startTargetActivity(Class.forName(targetClassName));
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
						activity.finish();
					} else {
					   showBindDialog();
					}
				} catch (JSONException e) {
					// Also reached when "error" is missing or is not a number.
					NetUtil.showMessage(activity, "无法登陆");
				}
			}
		}
	}
    //############微信登录###########
	public void loginWithWeixin(){
		// getPlatformInfo runs the WEIXIN authorization and passes the user info map to onComplete
		// on success.
		shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
				
			}
			
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1,
					Map<String, String> arg2) {
				 // WEIXIN uses the unionid entry for both openId and wxUnionId, so the openid and
				 // wxunionid parts carry the same value.
				 openId = arg2.get("unionid").toString();
				 wxUnionId = arg2.get("unionid").toString();
				 openFrom = 2;
				 // The task reads the fields set just above, so they must be assigned before it
				 // starts.
				 new OpenLoginTask().execute("");
				 shareApi.deleteOauth(activity, SHARE_MEDIA.WEIXIN, null);

				
			}
			
			@Override
			public void onError(SHARE_MEDIA arg0, int arg1, Throwable e) {
	               // Only errors get a dialog; onStart and onCancel do nothing.
	               AppUtils.showMessageDialog(activity, e.getMessage());
				
			}
			
			@Override
			public void onCancel(SHARE_MEDIA arg0, int arg1) {
				
			}
		});
		
	}
	public void loginWithSina(){
		shareApi.getPlatformInfo(this, SHARE_MEDIA.SINA, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1,
					Map<String, String> arg2) {
				 // SINA supplies only uid. unionId keeps whatever an earlier QQ attempt left, but
				 // with openFrom 1 it is not sent.
				 openId = arg2.get("uid").toString();
				 openFrom = 1;
				 new OpenLoginTask().execute("");
				 shareApi.deleteOauth(activity, SHARE_MEDIA.SINA, null);
				
			}
			
			@Override
			public void onError(SHARE_MEDIA arg0, int arg1, Throwable e) {

			       AppUtils.showMessageDialog(activity, e.getMessage());
	
				
			}
			
			@Override
			public void onCancel(SHARE_MEDIA arg0, int arg1) {
				
			}
		});
	}
	public void loginWithQq(){
		shareApi.getPlatformInfo(this, SHARE_MEDIA.QQ, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
				
			}
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1,
					Map<String, String> arg2) {
				// QQ needs both the unionid and openid entries; unionId later becomes the
				// qqunionid part.
				unionId = arg2.get("unionid").toString();
				openId = arg2.get("openid").toString();
				openFrom = 0;
				new OpenLoginTask().execute("");
				shareApi.deleteOauth(activity, SHARE_MEDIA.QQ, null);
				
			}

			
			@Override
			public void onError(SHARE_MEDIA arg0, int arg1, Throwable e) {

			               AppUtils.showMessageDialog(activity, e.getMessage());
				
			}
			
			@Override
			public void onCancel(SHARE_MEDIA arg0, int arg1) {
				
			}
		});
	}
	//#############第三方登录###############
	public void showBindDialog(){
		
		   // Offers three choices: bind to an existing account, cancel, or register. Both
		   // navigation buttons pass openid and openfrom from the last platform sign-in and leave
		   // this screen open underneath.
		   new AlertDialog.Builder(activity)
		    .setMessage("您的第三方账户尚未与论坛绑定")
		    .setPositiveButton("与现有账户绑定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				intent.putExtra("openid", openId);
				intent.putExtra("openfrom", openFrom);
				intent.setClass(activity, UserBindActivity.class);
				activity.startActivity(intent);	
		        }
		    })
		    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            //用户单击取消按钮后，确认对话框消失
		        	dialog.cancel();
		        }
		    })
		    .setNegativeButton("注册论坛账户", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            //跳转到注册页面
		    		Intent intent = new Intent();
					intent.putExtra("openid", openId);
					intent.putExtra("openfrom", openFrom);
					intent.setClass(activity, UserRegActivity.class);
					activity.startActivity(intent);	        	
		        }
		    })
		    .show();
		    
		    
	}
	
	

	// 固定逻辑：登录成功之后，页面跳转到指定的页面
	public void startTargetActivity(Class<?> targetActivity) {
		Intent intent = new Intent();
		// Copies yId, pid and f_type_id (0 when absent) and aid (null when absent) from the intent
		// that opened this screen, so the target gets the same context.
		intent.putExtra("yId", getIntent().getIntExtra("yId", 0));
		intent.putExtra("pid", getIntent().getIntExtra("pid", 0));
		intent.putExtra("aid", getIntent().getStringExtra("aid"));
		intent.putExtra("f_type_id", getIntent().getIntExtra("f_type_id", 0));
		intent.setClass(activity, targetActivity);
		activity.startActivity(intent);
	}
	
	//##############接收广播#################
	class LoginReceiver extends BroadcastReceiver {
		@Override		
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Finishes only when msg is "region"; the loginOK broadcasts sent by this screen's
			// tasks fall through.
			if(bundle.getString("msg").equals("region")){
				activity.finish();
			}
		}
	}
	
	public void registerLoginReceiver() {
		// Called at the end of onCreate and paired with unregisterLoginReceiver in onDestroy.
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.taldabex.bbsclient");
		// 注册广播
		activity.registerReceiver(loginReceiver, filter);
	}

	public void unregisterLoginReceiver() {
		// loginReceiver is null only if registerLoginReceiver never ran.
		if (loginReceiver != null) {
			activity.unregisterReceiver(loginReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
	}
	//###########百度统计API########
	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below to count this page in the statistics.
		StatService.onResume(activity);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Passes activity results on to UMShareAPI so the platform authorization can reach the
		 // UMAuthListener callbacks.
		 UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
	}
}
