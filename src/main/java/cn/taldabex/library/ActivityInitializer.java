/*
 * Wires up common activity setup: a back button that finishes the activity, and WebView settings.
 */
package cn.taldabex.library;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.taldabex.bbsclient.R;

public class ActivityInitializer {
	private Activity activity;

	public ActivityInitializer(Activity activity) {
		this.activity = activity;
	}

	/** 标题栏的返回按钮（button_back，布局中有时）关闭当前界面 */
	public void init() {
		View backButton = activity.findViewById(R.id.button_back);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}

	public void initialize() {
		init();
	}

	public void initTitleBar() {
		init();
	}

	public void initButtons() {
		init();
	}

	public void initWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		// A plain WebViewClient makes links open inside this WebView instead of in another app.
		webView.setWebViewClient(new WebViewClient());
	}
}
