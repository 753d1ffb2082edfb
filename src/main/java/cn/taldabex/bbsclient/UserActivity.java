/*
 * Runs the forum's user screen: with a saved uid it shows the profile layout, otherwise a login
 * form offering password, Sina Weibo or QZone sign-in. Each server call (password login,
 * third-party login, profile fetch, message counts) is an AsyncTask that posts a multipart form
 * through Transceiver, stores the returned session fields sid, uid, code and btime in DataSave,
 * and updates the views. Screens switch by calling setContentView again in loginMain or userMain,
 * so the view fields refer only to the layout last shown. A receiver on action
 * "cn.taldabex.bbsclient" drives the transitions: a successful login broadcasts "loginOK", which
 * the receiver turns into a profile reload, while other "msg" extras trigger the login form,
 * refreshes or a message-count reload.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.library.AsyncImageLoader;
import cn.taldabex.library.DataBase;
import cn.taldabex.library.DataSave;
import cn.taldabex.library.FileUtils;
import cn.taldabex.library.Transceiver;
import cn.taldabex.library.Util;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity implements PlatformActionListener,
		Handler.Callback {
	public static UserActivity UserActivity_2;
	/**
	 * Holds this activity so the anonymous listeners, dialogs and inner tasks can use it as their
	 * Context.
	 */
	private Activity thisActivity;
	private EditText login_username;
	private EditText login_password;
	private TextView username;
	private TextView my_sys_num;
	private TextView my_msg_mun;
	private TextView address_type;
	private TextView zsname;
	private TextView sex;
	private TextView birthday;
	private ImageButton button_change;
	private ImageView headface;
	private Button my_tz;
	private Button my_hf;
	private Button my_jh;
	private Button my_hd;
	private Button my_dh;
	private Button my_jfdh;
	private Button my_sys_msg;
	private Button my_msg;
	/**
	 * Session uid read once in onCreate; login() chooses the first screen from it.
	 */
	private String uid;
	/**
	 * Avatar URL from the last successful profile response; delHeadFace derives a file name from
	 * it.
	 */
	private String pic;
	private RefreshReceiver refreshReceiver;
	/**
	 * Third-party user id read from the platform's stored auth in authorize; sent as openid and
	 * passed on to the bind and register screens.
	 */
	private String userId;
	/**
	 * 1 for Sina Weibo, 0 for QZone; sent to the server and used by handleMessage to pick which
	 * platform to authorize again.
	 */
	private int openfrom;

	/**
	 * What-codes for handleMessage; the platform callbacks post codes 3 to 5 back to this
	 * Handler.Callback through UIHandler.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		// 读取个人信息
		DataSave dataSave = new DataSave(this);
		// An empty uid stands for "no session"; UserTask and MessageTask write "" here when the
		// server rejects the session.
		uid = dataSave.Load_String("uid");
		// 登陆判断
		login();
		// The receiver stays registered for the activity's lifetime and handles the broadcasts
		// this activity sends itself.
		regReceiver();
	}

	/**
	 * Chooses the first screen: a non-empty uid opens the profile screen, an empty one the login
	 * form.
	 */
	public void login() {
		if (!uid.equals("")) {
			userMain();
		} else {
			loginMain();
		}
	}

	public void loginMain() {
		// Replaces the whole content view, so fields bound by userMain now point at views that are
		// no longer shown.
		setContentView(R.layout.user_login);

		login_username = (EditText) thisActivity
				.findViewById(R.id.login_username);
		login_password = (EditText) thisActivity
				.findViewById(R.id.login_password);
		ImageView user_login_login = (ImageView) thisActivity
				.findViewById(R.id.user_login_login);
		ImageView user_login_region = (ImageView) thisActivity
				.findViewById(R.id.user_login_region);
		ImageView user_login_sina = (ImageView) thisActivity
				.findViewById(R.id.user_login_sina);
		ImageView user_login_qq = (ImageView) thisActivity
				.findViewById(R.id.user_login_qq);
		RelativeLayout bg_layout = (RelativeLayout) thisActivity
				.findViewById(R.id.bg_layout);

		user_login_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure without sending a request:
				// empty username, empty password, then a password shorter than 6 characters (for
				// example, 5 characters is rejected).
				if (login_username.getText().length() == 0) {
					Util.showMessage(thisActivity, "用户名不能为空");
					return;
				}
				if (login_password.getText().length() == 0) {
					Util.showMessage(thisActivity, "密码不能为空");
					return;
				}
				if (login_password.getText().length() < 6) {
					Util.showMessage(thisActivity, "密码不能少于6个字符");
					return;
				}
				// 网络判断
				if (Util.checkNetworkMsg(thisActivity) == true) {
					LoginTask loginTask = new LoginTask();
					loginTask.execute("");
				}
			}
		});
		user_login_region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserRegActivity.class);
				thisActivity.startActivity(intent);
			}
		});

		// 新浪
		user_login_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before authorize so that DSFLoginTask and the MSG_AUTH_COMPLETE branch know
				// which platform is in use.
				openfrom = 1;
				authorize(new SinaWeibo(thisActivity));
			}
		});
		// QQ
		user_login_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openfrom = 0;
				authorize(new QZone(thisActivity));
			}
		});

		// 背景点击
		bg_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) { // 如果开启
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS); // 关闭软键盘，开启方法相同，这个方法是切换开启与关闭状态的
				}
			}
		});
	}

	// 授权
	private void authorize(Platform plat) {
		// When the platform already holds a valid authorization with a user id, the SDK dialog is
		// skipped and DSFLoginTask sends that id to the server at once. Otherwise the SDK is asked
		// to show the user's own profile, and the result comes back through onComplete, onError or
		// onCancel.
		if (plat == null) {
			return;
		}
		if (plat != null) {
			if (plat.isValid()) {
				userId = plat.getDb().getUserId();
				if (userId != null) {
					DSFLoginTask dHTask = new DSFLoginTask();
					dHTask.execute("");
					return;
				}
			}
		}
		// The listener is attached before showUser so that the SDK's result reaches this
		// activity's callbacks.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only the user-info action is forwarded. Completion leads to MSG_AUTH_COMPLETE, which
		// calls authorize again; when the platform then reports isValid with a user id, the
		// DSFLoginTask branch runs.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		// The stack trace is printed for errors from any action, not only from user info.
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {

		}
			break;
		case MSG_LOGIN: {
			String text = msg.obj.toString();
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("R.string.if_register_needed");
			builder.setMessage("R.string.after_auth");
			builder.setPositiveButton("", null);
			builder.create().show();
		}
			break;
		case MSG_AUTH_CANCEL: {

		}
			break;
		case MSG_AUTH_ERROR: {
			Util.showMessage(thisActivity, "登陆出错");
		}
			break;
		// Builds a new platform object of the kind chosen by openfrom (1 gives Sina Weibo,
		// anything else QZone) and repeats authorize with it.
		case MSG_AUTH_COMPLETE: {
			if (openfrom == 1 ){
				authorize(new SinaWeibo(thisActivity));
			} else {
				authorize(new QZone(thisActivity));
			}
			}
			break;
		}
		return false;
	}

	// 第三方登陆任务
	private class DSFLoginTask extends AsyncTask<String, Integer, String> {
		/**
		 * Found in the current layout when the task starts and hidden again in onPostExecute.
		 */
		RelativeLayout wait_layout;
		/**
		 * Filled by doInBackground; it stays null when the request throws, and onPostExecute then
		 * does nothing.
		 */
		JSONObject jsonObject;

		@Override
		protected void onPreExecute() {
			// 切换到等待布局
			wait_layout = (RelativeLayout) thisActivity
					.findViewById(R.id.waitting_layout);
			wait_layout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// 发送信息收发json
			Transceiver transceiver = new Transceiver(thisActivity);
			// 传递参数
			try {
				DataSave dataSave = new DataSave(thisActivity);
				// The token part carries the value stored under the DataSave key "userId", while
				// openid carries the userId field taken from the platform.
				String code = dataSave.Load_String("userId");
				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// 参数
				mpEntity.addPart("token",
						new StringBody(code, Charset.forName("UTF-8")));
				// Concatenating with "" turns the int into the text "1" or "0" for the form part.
				mpEntity.addPart("openfrom",
						new StringBody(openfrom + "", Charset.forName("UTF-8")));
				mpEntity.addPart("openid",
						new StringBody(userId + "", Charset.forName("UTF-8")));
				// Any protocol, IO or JSON exception is only printed, so jsonObject stays null.
				jsonObject = transceiver.getJSONObject("LoginByOpen", mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The return value is not used; the result reaches onPostExecute through the
			// jsonObject field.
			return null;
		}

		// 任务取消
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// The wait layout is hidden before the result is checked, so it also disappears after
			// a failed request.
			wait_layout.setVisibility(View.GONE);
			if (jsonObject != null) {
				// 获取错误码
				try {
					// A missing "error" key throws JSONException and shows the generic failure
					// message. Error 0 stores the session and broadcasts loginOK; any other value
					// opens the bind-or-register dialog.
					int error = jsonObject.getInt("error");
					if (error == 0) {
						// 保存信息
						DataSave dataSave = new DataSave(thisActivity);
						dataSave.Save_String(jsonObject.optString("sid"), "sid");
						dataSave.Save_String(jsonObject.optString("uid"), "uid");
						dataSave.Save_String(jsonObject.optString("code"),
								"code");
						dataSave.Save_String(jsonObject.optString("btime"),
								"btime");

						// 获取用户名
						dataSave.Save_String(login_username.getText()
								.toString(), "uname");

						// 发送消息
						Intent myIntent = new Intent();
						// RefreshReceiver catches this broadcast, announces "province" and
						// rebuilds the profile screen through userMain.
						myIntent.setAction("cn.taldabex.bbsclient");
						myIntent.putExtra("msg", "loginOK");
						thisActivity.sendBroadcast(myIntent);
					} else {
						showDialog();
					}
				} catch (JSONException e) {
					Util.showMessage(thisActivity, "无法登陆");
				}
			}
		}
	}

	/**
	 * Offers three choices: bind to an existing forum account, cancel, or register a new one. Bind
	 * and register both pass openid and openfrom to the next screen, so userId and openfrom must
	 * already be set by authorize.
	 */
	public void showDialog() {
		new AlertDialog.Builder(thisActivity)
				.setMessage("您的第三方账户尚未与论坛绑定")
				.setPositiveButton("与现有账户绑定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("openid", userId);
								intent.putExtra("openfrom", openfrom);
								intent.setClass(thisActivity,
										UserBindActivity.class);
								thisActivity.startActivity(intent);
							}
						})
				.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setNegativeButton("注册论坛账户",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("openid", userId);
								intent.putExtra("openfrom", openfrom);
								intent.setClass(thisActivity,
										UserRegActivity.class);
								thisActivity.startActivity(intent);
							}
						}).show();
	}

	// 登陆任务
	private class LoginTask extends AsyncTask<String, Integer, String> {
		RelativeLayout wait_layout;
		JSONObject jsonObject;

		@Override
		protected void onPreExecute() {
			// 切换到等待布局
			wait_layout = (RelativeLayout) thisActivity
					.findViewById(R.id.waitting_layout);
			wait_layout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// 发送信息收发json
			Transceiver transceiver = new Transceiver(thisActivity);
			// 传递参数
			try {
				// Sends the username text as useremail and the password text as userpwd, both
				// UTF-8 encoded.
				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// 参数
				mpEntity.addPart("useremail",
						new StringBody(login_username.getText().toString(),
								Charset.forName("UTF-8")));
				mpEntity.addPart("userpwd",
						new StringBody(login_password.getText().toString(),
								Charset.forName("UTF-8")));
				DataSave dataSave = new DataSave(thisActivity);
				// The same stored "userId" value that the third-party login sends is sent here as
				// token.
				String code = dataSave.Load_String("userId");
				mpEntity.addPart("token", new StringBody(code));

				jsonObject = transceiver.getJSONObject("login", mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		// 任务取消
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			wait_layout.setVisibility(View.GONE);
			if (jsonObject != null) {
				// 获取错误码
				try {
					int error = jsonObject.getInt("error");
					// Error 0 stores the session, saves the typed username as uname and broadcasts
					// loginOK. Any other value shows the server's "msg"; when that key is missing,
					// getString throws and the generic failure message appears instead.
					if (error == 0) {
						// 保存信息
						DataSave dataSave = new DataSave(thisActivity);
						dataSave.Save_String(jsonObject.optString("sid"), "sid");
						dataSave.Save_String(jsonObject.optString("uid"), "uid");
						dataSave.Save_String(jsonObject.optString("code"),
								"code");
						dataSave.Save_String(jsonObject.optString("btime"),
								"btime");
						dataSave.Save_String(login_username.getText()
								.toString(), "uname");

						// 发送消息
						Intent myIntent = new Intent();
						myIntent.setAction("cn.taldabex.bbsclient");
						myIntent.putExtra("msg", "loginOK");
						thisActivity.sendBroadcast(myIntent);
					} else {
						Util.showMessage(thisActivity, jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					Util.showMessage(thisActivity, "无法登陆");
				}
			}
		}
	}

	public void userMain() {
		// Binds every field of the profile layout before the tasks start, because their
		// onPostExecute writes into these views.
		setContentView(R.layout.user_main);

		headface = (ImageView) thisActivity.findViewById(R.id.headface);
		username = (TextView) thisActivity.findViewById(R.id.username);
		address_type = (TextView) thisActivity.findViewById(R.id.address_type);
		zsname = (TextView) thisActivity.findViewById(R.id.zsname);
		sex = (TextView) thisActivity.findViewById(R.id.sex);
		birthday = (TextView) thisActivity.findViewById(R.id.birthday);
		my_sys_num = (TextView) thisActivity.findViewById(R.id.my_sys_num);
		my_msg_mun = (TextView) thisActivity.findViewById(R.id.my_msg_mun);

		my_tz = (Button) thisActivity.findViewById(R.id.my_tz);
		my_hf = (Button) thisActivity.findViewById(R.id.my_hf);
		my_jh = (Button) thisActivity.findViewById(R.id.my_jh);
		my_hd = (Button) thisActivity.findViewById(R.id.my_hd);

		my_dh = (Button) thisActivity.findViewById(R.id.my_dh);
		my_jfdh = (Button) thisActivity.findViewById(R.id.my_jfdh);
		my_sys_msg = (Button) thisActivity.findViewById(R.id.my_sys_msg);
		my_msg = (Button) thisActivity.findViewById(R.id.my_msg);

		button_change = (ImageButton) thisActivity
				.findViewById(R.id.button_change);

		// 启动任务
		if (Util.checkNetworkMsg(thisActivity) == true) {
			UserTask userTask = new UserTask();
			userTask.execute("");
			MessageTask messageTask = new MessageTask();
			messageTask.execute("");
		}
		// 切换
		button_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserChangeList.class);
				thisActivity.startActivity(intent);
			}
		});

		// 我的跳转
		my_tz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMyTZ.class);
				thisActivity.startActivity(intent);
			}
		});
		my_hf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMyHF.class);
				thisActivity.startActivity(intent);
			}
		});
		my_jh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMyJH.class);
				thisActivity.startActivity(intent);
			}
		});
		my_hd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMyHD.class);
				thisActivity.startActivity(intent);
			}
		});

		my_dh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMyDH.class);
				thisActivity.startActivity(intent);
			}
		});
		my_jfdh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserJfdh.class);
				thisActivity.startActivity(intent);
			}
		});
		my_sys_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserSysListActivity.class);
				thisActivity.startActivity(intent);
			}
		});
		my_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserMsgListActivity.class);
				thisActivity.startActivity(intent);
			}
		});
	}

	// 用户信息交互任务
	private class UserTask extends AsyncTask<String, Integer, String> {
		RelativeLayout wait_layout;
		JSONObject jsonObject;
		/**
		 * Sub-objects of the profile response; optJSONObject leaves any of them null when the key
		 * is absent.
		 */
		JSONObject userinfo;
		JSONObject baby;
		JSONObject contact;
		JSONObject userconfig;

		@Override
		protected void onPreExecute() {
			// 切换到等待布局
			wait_layout = (RelativeLayout) thisActivity
					.findViewById(R.id.waitting_layout);
			wait_layout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// 发送信息收发json
			Transceiver transceiver = new Transceiver(thisActivity);
			// 传递参数
			try {
				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				DataSave dataSave = new DataSave(thisActivity);
				// Reads the session saved by a previous login; these four values authenticate the
				// request.
				String uid = dataSave.Load_String("uid");
				String sid = dataSave.Load_String("sid");
				String code = dataSave.Load_String("code");
				String btime = dataSave.Load_String("btime");
				// 参数
				mpEntity.addPart("userid", new StringBody(uid));

				mpEntity.addPart("sid", new StringBody(sid));
				mpEntity.addPart("code", new StringBody(code));
				mpEntity.addPart("btime", new StringBody(btime));
				mpEntity.addPart("sid", new StringBody(sid));

				jsonObject = transceiver.getJSONObject("GetUserInfoByUid",
						mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		// 任务取消
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			wait_layout.setVisibility(View.GONE);
			// 请求失败时没有返回数据
			if (jsonObject == null) {
				return;
			}
			// 获取错误码
			try {
				int error = jsonObject.getInt("error");
				if (error == 0) {
					// 保存信息
					DataSave dataSave = new DataSave(thisActivity);
					// A successful response returns the session values, and they overwrite the
					// stored ones on every call.
					dataSave.Save_String(jsonObject.optString("sid"), "sid");
					dataSave.Save_String(jsonObject.optString("uid"), "uid");
					dataSave.Save_String(jsonObject.optString("code"), "code");
					dataSave.Save_String(jsonObject.optString("btime"), "btime");
					// 获取数据
					userinfo = jsonObject.optJSONObject("userinfo");
					baby = jsonObject.optJSONObject("baby");
					contact = jsonObject.optJSONObject("contact");
					userconfig = jsonObject.optJSONObject("userconfig");

					// The sub-objects are cached in DataSave, even when they are null.
					dataSave.SaveJson(userinfo, "userinfo");
					dataSave.SaveJson(baby, "baby");
					dataSave.SaveJson(contact, "contact");
					dataSave.SaveJson(userconfig, "userconfig");

					// 解析数据
					JSONObject f_baby = new JSONObject();
					try {
						if (baby == null) {
							baby = new JSONObject();
						}
						f_baby = baby.getJSONObject("f_baby");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 设置内容
					username.setText(userinfo.optString("f_loginname"));
					zsname.setText("姓名:" + f_baby.optString("name"));
					// 性别
					String sexStr = f_baby.optString("sex");
					// "B" shows male and "G" shows female; any other value leaves the sex view's
					// text unchanged.
					if (sexStr.equals("B")) {
						sex.setText("男");
					} else if (sexStr.equals("G")) {
						sex.setText("女");
					}
					// The birthday is read from the top level of baby, not from f_baby.
					birthday.setText("生日:" + baby.optString("f_babybirth"));

					// Province and city ids are turned into names through getTerritory and joined
					// by a space; an unknown id gives "", so two unknown ids show just " ".
					String f_province = userinfo.optString("f_province");
					String f_city = userinfo.optString("f_city");
					address_type.setText(getTerritory(f_province) + " "
							+ getTerritory(f_city));
					// 头像显示
					pic = userinfo.optString("f_avatar");

					AsyncImageLoader asyncImageLoader = new AsyncImageLoader(
							thisActivity);
					// The avatar is loaded only for a non-empty URL, and the callback sets only a
					// non-null drawable, so the previous image stays on failure.
					if (pic.length() != 0) {
						asyncImageLoader.loadDrawable(
								pic, new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										if (imageDrawable != null) {
											headface.setImageDrawable(imageDrawable);
										}
									}
								});
					}
				} else {
					// A rejected session shows the server's message, blanks the four session
					// values (so uid becomes "" for the next login() check) and switches back to
					// the login form.
					Util.showMessage(thisActivity, jsonObject.getString("msg"));
					DataSave dataSave = new DataSave(thisActivity);
					dataSave.Save_String("", "sid");
					dataSave.Save_String("", "uid");
					dataSave.Save_String("", "code");
					dataSave.Save_String("", "btime");
					loginMain();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 获取区域
	public String getTerritory(String territory) {
		// Opens the database helper on each call; a failure to create the database is rethrown as
		// an Error, so the app stops instead of showing blank names.
		DataBase myDbHelper = new DataBase(thisActivity);
		// 创建数据库
		try {
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		// 打开数据库
		SQLiteDatabase dicData;
		try {
			dicData = myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		// 查询语句
		String sql = "select f_id,f_description from em_territory where f_id = ?";
		// The lookup is parameterized on f_id. String.valueOf passes a null territory as the text
		// "null", which matches no row.
		Cursor cursor = dicData.rawQuery(sql, new String[] { String.valueOf(territory) });
		String f_description = "";
		// Returns the description from the first matching row, or "" when no row matches.
		if (cursor.moveToFirst()) {
			f_description = cursor.getString(cursor
					.getColumnIndex("f_description"));
		}
		// The cursor and the database are both closed before returning, so each call is
		// self-contained.
		cursor.close();
		dicData.close();
		return f_description;
	}

	/**
	 * Handles the "msg" extra of every broadcast on the app's action: "login" shows the login
	 * form; "region" and "loginOK" announce "province" and reload the profile; "userInfoUpdata"
	 * reloads it; "headfaceUpdate" deletes the cached avatar first; "messageNum" refetches the
	 * counts. The "province" broadcast it sends also reaches this receiver but matches none of the
	 * branches.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 登陆
			if (intent.getExtras().getString("msg").equals("login")) {
				loginMain();
			}
			// 注册完成
			if (intent.getExtras().getString("msg").equals("region")) {
				// 发送消息
				Intent myIntent = new Intent();
				myIntent.setAction("cn.taldabex.bbsclient");
				myIntent.putExtra("msg", "province");
				thisActivity.sendBroadcast(myIntent);
				// Registration ends like a login: the profile screen is rebuilt from the newly
				// stored session.
				userMain();
			}
			// 登陆成功
			if (intent.getExtras().getString("msg").equals("loginOK")) {
				// 发送消息
				Intent myIntent = new Intent();
				myIntent.setAction("cn.taldabex.bbsclient");
				myIntent.putExtra("msg", "province");
				thisActivity.sendBroadcast(myIntent);
				userMain();
			}
			// 用户信息修改
			if (intent.getExtras().getString("msg").equals("userInfoUpdata")) {
				userMain();
			}
			// 头像修改
			if (intent.getExtras().getString("msg").equals("headfaceUpdate")) {
				// The cached avatar file is deleted before userMain runs, so the reload fetches
				// the new picture; pic still holds the old URL at that point.
				delHeadFace();
				userMain();
			}
			// 信息获取
			if (intent.getExtras().getString("msg").equals("messageNum")) {
				// 网络判断
				if (Util.checkNetworkMsg(thisActivity) == true) {
					// The message counts are fetched only with network access and a stored uid, so
					// a logged-out user sends no request.
					DataSave dataSave = new DataSave(thisActivity);
					String uid = dataSave.Load_String("uid");
					if (!uid.equals("")) {
						MessageTask messageTask = new MessageTask();
						messageTask.execute("");
					}
				}
			}
		}
	}

	/**
	 * Registers for the single action that both this activity and the login tasks broadcast on.
	 */
	public void regReceiver() {
		// 更新界面
		refreshReceiver = new RefreshReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.taldabex.bbsclient");
		thisActivity.registerReceiver(refreshReceiver, intentFilter);
	}

	public void unRegReceiver() {
		// The null check covers a call made before regReceiver has run.
		if (refreshReceiver != null) {
			thisActivity.unregisterReceiver(refreshReceiver);
		}
	}

	// 删除头像
	public void delHeadFace() {
		// Returns early when no avatar URL is known, or when the file name would be empty or
		// inverted. For example, "a/b.j" gives a start of 2 and an end of 1.
		if (pic == null || pic.lastIndexOf("/") + 1 > pic.length() - 4) {
			return;
		}
		// Takes the text after the last "/" minus its last 4 characters. For example,
		// "a/b/123.jpg" gives substring(4, 7) = "123", and that name is passed to
		// FileUtils.delFile.
		String picName = pic.substring(pic.lastIndexOf("/") + 1,
				pic.length() - 4);
		FileUtils fileUtils = new FileUtils(thisActivity);
		fileUtils.delFile(picName);
	}

	// 用户消息交互任务
	private class MessageTask extends AsyncTask<String, Integer, String> {
		RelativeLayout wait_layout;
		JSONObject jsonObject;

		@Override
		protected void onPreExecute() {
			// 切换到等待布局
			wait_layout = (RelativeLayout) thisActivity
					.findViewById(R.id.waitting_layout);
			wait_layout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// 发送信息收发json
			Transceiver transceiver = new Transceiver(thisActivity);
			// 传递参数
			try {
				MultipartEntity mpEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				DataSave dataSave = new DataSave(thisActivity);
				String uid = dataSave.Load_String("uid");
				String sid = dataSave.Load_String("sid");
				String code = dataSave.Load_String("code");
				String btime = dataSave.Load_String("btime");
				// 参数
				mpEntity.addPart("userid", new StringBody(uid));

				mpEntity.addPart("sid", new StringBody(sid));
				mpEntity.addPart("code", new StringBody(code));
				mpEntity.addPart("btime", new StringBody(btime));
				mpEntity.addPart("sid", new StringBody(sid));
				// Sends the same session parts as UserTask to GetMyMessages.
				jsonObject = transceiver.getJSONObject("GetMyMessages",
						mpEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		// 任务取消
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			wait_layout.setVisibility(View.GONE);
			// 请求失败时没有返回数据
			if (jsonObject == null) {
				return;
			}
			// 获取错误码
			try {
				int error = jsonObject.getInt("error");
				// On success, refreshes the stored session and shows the system and personal
				// message counts. On rejection, clears the session and returns to the login form,
				// the same way UserTask does.
				if (error == 0) {
					// 保存信息
					DataSave dataSave = new DataSave(thisActivity);
					dataSave.Save_String(jsonObject.optString("sid"), "sid");
					dataSave.Save_String(jsonObject.optString("uid"), "uid");
					dataSave.Save_String(jsonObject.optString("code"), "code");
					dataSave.Save_String(jsonObject.optString("btime"), "btime");

					my_sys_num.setText(jsonObject.optString("system"));
					my_msg_mun.setText(jsonObject.optString("message"));

				} else {
					Util.showMessage(thisActivity, jsonObject.getString("msg"));
					DataSave dataSave = new DataSave(thisActivity);
					dataSave.Save_String("", "sid");
					dataSave.Save_String("", "uid");
					dataSave.Save_String("", "code");
					dataSave.Save_String("", "btime");
					loginMain();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume here and StatService.onPause below are paired so that Baidu Mobstat
		// can time this page.
		StatService.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}
}
