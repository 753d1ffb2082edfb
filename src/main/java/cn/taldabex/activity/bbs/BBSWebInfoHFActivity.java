/*
 * Shows one review as HTML in a WebView. A background task first fetches the page position of the
 * review, then the review itself, and the result is merged into asset templates. buildHtml fills
 * the main template with author, avatar and content, builds the nested reply block and the
 * point-record block, and hands the string to finishHtml and loadHtml, all working on the shared
 * html field. Pull-down clears the page and runs the task again, and pull-up only reports the last
 * page. Buttons open the full topic or the posting screen, sending users who are not logged in to
 * login first.
 */
package cn.taldabex.activity.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.PullToRefreshView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示解析后的自定义HTMLWEBVIEW
 */
public class BBSWebInfoHFActivity extends BasicActivity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Static reference, set to the latest instance in initViews.
	 */
	public static BBSWebInfoHFActivity instance;

	private String rid;
	private String aid;
	private String title;
	private WebView webView;
	private LoadingDialog loadingDialog;
	private PullToRefreshView pullRefreshView;
	private ActivityInitializer webViewHelper;
	/**
	 * Page being built. buildHtml and finishHtml rewrite it step by step, and a header refresh
	 * clears it.
	 */
	private String html;

	/**
	 * Logged-in users go straight to BBSPostingActivity, and others go to UserLoginActivity with
	 * the posting class name in the "activity" extra. The review id travels as "yid".
	 */
	private void bindHfButton() {
		Button button_hf = (Button)activity.findViewById(R.id.button_hf);
		button_hf.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.putExtra("aid", aid);
				intent.putExtra("yid", rid);
				intent.putExtra("title", title);
				if (AppUtils.isLoggedIn(activity)) {
					intent.setClass(activity, BBSPostingActivity.class);
				} else {
					intent.putExtra("activity", "cn.taldabex.activity.bbs.BBSPostingActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		} );
		
	}
	
	/**
	 * A JSONException from a missing required field is printed and no page is loaded.
	 */
	public void renderReview(JSONObject jDm) {
		
		try {
			buildHtml(jDm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws JSONException if f_avatar, f_uname or f_content, or any reply or point field read
	 * with getString, is missing. f_replay and f_point themselves may be absent.
	 */
	public void buildHtml(JSONObject jDm) throws JSONException {
		html = readAsset("bbsHtml/read2.html");

		html = html.replace("{faceImg}", jDm.getString("f_avatar"));
		html = html.replace("{username}", jDm.getString("f_uname"));
		// The send time of the main post is always blanked.
		html = html.replace("{sendTime}", "");
		html = html.replace("{content}", jDm.getString("f_content"));

		JSONArray jHfnei = jDm.optJSONArray("f_replay");

		String hfNeiHtml = "";

		// Each pass appends a fresh reply template and fills its placeholders. Entries added
		// earlier have no placeholders left, so only the new one changes.
		for ( int l = 0; jHfnei != null && l < jHfnei.length(); l++ ) {// 回复内容
			String oneHfNei = readAsset("bbsHtml/hf_nei.html");
			JSONObject jHf = jHfnei.optJSONObject(l);
			hfNeiHtml += oneHfNei;
			hfNeiHtml = hfNeiHtml.replace("{username}", jHf.getString("name"));
			hfNeiHtml = hfNeiHtml.replace("{content}", jHf.getString("replay"));
			hfNeiHtml = hfNeiHtml.replace("{sendTime}", AppUtils.formatTimestamp(jHf.getString("time")));
		}

		// 没有回复内容时隐藏回复区域
		if ( hfNeiHtml.length() == 0 ) {
			html = html.replace("{isShowNei}", "none");
		} else {
			html = html.replace("{isShowNei}", "visible");
		}
		html = html.replace("{hf-nei}", hfNeiHtml);

		JSONArray jjifen = jDm.optJSONArray("f_point");
		// With no point records the placeholder is removed. Otherwise each record fills jf.html,
		// and the joined records plus their count fill jfdiv.html.
		if ( jjifen == null || jjifen.length() == 0 ) {
			html = html.replace("{jfdiv}", "");
		} else {
			String jj = readAsset("bbsHtml/jfdiv.html");// 大层
			String jjif = ""; // 小层
			for ( int k = 0; k < jjifen.length(); k++ ) {
				String ji = readAsset("bbsHtml/jf.html");
				JSONObject jfInfo = jjifen.optJSONObject(k);

				ji = ji.replace("{juser}", jfInfo.getString("f_username"));
				ji = ji.replace("{jfnum}", jfInfo.getString("f_point"));
				ji = ji.replace("{hhnum}", jfInfo.getString("f_prestige"));

				// Both time slots and both text slots take the same field value.
				ji = ji.replace("{sendtime1}", AppUtils.formatTimestamp(jfInfo.getString("f_timefield")));
				ji = ji.replace("{sendtime2}", AppUtils.formatTimestamp(jfInfo.getString("f_timefield")));
				ji = ji.replace("{context1}", jfInfo.getString("f_record"));
				ji = ji.replace("{context2}", jfInfo.getString("f_record"));

				jjif += ji;
			}

			jj = jj.replace("{jflist}", jjif);
			jj = jj.replace("{jnum}", "" + jjifen.length());

			html = html.replace("{jfdiv}", "" + jj);
		}

		finishHtml();
	}

	/**
	 * Runs after all placeholders are filled. readAsset already joins lines without breaks, and
	 * removing \n and \r here also strips breaks that came from the field values.
	 */
	public void finishHtml() {
		// 输出
		html += "</body></html>";

		html = html.trim();
		html = html.replaceAll("\n", "");
		html = html.replaceAll("\r", "");

		loadHtml(html);
	}

	public void loadHtml(String html) {
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);

		// Links clicked in the page go to AppUtils.openLink with the topic id, and returning true
		// stops the WebView from navigating on its own.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppUtils.openLink(activity, null, url, aid, null);
				return true;
			}
		});
		
		// Completing both indicators ends whichever pull started this load.
		pullRefreshView.onFooterRefreshComplete();
		pullRefreshView.onHeaderRefreshComplete();
	}

	/**
	 * Joins every line of the asset with no line separators between them. Any failure returns
	 * null, and a partly read result is discarded.
	 */
	public String readAsset(String name) {
		String result = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(name));
			BufferedReader bufReader = new BufferedReader(inputReader);

			String line = "";

			result = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public int getLayoutId() {
		return R.layout.bbs_web_hf_info;
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	@Override
	public void initViews() {

		this.setContentView(R.layout.bbs_web_hf_info);

		instance = this;
		webView = (WebView) activity.findViewById(R.id.webView_info);
		webViewHelper = new ActivityInitializer(this);
		webViewHelper.initWebView(webView);

		pullRefreshView = (PullToRefreshView) activity.findViewById(R.id.main_pull_refresh_view);
		if (pullRefreshView != null) {
			pullRefreshView.setOnHeaderRefreshListener(this);
			pullRefreshView.setOnFooterRefreshListener(this);
		}

		loadingDialog = AppUtils.createLoadingDialog(activity);

		aid = getIntent().getStringExtra("aid");
		rid = getIntent().getStringExtra("rid");
		Button button = (Button) this.findViewById(R.id.button_go_info);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("aid", aid);
				intent.putExtra("title", "");
				intent.setClass(activity, BBSWebInfoActivity.class);
				activity.startActivity(intent);
			}
		});
		
		bindHfButton();
		
		// Fetches and renders the review once the views, ids and buttons are ready; the loading
		// dialog created above is dismissed when the task finishes.
		new ReviewLoadTask().execute("");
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

	/**
	 * The review is a single page, so pulling up only shows a dialog and ends the footer
	 * indicator.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage("已经达到最后一页");
		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();

		pullRefreshView.onFooterRefreshComplete();

	}

	/**
	 * Clears the stored page and the WebView, then reloads only when a network is available.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		html = null;
		webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
		webView.clearCache(true);

		ReviewLoadTask reviewLoadTask = new ReviewLoadTask();
		if ( AppUtils.isNetworkAvailable(activity) ) {
			reviewLoadTask.execute(new String[] { "" });
		}
	}

	/**
	 * 读取详细内容数据
	 */
	private class ReviewLoadTask extends AsyncTask<String, Void, String> {

		/**
		 * Set in doInBackground and read in onPostExecute on the main thread. jDm stays null if
		 * any request or parse step fails.
		 */
		JSONObject jDm;
		JSONObject jall;

		@Override
		protected String doInBackground(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			
			try {
				MultipartEntity mpe = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				mpe.addPart("topicid",
						new StringBody(aid, Charset.forName("UTF-8")));
				mpe.addPart("reviewid",
						new StringBody(rid, Charset.forName("UTF-8")));

				// The first call finds which page the review is on. Its "page" value becomes the
				// "start" of the second call, which asks for one review (limit 1) and takes its
				// "info" object.
				JSONObject jtid = apiClient.requestJson(
						"findpost", mpe);

				mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				mpe.addPart("rid",
						new StringBody(rid, Charset.forName("UTF-8")));
				mpe.addPart("start", new StringBody(jtid.optString("page"),
						Charset.forName("UTF-8")));
				mpe.addPart("limit", new StringBody("1",
						Charset.forName("UTF-8")));

				jall = apiClient.requestJson("GetReviewById",
						mpe);
				jDm = jall.getJSONObject("info");

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result string is always null, and showReview decides by jDm alone.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			showReview(result);
		}

		@Override
		protected void onPreExecute() {
			webView.clearCache(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		// 显示数据
		protected void showReview(String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);

			// A null jDm means a request or parse step failed, which is shown as an invalid-post
			// dialog.
			if (jDm != null) {
				renderReview(jDm);
			} else {
				AppUtils.showMessageDialog(activity, "无效的帖子数据");
			}
		}
	}
}
