/*
 * Shows one forum topic and its replies in a WebView, built as HTML on the device from JSON
 * fetched in the background. TopicLoadTask posts the topic id and the current page, then hands the
 * topic and review array to showTopicPage. On page 0 the whole document is assembled from asset
 * templates and loaded at once; later pages are pushed into the loaded page one reply at a time
 * through a JavaScript insertCell call. pageIndex, totalPages, floorCount and html are shared by
 * the load task, the pull-to-refresh callbacks and the broadcast receiver, so a header refresh
 * must reset them before loading again.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.taldabex.activity.bbs.BBSPostingActivity;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.library.PullToRefreshView;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.AppUtils;

import com.baidu.mobstat.StatService;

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

public class BBSInfoActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private LinearLayout waitingLayout;
	private WebView webView;
	private Activity activity;
	private RefreshReceiver refreshReceiver;
	private String topicId;
	private String html;
	private String title;
	/**
	 * Page count from the response's "total"; onFooterRefresh refuses to go to a pageIndex equal
	 * to or above it.
	 */
	private int totalPages = 0;
	/**
	 * Zero-based page requested from the server; 0 means a full rebuild, anything else means
	 * appending replies to the loaded page.
	 */
	private int pageIndex = 0;
	/**
	 * Last floor number handed out; it carries across pages so numbering continues from the
	 * previous page.
	 */
	private int floorCount = 0;//楼层
	/**
	 * Highlight flag from the launching intent: 2 shows the pinned icon, 1 the featured icon,
	 * anything else none.
	 */
	private int state;
	private int typeId;//分类id
	PullToRefreshView refreshView;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_info);
		activity = this;
		waitingLayout = (LinearLayout) this.findViewById(R.id.waitting_layout);
		webView = (WebView) activity.findViewById(R.id.info_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		topicId = getIntent().getStringExtra("aid");
		state = getIntent().getIntExtra("state", 0);
		new ActivityInitializer(this).init();
		// The task's results are delivered on the main thread after onCreate returns, so
		// refreshView is already assigned when they arrive.
		new TopicLoadTask().execute(new String[]{""});
		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		registerRefreshReceiver();
	}
	
	private void addBottomBar() {  
		LayoutInflater factory = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.bbs_info_buttom_fh, null);
		LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.bbs_info_button_layout);
		// Clearing first keeps one bar even when a refresh reloads the topic and calls this again.
		layout.removeAllViews();
		layout.addView(view);
		ImageView sfButton = (ImageView) activity.findViewById(R.id.bbs_buttom_fx);
		ImageView scButton = (ImageView) activity.findViewById(R.id.bbs_buttom_hf);
		sfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ShareTask().execute(new String[]{""});
			}
		});
		scButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// topicId must be numeric here, or parseInt throws when the button is tapped.
				intent.putExtra("yId", Integer.parseInt(topicId));
				intent.putExtra("f_title", title);
				boolean isLogin = NetUtil.isLogin(activity);
				if(isLogin){
					intent.setClass(activity, BBSPostingActivity.class);
				}else{
					// When not logged in, the login screen gets the posting screen's class name so
					// it can continue there afterwards.
					intent.putExtra("activity", "cn.taldabex.activity.bbs.BBSPostingActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * 活动帖的底栏
	 */
	private void addBottomBarWithBookmark() {  
		LayoutInflater factory = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.bbs_info_buttom_fhb, null);
		LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.bbs_info_button_layout);
		// Either bar may already be shown from an earlier load, so the old one is removed before
		// this one is added.
		layout.removeAllViews();
		layout.addView(view);

		
		ImageView sfButton = (ImageView) activity.findViewById(R.id.bbs_buttom_fx);
		ImageView scButton = (ImageView) activity.findViewById(R.id.bbs_buttom_hf);
		
		ImageView bm = (ImageView) activity.findViewById(R.id.bbs_buttom_bm);
		bm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Unlike the reply button, this passes the id unparsed as a string plus the
				// category id read from the activity data.
				intent.putExtra("aid", topicId);
				intent.putExtra("f_type_id", typeId);
				boolean isLogin = NetUtil.isLogin(activity);
				if(isLogin){
					intent.setClass(activity, ActBMActivity.class);
				}else{
					intent.putExtra("activity", "cn.taldabex.bbsclient.ActBMActivity");
					intent.setClass(activity, cn.taldabex.activity.user.UserLoginActivity.class);
				}
				activity.startActivity(intent);	
			}
		});
		scButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("yId", Integer.parseInt(topicId));
				intent.putExtra("f_title", title);
				boolean isLogin = NetUtil.isLogin(activity);
				if(isLogin){
					intent.setClass(activity, BBSPostingActivity.class);
				}else{
					intent.putExtra("activity", "cn.taldabex.activity.bbs.BBSPostingActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		});
		sfButton.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	private class ShareTask extends AsyncTask{
		JSONObject shareInfo;
		private UserDataStore config;
		private String shareAid;
		
		@Override
		protected void onPreExecute() {
			AppUtils.showToast(activity, "请稍候");
			config = new UserDataStore(activity);
			// share_aid is the value the topic loader stores after a successful load; it is read
			// before the background fetch starts.
			shareAid = config.getString("share_aid");
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return fetchShareInfo((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onShareResult((String) result);
		}
		
		protected String fetchShareInfo(String... params) {
			ApiClient api = new ApiClient(activity);
			
			try {
				// Any network or JSON failure is only logged, leaving shareInfo null so
				// onShareResult shows the network-error toast.
				shareInfo = api.getJson("GetShareInfo&from=T&id=" + shareAid);
				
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
		protected void onShareResult(String result) {
			// Passes an empty string and the name share_aid to the store once a share attempt
			// finishes, whether or not it worked.
			config.putString("", "share_aid");
			if(shareInfo != null){
				Log.e("obj", shareInfo.toString());
				// error 0 means success; any other value shows the server's msg text instead of
				// sharing.
				if(shareInfo.optInt("error") == 0){
					try {
						JSONObject info = shareInfo.getJSONObject("info");
						// The shared link is the WebView's current URL, while title, text and
						// picture come from the server's info object.
						AppUtils.shareContentWithTitle(activity, info.optString("title"), info.optString("content"), webView.getUrl(), info.optString("picurl"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					AppUtils.showToast(activity, shareInfo.optString("msg"));
				}
			}else{
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			}
		}
		
	}
	
	private class TopicLoadTask extends AsyncTask{
		JSONObject response;
		JSONObject topic;
		JSONArray reviews;
		JSONObject activityInfo;
		
		@Override
		protected void onPreExecute() {
			// Drops cached content so a reload after replying shows fresh data.
			webView.clearCache(true);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return fetchTopic((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onTopicLoaded((String) result);
		}
		
		/**
		 * Returns null in every case; results travel through the task's fields, which stay null
		 * for any part the response did not reach before an exception.
		 */
		protected String fetchTopic(String... params) {
			ApiClient api = new ApiClient(activity);
			
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("id", new StringBody(topicId, Charset.forName("UTF-8")));
				// Sends the current pageIndex, so callers set it before starting a new task.
				entity.addPart("page", new StringBody(pageIndex + "", Charset.forName("UTF-8")));
				response = api.postJson("GetTopicById", entity);
				
				topic = response.getJSONObject("topic");
				reviews = response.getJSONArray("review");
				totalPages = response.getInt("total");
				// optJSONObject gives null when the topic has no activity block, which selects the
				// plain bottom bar later.
				activityInfo = response.optJSONObject("activity");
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
		
		protected void onTopicLoaded(String result) {
			// Both topic and reviews must be present; otherwise an error dialog is shown and the
			// page is left as it was.
			if(topic != null && reviews != null){
				showTopicPage(topic, reviews);
				// Gives the topic's f_id, or 0 when absent, and the name share_aid to the store
				// that ShareTask reads.
				new UserDataStore(getApplicationContext()).putString(topic.optInt("f_id", 0)+"", "share_aid");
			}else{
				AppUtils.showMessageDialog(activity, "无效的帖子数据");
			}
			// The bar is chosen even after a failed load, by whether an activity block arrived.
			if (activityInfo != null) {
				try {
					typeId = activityInfo.getInt("f_type_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				addBottomBarWithBookmark();
			} else {
				addBottomBar();
			} 
		}
	}

	public void showTopicPage(JSONObject topic, JSONArray reviews) {
		// On the first page the template must be built before the replies, because the first reply
		// fills placeholders in that template.
		if(pageIndex == 0){
			try {
				buildTopicHtml(topic);
				appendReviews(reviews);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				appendReviews(reviews);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 构造主题内容
	 * @param topic
	 * @throws JSONException 
	 */
	public void buildTopicHtml(JSONObject topic) throws JSONException {
		// Starts a fresh document from the template; a null asset read makes the replace calls
		// below throw.
		html =  readAsset("html/read.html");
		String f_title = topic.getString("f_title");
		// The full title is kept for posting screens while only the display copy is shortened.
		title = topic.getString("f_title");
		// Titles over 30 characters keep their first 28 plus an ellipsis, e.g. a 35-character
		// title shows 28 characters and "……"; 30 or fewer are shown whole.
		f_title = f_title.length() > 30 ? f_title.substring(0, 28) + "……" : f_title;
		html = html.replace("{title}", f_title);
		html = html.replace("{reply}", "" + topic.getInt("f_reviews"));
		html = html.replace("{read}", "" + topic.getInt("f_views"));
		if(state == 2){
			//置顶
			html = html.replace("{isTop}", "<img src='file:///android_asset/html/image/bbs_info_ico_top.png' width='104' height='40'>");
		} else if (state == 1){
//			加精
			html = html.replace("{isTop}", "<img src='file:///android_asset/html/image/bbs_info_ico_good.png' width='104' height='40'>");
		} else {
			html = html.replace("{isTop}", "");
		}

	}

	/**
	 * 构造回复内容
	 * @param reviews
	 * @throws JSONException 
	 */
	public void appendReviews(JSONArray reviews) throws JSONException {
		for (int i = 0; i < reviews.length(); i++) {
			JSONObject item = reviews.getJSONObject(i);
			// The first item of page 0 is the topic body itself and fills the placeholders already
			// in html rather than adding a cell.
			if (pageIndex == 0 && i == 0) {//顶楼
				//第一楼为主题内容
				floorCount = 0;//从0楼开始
				html = html.replace("{faceImg}", item.getString("f_avatar"));
				html = html.replace("{username}", item.getString("f_uname"));
				html = html.replace("{sendTime}", NetUtil.formatTime(item.getString("timefield")));
				html = html.replace("{content}", item.getString("f_content"));
			} else if (pageIndex == 0 && i == 1) { //沙发
				String ht = readAsset("html/hf1.html");
				ht = ht.replace("{faceImg}", item.getString("f_avatar"));
				ht = ht.replace("{username}", item.getString("f_uname"));
				ht = ht.replace("{sendTime}",  NetUtil.formatTime(item.getString("timefield")));
				ht = ht.replace("{content}", item.getString("f_content"));
				// The reply link has the form i:yhf=<id>, which the WebView client below turns
				// into a reply screen for that post.
				ht = ht.replace("{yhf}", "i:yhf=" + item.getInt("f_id"));
				html+=ht;
			}
			else if (pageIndex == 0) { //第三楼开始无沙发
				// From the third item of page 0, floorCount rises before labelling, so item index
				// 2 becomes floor 1 and is shown as "2楼", index 3 as "3楼".
				floorCount++;//第三楼 1楼
				String ht = readAsset("html/hf2.html");
				ht = ht.replace("{faceImg}", item.getString("f_avatar"));
				ht = ht.replace("{username}", item.getString("f_uname"));
				ht = ht.replace("{sendTime}",  NetUtil.formatTime(item.getString("timefield")));
				ht = ht.replace("{content}", item.getString("f_content"));
				ht = ht.replace("{lou}", (floorCount + 1) + "楼");
				ht = ht.replace("{yhf}", "i:yhf=" + item.getInt("f_id"));
				html+=ht;
			} else {//非首页数据
				// Later pages continue from the count left by earlier pages, so if page 0 ended at
				// floorCount 9 the next reply is labelled "11楼".
				floorCount++;
				String ht = readAsset("html/hf2.html");
				ht = ht.replace("{faceImg}", item.getString("f_avatar"));
				ht = ht.replace("{username}", item.getString("f_uname"));
				ht = ht.replace("{sendTime}",  NetUtil.formatTime(item.getString("timefield")));
				ht = ht.replace("{content}", item.getString("f_content"));
				ht = ht.replace("{lou}", (floorCount + 1) + "楼");
				ht = ht.replace("{yhf}", "i:yhf=" + item.getInt("f_id"));
				// Line breaks are removed so the cell fits in a single-line JavaScript string in
				// the loadUrl call.
				ht = ht.replaceAll("\r", "");
				ht = ht.replaceAll("\n", "");
				appendCell(ht);
			}
		}
		// Only page 0 built a full document; later pages already inserted their cells and must not
		// reload the page.
		if(pageIndex == 0){
			finishHtml();
		}

	}

	/**
	 * 回复新的楼层
	 * @param cellHtml
	 */
	public void appendCell(String cellHtml){
		// quote produces a JavaScript string literal, and % is escaped so the javascript: URL does
		// not read it as a percent escape.
		webView.loadUrl("javascript:insertCell(" + JSONObject.quote(cellHtml).replace("%", "\\u0025") + ")" );
		refreshView.onHeaderRefreshComplete();//头部位置 加载第一页
		refreshView.onFooterRefreshComplete();//底部位置
		waitingLayout.setVisibility(View.GONE);
		// Nudges the scroll a few pixels after insertion.
		webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 5);
	}

	/**
	 * 拼接页面结尾
	 */
	public void finishHtml() {
		// Newlines and carriage returns are stripped after closing the document, matching how the
		// later cells are flattened.
		html+="</body></html>";
		html = html.trim();
		html = html.replaceAll("\n", "");
		html = html.replaceAll("\r", "");
		loadHtml(html);
	}

	/**
	 * 页面渲染
	 * @param html
	 */
	public void loadHtml(String html){
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Scales a 635-pixel-wide page to the screen, e.g. a 1080-pixel screen gives (1080 /
		// 635.0) * 100 = 170 percent.
		int initialScale = (int)((screenWidth / 635.00) * 100);
		webView.setInitialScale(initialScale);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8",null);
		// Returning true below means the WebView never follows a link itself; every tap is routed
		// here.
		webView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//视图 tid
				if(url.length() != url.replace("http://3g.forum.example/bbs/viewthread.php?tid=", "").length()){
					int start = url.indexOf("=");
					int end = url.indexOf("&");
					if(end <= 0){
						end = url.length();
					}
					String aid = url.substring(start + 1, end);
					Intent intent = new Intent();
					intent.putExtra("aid", "" + aid);
					intent.putExtra("state", 0);
					intent.setClass(activity, BBSInfoActivity.class);
					activity.startActivity(intent);
				}else if(url.length() != url.replace("http://3g.forum.example/bbs/showtopic-", "").length()){
					int start = url.indexOf("-");
					int end = url.indexOf(".html");
					String aid = url.substring(start + 1, end);
					Intent intent = new Intent();
					intent.putExtra("aid", "" + aid);
					intent.putExtra("state", 0);
					intent.setClass(activity, BBSInfoActivity.class);
					activity.startActivity(intent);
			}
				else{
					// 页面内链接形如 i:key=value
					int start = url.indexOf("=");
					// Page-internal links look like i:key=value, e.g. i:yhf=45 gives key yhf and
					// value 45; with no "=" the key is empty and the whole URL is opened
					// externally.
					String key = start >= 2 ? url.substring(2, start) : "";
					String val = url.substring(start + 1, url.length());
					if(key.equals("yhf")){
						Intent intent = new Intent();
						intent.putExtra("yId", Integer.parseInt(topicId));
						// The post id from the link becomes pid so the posting screen replies to
						// that floor of topic yId.
						intent.putExtra("pid", Integer.parseInt(val));
						intent.putExtra("f_title", title);
						boolean isLogin = NetUtil.isLogin(activity);
						if(isLogin){
							intent.setClass(activity, BBSPostingActivity.class);
						}else{
							intent.putExtra("activity", "cn.taldabex.activity.bbs.BBSPostingActivity");
							intent.setClass(activity, UserLoginActivity.class);
						}
						activity.startActivity(intent);
					}else{
						// Any other link is handed to whatever app handles it.
						Uri uri = Uri.parse(url); 
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
				return true;
			}
	    });
		// Ends both pull indicators and hides the waiting view once the first page is loaded.
		refreshView.onHeaderRefreshComplete();//头部位置 加载第一页
		refreshView.onFooterRefreshComplete();//底部位置
		waitingLayout.setVisibility(View.GONE);
	}

	/**
	 * Joins the asset's lines with no separators, so templates arrive as one line; returns null
	 * when the asset cannot be read.
	 */
	public String readAsset(String file) {
		String sResult = null;
		try {
			InputStreamReader streamReader = new InputStreamReader(
					getResources().getAssets().open(file));
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			String sReadLine = "";
			sResult = "";
			while ((sReadLine = bufferedReader.readLine()) != null) {
				sResult += sReadLine;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sResult = null;
		}
		return sResult;

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resets the document and blanks the view before reloading page 0; with no network the
		// task is not started and the page stays blank.
		html = null;
		webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",null);
		webView.clearCache(true);
		pageIndex = 0;
		TopicLoadTask task = new TopicLoadTask();
		if(NetUtil.isNetworkAvailable(activity)){
			task.execute(new String[]{""});
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advances first and rolls back when past the end, e.g. with totalPages 3 a request from
		// page 2 gives 3, shows the last-page dialog and returns to 2.
		pageIndex++;
		if(pageIndex >= totalPages){
			new AlertDialog.Builder(activity)   
			.setMessage("已经达到最后一页")   
			.setNegativeButton("确定",   
			new DialogInterface.OnClickListener() {   
				@Override   
				public void onClick(DialogInterface dialog, int which) {   
					dialog.cancel();   
				}   
			}).show();
			pageIndex--;
			refreshView.onFooterRefreshComplete();
		} else {
			TopicLoadTask task = new TopicLoadTask();
			// Without network no task runs and pageIndex keeps its new value.
			if(NetUtil.isNetworkAvailable(activity)){
				task.execute(new String[]{""});
			}
		}
	}
	
	public void registerRefreshReceiver() {
		refreshReceiver = new RefreshReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		// Listens for the app's own broadcast; a "refresh" message reloads from page 0 and shows a
		// reply-success tip.
		myIntentFilter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(activity, refreshReceiver, myIntentFilter);
		
	}
	
	public void unregisterRefreshReceiver() {
		if(refreshReceiver != null){
			activity.unregisterReceiver(refreshReceiver);
		}
	}
	
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Assumes the broadcast carries extras with a msg string; any other msg value is
			// ignored.
			String action = intent.getExtras().getString("msg");
			if(action.equals("refresh")){
				onHeaderRefresh(null);
				NetUtil.showTip(activity, "回复成功");
			}
		}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports screen visits to the statistics service, paired with onPause below.
		StatService.onResume(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration done in onCreate.
		unregisterRefreshReceiver();
	}
}
