/*
 * Builds the settings screen: a fragment whose list has no rows and shows only a header, inflated
 * from a separate layout, that holds the action buttons. inflateView stores the shared main
 * activity, and setUp and every click handler use it to find views and start screens, so
 * inflateView must run before setUp. Share runs a background request whose JSON reply is turned
 * into a share sheet or a toast, the cache button clears the image loader's caches, and other
 * buttons open screens or the market listing. onResume and onPause report the page to the
 * statistics service.
 */
package cn.taldabex.bbsclient.index;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.taldabex.activity.setting.MoreAppActivity;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.SettingAboutActivity;
import cn.taldabex.bbsclient.SettingFK;
import cn.taldabex.bbsclient.SettingPush;
import cn.taldabex.bbsclient.UserJfdh;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.defineview.LoadingDialog;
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

/**
 * Holds the main activity and the header buttons; the fields are filled by inflateView and
 * buildHeader.
 */
public class SettingFragment extends BaseFragment {
	private Activity activity;
	private SettingFragment self;
	private View headerView;
	private XListView settingList;
	private ImageView shareButton; // 分享
	private ImageView aboutButton; // 关于
	private ImageView feedbackButton; // 意见反馈
	private ImageView pushButton; // 推送
	private ImageView exchangeButton; // 积分兑换
	private ImageView appButton; // 应用推荐
	private ImageView cacheButton; // 清除缓存
	private ImageView scoreButton; // 给我们评分
	private ImageView updateButton; // 软件更新

	@Override
	public View inflateView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.setting_new_main, container, false);
		self = this;
		// The activity parameter is not used; the static MainActivity instance is stored instead
		// and used for all later lookups and launches.
		this.activity = MainActivity.mainInstance;
		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUp(Bundle savedInstanceState) {
		TopBar topBar = new TopBar(activity, getView());
		topBar.hideBack();
		topBar.hideEdit();
		topBar.showSearch();

		// The list is looked up through the activity, not the fragment's own view, so it must
		// already be attached to the activity's view hierarchy.
		settingList = (XListView) activity.findViewById(R.id.setting_listview);
		settingList.setPullRefreshEnable(false);
		settingList.setPullLoadEnable(false);
		settingList.setDividerHeight(0);

		buildHeader();
		// The header is added before the adapter is set, as ListView requires on older platforms;
		// with a null adapter the header is the only content of the list.
		settingList.addHeaderView(headerView);
		settingList.setAdapter(null);
	}

	public void buildHeader() {
		LayoutInflater inflateChild = LayoutInflater.from(activity);
		// Inflated with no parent, so it is not attached here; setUp attaches it as the list
		// header.
		headerView = inflateChild.inflate(R.layout.setting_main, null);

		shareButton = (ImageView) headerView.findViewById(R.id.btn_share);
		aboutButton = (ImageView) headerView.findViewById(R.id.btn_about);
		feedbackButton = (ImageView) headerView.findViewById(R.id.btn_feedback);
		updateButton = (ImageView) headerView.findViewById(R.id.btn_updata);
		pushButton = (ImageView) headerView.findViewById(R.id.btn_push);
		exchangeButton = (ImageView) headerView.findViewById(R.id.btn_jfdh);
		appButton = (ImageView) headerView.findViewById(R.id.btn_app);
		cacheButton = (ImageView) headerView.findViewById(R.id.btn_cache);
		scoreButton = (ImageView) headerView.findViewById(R.id.btn_score);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "" argument is not read by fetchShareInfo.
				new ShareInfoTask().execute("");
			}
		});

		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingAboutActivity.class);
				activity.startActivity(intent);
			}
		});

		feedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingFK.class);
				activity.startActivity(intent);
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				AppUpdater updater = new AppUpdater(activity);
				updater.checkForUpdate();
			}
		});

		pushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingPush.class);
				activity.startActivity(intent);
			}
		});
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, UserJfdh.class);
				activity.startActivity(intent);
			}
		});
		appButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreAppActivity.class);
				activity.startActivity(intent);
			}
		});
		cacheButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ImageLoader.getInstance().clearMemoryCache();
				// Both caches are cleared on the UI thread, and the success toast is shown once
				// both calls return.
				ImageLoader.getInstance().clearDiskCache();
				NetUtil.showToast(activity, "清理缓存成功");
			}
		});
		scoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String marketUrl = "market://details?id="
						+ getActivity().getPackageName();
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

	/**
	 * Fetches share details off the UI thread; the reply is passed through the info field rather
	 * than the String result, which is always null.
	 */
	private class ShareInfoTask extends AsyncTask<String, Void, String> {
		private LoadingDialog dialog;
		JSONObject info;

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the request starts; showShareResult dismisses it.
			dialog = AppUtils
					.createLoadingDialog(SettingFragment.this.activity);
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchShareInfo(params);
		}

		protected String fetchShareInfo(String... params) {
			// Nothing assigns this, so onPostExecute always receives null.
			String resultString = null;

			ApiClient apiClient = new ApiClient(SettingFragment.this.activity);
			try {
				MultipartEntity entity = apiClient.createEntity();

				entity.addPart(
						"from",
						new StringBody("B", Charset
								.forName("UTF-8")));

				// Any exception below leaves info null, which showShareResult reports as a network
				// failure.
				info = apiClient.post("GetShareInfo", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			showShareResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread after the request. A null reply gives a network message, error 0
		 * opens the share sheet, and any other code shows the server's msg.
		 */
		protected void showShareResult(String result) {
			AppUtils.dismissLoadingDialog(dialog);

			if (info == null) {
				AppUtils.showToast(SettingFragment.this.activity,
						"分享失败您的网络状态似乎不太好");
			} else if (info.optInt("error") == 0) {
				JSONObject jshareInfo = info.optJSONObject("info");

				// optString returns "" for any missing key, so absent fields are passed as empty
				// strings.
				AppUtils.shareContentWithTitle(SettingFragment.this.activity,
						jshareInfo.optString("title"),
						jshareInfo.optString("content"),
						jshareInfo.optString("url"),
						jshareInfo.optString("picurl"));
			} else {
				AppUtils.showToast(SettingFragment.this.activity,
						info.optString("msg"));
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the statistics service can track when this page is
		// visible.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
}
