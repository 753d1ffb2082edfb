/*
 * Builds the settings screen as one inflated header inside a list that has pull refresh and pull
 * load turned off. Each image button in the header gets its own action: opening another screen,
 * checking for an update, clearing the image caches, opening the app market, or fetching share
 * details from the server. ShareTask does that fetch off the UI thread and stores the parsed JSON
 * in a field. Its UI-thread callback then reads that field instead of the returned string.
 * Pressing back never closes the screen directly but asks whether to minimize or quit.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.taldabex.activity.setting.MoreAppActivity;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.SystemOutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUpdater;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * Alias for this, used by the anonymous listeners and by the inner task, where a plain this
	 * would mean the listener or task itself.
	 */
	private Activity activity;
	private XListView listView;
	private View headerView;
	
	private ImageView btnShare;
	private ImageView btnAbout;
	private ImageView btnFeedback;
	private ImageView btnUpdate;
	private ImageView btnPush;
	private ImageView btnJfdh;
	private ImageView btnApp;
	private ImageView btnCache;
	private ImageView btnScore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_new_main);
		activity = this;
		
		TopBar topBar = new TopBar(activity);
		topBar.hideBack();
		topBar.hideEdit();
		topBar.showSearch();
		topBar.setTitle("设置");
		
		listView = (XListView) activity.findViewById(R.id.setting_listview);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setDividerHeight(0);
		
		// Must run before addHeaderView, because initHeader is what assigns headerView. Reversing
		// the two would pass null as the header.
		initHeader();
		listView.addHeaderView(headerView);
		// The header is added before the adapter is set. With a null adapter, the header is the
		// only content the list holds.
		listView.setAdapter(null);
	}
	
	public void initHeader(){
		headerView  = LayoutInflater.from(activity).inflate(R.layout.setting_main, null);
		
		btnShare = (ImageView) headerView.findViewById(R.id.btn_share);
		btnAbout = (ImageView) headerView.findViewById(R.id.btn_about);
		btnFeedback = (ImageView) headerView.findViewById(R.id.btn_feedback);
		btnUpdate = (ImageView) headerView.findViewById(R.id.btn_updata);
		btnPush = (ImageView) headerView.findViewById(R.id.btn_push);
		btnJfdh = (ImageView) headerView.findViewById(R.id.btn_jfdh);
		btnApp = (ImageView) headerView.findViewById(R.id.btn_app);
		btnCache = (ImageView) headerView.findViewById(R.id.btn_cache);
		btnScore = (ImageView) headerView.findViewById(R.id.btn_score);
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A new task is made on every click, because an AsyncTask instance can be executed
				// only once.
				new ShareTask().execute("");
			}
		});
		
		btnAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingAboutActivity.class);
				activity.startActivity(intent);
			}
		});
		
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingFK.class);
				activity.startActivity(intent);
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				new AppUpdater(activity).checkForUpdate();
			}
		});
		
		btnPush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingPush.class);
				activity.startActivity(intent);
			}
		});
		
		btnJfdh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserJfdh.class);
				activity.startActivity(intent);
			}
		});
		
		btnApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreAppActivity.class);
				activity.startActivity(intent);
			}
		});
		
		btnCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the shared ImageLoader's memory cache and then its disk cache. The
				// success message is shown right after these calls return.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				NetUtil.showMessage(activity, "清理缓存成功");
			}
		});
		
		btnScore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a market URI from this app's own package name, so the store opens on this
				// app's page.
				String marketUrl="market://details?id=" + getPackageName(); 
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setData(Uri.parse(marketUrl)); 
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					NetUtil.showMessage(activity, "未找到应用市场");
				}
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below, so analytics sees each visible period of this
		// screen.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed is never called, so back never finishes the activity. The dialog
		// offers minimize, quit and cancel, and cancel does nothing.
		new SystemOutDialog(activity, 
				"是否退出?", 
				"最小化", 
				"退出", 
				"取消",
				new SystemOutDialog.SystemOutCallback() {

					@Override
					public void onCancel() {
					}
					
					@Override
					public void onSmall() {
						// Launches the home screen, which sends the app to the background while
						// this activity stays alive.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
						startActivity(intent);
					}
					
					@Override
					public void onOut() {
						// Ends the whole process rather than only this screen.
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
		}).show();
	}
	
	/**
	 * Share flow: onPreExecute shows a loading dialog, doInBackground fills shareInfo, and
	 * showShareInfo dismisses the dialog and acts on shareInfo.
	 */
	private class ShareTask extends AsyncTask<String, Integer, String> {
		private LoadingDialog loadingDialog;
		JSONObject shareInfo;
		/**
		 * Posts the "from" part set to "B" to "GetShareInfo". Any protocol, JSON or IO failure is
		 * only printed, which leaves shareInfo null. The method always returns null.
		 */
		protected String requestShareInfo(String... params) {
			ApiClient api = new ApiClient(activity);
			try {
				MultipartEntity entity = api.createEntity();
				entity.addPart("from", new StringBody("B", Charset.forName("UTF-8")));
				shareInfo = api.post("GetShareInfo", entity);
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
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		// 后台操作
		@Override
		protected String doInBackground(String... params) {
			return requestShareInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showShareInfo(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showShareInfo(String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			// Null covers both a thrown exception and api.post giving no object. Either way a
			// network error message is shown.
			if (shareInfo == null) {
				AppUtils.showErrorMessage(activity, "分享失败您的网络状态似乎不太好");
			} else {
				// optInt returns 0 when "error" is absent, so a response without that key takes
				// the success branch. The title, content, url and picurl strings are then handed
				// to the share helper.
				if (shareInfo.optInt("error") == 0) {
					JSONObject info = shareInfo.optJSONObject("info");
					AppUtils.shareContentWithTitle(activity, info.optString("title"),
							info.optString("content"), info.optString("url"), info.optString("picurl"));
				} else {
					AppUtils.showErrorMessage(activity, shareInfo.optString("msg"));
				}
			}
		}
	}
}
