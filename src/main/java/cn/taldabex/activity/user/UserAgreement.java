/*
 * Shows the service terms in a WebView. onCreate sets up the top bar and larger text, then starts
 * a background task only when the network is available; otherwise it shows a message dialog. The
 * task fetches the "terms" JSON through ApiClient into the shared agreementData field, then on the
 * UI thread loads that object's sHTML value into the WebView and closes the loading dialog.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreement extends Activity {
	private WebView webView;
	private WebSettings webSettings;

	/**
	 * Written by fetchAgreement on the background thread and read by showAgreement on the UI
	 * thread. It stays null if the request throws.
	 */
	private JSONObject agreementData;
	private ApiClient apiClient;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		activity = this;
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("星河乐园服务条款");
		topBar.hideEdit();
		apiClient = new ApiClient(activity);
		webView = (WebView) findViewById(R.id.agreement_webView);
		webSettings = webView.getSettings();
		webSettings.setTextSize(WebSettings.TextSize.LARGER);
		if (AppUtils.isNetworkAvailable(activity)) {
			new AgreementLoadTask().execute("");
		} else {
			AppUtils.showMessageDialog(activity, "请先检查您的网络~");
		}
	}

	class AgreementLoadTask extends AsyncTask<String, Void, String> {

		private LoadingDialog loadingDialog;

		@Override
		protected String doInBackground(String... params) {
			return fetchAgreement(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showAgreement(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Opened before the fetch begins, so showAgreement can dismiss it after the result is
			// handled.
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		protected String fetchAgreement(String... params) {
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				agreementData = apiClient.fetchJson("terms", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is carried in agreementData, not in the task's return value.
			return null;
		}

		protected void showAgreement(String result) {
			super.onPostExecute(result);
			// A null or empty response leaves the page blank, but the dialog is still dismissed
			// below.
			if (agreementData != null && agreementData.length() != 0) {
				webView.loadDataWithBaseURL("about:blank",
						agreementData.optString("sHTML"), "text/html", "utf-8",
						null);
			}
			AppUtils.dismissLoadingDialog(loadingDialog);
		}

	}
}
