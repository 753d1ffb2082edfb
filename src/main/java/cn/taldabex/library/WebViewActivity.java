/*
 * Base activity for pages shown in a WebView with pull-to-refresh paging. initViews obtains the
 * WebView, start URL and refresh view from the subclass, routes every link click to handleUrl, and
 * triggers a header refresh. A header refresh either loads the start URL directly or, when there
 * is none, runs ContentLoadTask for page 0. A footer refresh advances pageIndex and runs the task
 * for the next page. The task adds session fields when needsSession is set and delegates the
 * request to the subclass. On success it stores the returned session values and updates
 * responseData, pageCount and the subclass view.
 */
package cn.taldabex.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.activity.BasicActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象基类, 用于webview的页面的初始化
 */
public abstract class WebViewActivity extends BasicActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	/**
	 * 当前的页面索引
	 */
	public int pageIndex = 0;

	/**
	 * 总页数
	 */
	public int pageCount = 0;

	/**
	 * webview 组件
	 */
	public WebView webView;

	/**
	 * 滚动刷新组件
	 */
	public PullToRefreshView refreshView;

	/**
	 * 当前的ulr
	 */
	public String url;

	/**
	 * Cleared on every header refresh.
	 */
	public String pendingUrl;

	/**
	 * 响应数据
	 */
	public JSONObject responseData;

	/**
	 * 初始化
	 */
	@Override
	public void initViews() {
		// 初始化页面 和 下拉刷新组件
		webView = onPost();
		url = getStartUrl();
		// Returning true stops the WebView from following links itself, so every navigation goes
		// through handleUrl.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				handleUrl(view, url);
				return true;
			}
		});
		refreshView = createRefreshView();
		if (refreshView != null) {
			refreshView.setOnHeaderRefreshListener(this);
			refreshView.setOnFooterRefreshListener(this);
		}
		// Runs the first header refresh only after the client and listeners are set.
		onBeforeInit();
	}

	/**
	 * 滚动刷新head事件
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pendingUrl = null;
		// Blanks the current page and drops cached content before reloading from page 0.
		webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",
				null);
		webView.clearCache(true);
		pageIndex = 0;
		// With no start URL, content comes from ContentLoadTask, and only when a network is
		// available. Otherwise the page stays blank.
		if (url == null || url.length() == 0) {
			if (AppUtils.isNetworkAvailable(activity)) {
				new ContentLoadTask().execute("");
			}
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * 初始化时执行一次头部刷新
	 */
	@Override
	public void onBeforeInit() {
		onHeaderRefresh(null);
	}

	/**
	 * footer 刷新事件
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pageIndex++;
		// Example: with pageCount 3, pageIndex 2 becomes 3, reaches the limit, shows the notice
		// and goes back to 2. pageCount stays 0 until a load succeeds, so any footer refresh
		// before then hits the limit.
		if (pageIndex >= pageCount) {
			new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
			pageIndex--;
			if (refreshView != null) {
				refreshView.onFooterRefreshComplete();
			}
		} else {
			if (AppUtils.isNetworkAvailable(activity)) {
				new ContentLoadTask().execute("");
			} else {
				// Without a network the increment is undone, so the same page is tried next time.
				pageIndex--;
				if (refreshView != null) {
					refreshView.onFooterRefreshComplete();
				}
			}
		}
	}

	/**
	 * 执行一次底部刷新
	 */
	@Override
	public void onAfterInit() {
		// Loads the next page by the same path as a footer pull.
		onFooterRefresh(null);
	}

	/**
	 * 执行网络访问
	 */
	public abstract JSONObject requestPage(ApiClient client, MultipartEntity formData, UserDataStore userData) throws ClientProtocolException, JSONException, IOException;

	/**
	 * 从响应获取分页数据
	 */
	public abstract int parsePageCount(JSONObject responseData);

	/**
	 * 从响应数据获取WebView的数据
	 */
	public abstract JSONObject parseData(JSONObject responseData);

	/**
	 * 数据加载完毕之后的处理
	 * 
	 * @param responseData
	 *            parseData 返回的数据
	 */
	public abstract void onDataLoaded(JSONObject responseData);

	/**
	 * 对WebViewClient做自定义处理
	 */
	public abstract void handleUrl(WebView webview, String url);

	/**
	 * 提供页面使用的WebView
	 */
	public abstract WebView onPost();

	/**
	 * 提供WebView的启动Url
	 */
	public abstract String getStartUrl();

	/**
	 * 创建 RefreshView, 可返回 null
	 */
	public abstract PullToRefreshView createRefreshView();

	public class ContentLoadTask extends AsyncTask<String, String, String> {
		JSONObject result;
		LoadingDialog progressDialog;
		/**
		 * Set only when the subclass request throws, and result then stays null.
		 */
		Boolean failed = false;
		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			return requestPage(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String msg) {
			onLoaded(msg);
		}

		protected String requestPage(String... params) {
			ApiClient client = new ApiClient(activity);
			MultipartEntity formData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore userData = new UserDataStore(activity);
			// Session values are read from UserDataStore. An encoding error on any part skips the
			// remaining session fields.
			if (needsSession) {
				try {
					formData.addPart("userid", new StringBody(userData.getString("uid")));
					formData.addPart("sid", new StringBody(userData.getString("sid")));
					formData.addPart("code", new StringBody(userData.getString("code")));
					formData.addPart("btime", new StringBody(userData.getString("btime")));
					formData.addPart("sid", new StringBody(userData.getString("sid")));
				} catch (UnsupportedEncodingException e) {
				}
			}
			try {
				// Runs on the background thread. The subclass adds its own fields to formData and
				// performs the call.
				result = WebViewActivity.this.requestPage(client, formData, userData);
			} catch (JSONException | IOException e) {
				failed = true;
			}
			return null;
		}

		/**
		 * A failed or empty reply produces exactly one error toast. failed covers thrown
		 * exceptions, and result == null alone covers a call that returned nothing.
		 */
		protected void onLoaded(String msg) {
			AppUtils.dismissLoadingDialog(progressDialog);
			if (pageIndex == 0) {
			}
			if (failed) {
				AppUtils.showToast(activity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(progressDialog);
			if (result == null) {
				if (!failed) {
					AppUtils.showToast(activity, "获取列表数据错误");
				}
			} else {
				// An "error" of 0, which is also the value when the field is absent, means
				// success. The value from parsePageCount becomes the footer refresh limit.
				if (result.optInt("error") == 0) {
					if (needsSession) {
						UserDataStore userData = new UserDataStore(activity);
						userData.putString(result.optString("sid"), "sid");
						userData.putString(result.optString("uid"), "uid");
						userData.putString(result.optString("code"), "code");
						userData.putString(result.optString("btime"), "btime");
					}
					responseData = parseData(result);
					pageCount = parsePageCount(result);
					onDataLoaded(responseData);
				} else {
					// Shows the server's msg, or a default text when the reply has none.
					AppUtils.showConfirmDialog(activity, result.optString("msg", "请求服务器错误~"), true);
				}
			}
			// Both indicators are completed whatever the outcome, so the refresh view leaves its
			// loading state.
			if (refreshView != null) {
				refreshView.onFooterRefreshComplete();
				refreshView.onHeaderRefreshComplete();
			}
		}
	}
}
