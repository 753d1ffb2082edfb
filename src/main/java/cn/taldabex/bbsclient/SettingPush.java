/*
 * Screen that reads and writes one push-notification flag for the current user. onCreate sets up
 * the status bar, wires back and confirm buttons, and immediately calls loadPushState. That starts
 * LoadPushTask, which asks "GetIsPush" for the flag and ticks the checkbox when it is 1. Confirm
 * starts SubmitPushTask, which sends the checkbox state to "SetIsPush". Both tasks send the value
 * stored under "userId" as the token. Both show waitLayout while running and hide it when they
 * finish or are cancelled.
 */
package cn.taldabex.bbsclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.framework.activity.StatusBarHelper;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingPush extends Activity {
	private ApiClient api;
	private Activity activity;
	private SubmitPushTask submitTask;
	private LoadPushTask loadPushTask;

	private LinearLayout waitLayout;
	private CheckBox pushCheck;
	
	/**
	 * Last flag value read from the server. It is set only after a successful load.
	 */
	private int pushState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_push);
		activity = this;
		api = new ApiClient(activity);
		
		initStatusBar();

		waitLayout = (LinearLayout) activity.findViewById(R.id.waitting_layout);
		pushCheck = (CheckBox) activity.findViewById(R.id.push_check);
		
		ImageView btnBack = (ImageView) activity.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		TextView btnConfirm = (TextView) activity.findViewById(R.id.button_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitPushState();
			}
		});
		
		// The checkbox keeps its layout default until this request answers.
		loadPushState();
	}
	
	private void initStatusBar(){
		// FLAG_TRANSLUCENT_STATUS exists from KitKat on, which matches the @TargetApi on
		// setStatusBarTranslucent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setStatusBarTranslucent(true);
			StatusBarHelper helper = new StatusBarHelper(this);
			helper.setTranslucent(true);
			helper.setStatusBarColor(R.color.statusbar_bg);
		}
	}
	
	/**
	 * 透明状态栏
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setStatusBarTranslucent(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// OR sets only this bit and AND-NOT clears only this bit. For example, flags 0b0101 with
		// on=true stay 0b0101 if the bit is already set, and all other flags are kept either way.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		// The edited params take effect only once they are written back to the window.
		win.setAttributes(winParams);
	}
	
	/**
	 * The wait overlay is shown before the task starts; the task's own callbacks are what hide it
	 * again.
	 */
	public void loadPushState() {
		if (isNetworkAvailable(activity)) {
			waitLayout.setVisibility(View.VISIBLE);
			loadPushTask = new LoadPushTask();
			loadPushTask.execute("");
		} else {
			new AlertDialog.Builder(activity)
					.setTitle(activity.getResources().getText(R.string.app_name))
					.setMessage("请将您手机的移动数据或WIFI打开")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		}
	}
	
	/**
	 * The checkbox is not read here. SubmitPushTask reads it later, when its background step runs.
	 */
	public void submitPushState() {
		if (isNetworkAvailable(activity)) {
			waitLayout.setVisibility(View.VISIBLE);
			submitTask = new SubmitPushTask();
			submitTask.execute("");
		} else {
			new AlertDialog.Builder(activity)
					.setTitle(activity.getResources().getText(R.string.app_name))
					.setMessage("请将您手机的移动数据或WIFI打开")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		}
	}
	
	
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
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
	
	/**
	 * Sends the current checkbox state, then reports success or the server's msg text.
	 */
	private class SubmitPushTask extends AsyncTask<String, Integer, String> {
		JSONObject result;

		/**
		 * Uses the stored "userId" string as the token part. ispush is "1" when the box is checked
		 * and "0" otherwise, and it is sent with api.send. Failures are printed and leave result
		 * null.
		 */
		protected String requestSetPush(String... params) {
			ApiClient api = new ApiClient(SettingPush.this.activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(SettingPush.this.activity);
				String token = store.getString("userId");
				entity.addPart("token", new StringBody(token));
				
				if(pushCheck.isChecked()){
					entity.addPart("ispush", new StringBody("1"));
				}else{
					entity.addPart("ispush", new StringBody("0"));
				}
				
				result = api.send("SetIsPush",entity);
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
		protected void onPreExecute() {
		}

		// 后台操作
		@Override
		protected String doInBackground(String... params) {
			return requestSetPush(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showSetResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			waitLayout.setVisibility(View.GONE);
		}

		protected void showSetResult(String result) {
			waitLayout.setVisibility(View.GONE);
			// A null result hides the overlay and shows nothing else.
			if (this.result == null) {
				return;
			}
			try {
				// A missing "error" key makes getInt throw. That exception is caught and only
				// printed.
				if (this.result.getInt("error") == 0) {
					NetUtil.showMessage(SettingPush.this.activity, "设置成功");
				} else {
					NetUtil.showMessage(SettingPush.this.activity, this.result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Fetches the saved flag and applies it to the checkbox.
	 */
	private class LoadPushTask extends AsyncTask<String, Integer, String> {
		JSONObject result;

		/**
		 * Sends only the token part. The reply object is kept in result for applyPushState.
		 */
		protected String requestPushState(String... params) {
			ApiClient api = new ApiClient(SettingPush.this.activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(SettingPush.this.activity);
				String token = store.getString("userId");
				entity.addPart("token", new StringBody(token));
				
				
				result = api.send("GetIsPush",entity);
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
		protected void onPreExecute() {
		}

		// 后台操作
		@Override
		protected String doInBackground(String... params) {
			return requestPushState(params);
		}

		@Override
		protected void onPostExecute(String result) {
			applyPushState(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			waitLayout.setVisibility(View.GONE);
		}

		protected void applyPushState(String result) {
			waitLayout.setVisibility(View.GONE);
			if (this.result == null) {
				return;
			}
			
			try {
				if (this.result.getInt("error") == 0) {
					// optInt returns 0 when f_ispush is absent. Only the value 1 changes the
					// checkbox, and it can only tick it: a value of 0 leaves the box in whatever
					// state it already has.
					pushState = this.result.optInt("f_ispush");
					if(pushState == 1){
						pushCheck.setChecked(true);
					}
					
				} else {
					NetUtil.showMessage(SettingPush.this.activity, this.result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
}
