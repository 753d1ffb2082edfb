/*
 * Shows a web page in a WebView, titled from the intent extra "title", and loads the extra "url"
 * when one is given. It keeps the running instance in a static field so outside code can report a
 * share result, which is passed to the page as a JavaScript call.
 */
package cn.taldabex.activity.checkgoto;

import android.webkit.WebView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ActivityInitializer;

/**
 * 网页（广告、绘本）界面，打开 extra "url"
 */
public class AdvActivity extends BasicActivity {
	/**
	 * Set in initViews, so it refers to the most recent AdvActivity whose views were built.
	 */
	public static AdvActivity instance;
	private WebView webView;

	@Override
	public int getLayoutId() {
		return R.layout.adv_web;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle(getIntent().getStringExtra("title"));
		return topBar;
	}

	@Override
	public void initViews() {
		instance = this;
		webView = (WebView) findViewById(R.id.adv_webview);
		new ActivityInitializer(activity).initWebView(webView);
		String url = getIntent().getStringExtra("url");
		// With no "url" extra the WebView stays blank and no request is made.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	/** 分享结果告诉网页 */
	public void onShareSuccess() {
		// Runs the page's global onShareSuccess() function through a javascript: URL, so webView
		// must already be set by initViews.
		webView.loadUrl("javascript:onShareSuccess()");
	}

	public void onShareFailed() {
		webView.loadUrl("javascript:onShareFailed()");
	}

	@Override
	public boolean needsSession() {
		return false;
	}
}
