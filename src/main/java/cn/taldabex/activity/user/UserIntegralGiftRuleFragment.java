/*
 * Fetches gift-rule HTML from the server's "GetGiftRules" request and shows it in a WebView with
 * JavaScript and DOM storage turned on. onCreateView builds the view and requests page 0 under
 * request code 200. onIndexedResult receives the JSON reply: it shows the "msg" toast when "error"
 * is 1, and otherwise stores "sHTML" in html and loads it. The refresh handler blanks the WebView,
 * then reloads from the stored html when it is non-empty, or requests the page again when the
 * network is available.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.PullToRefreshView;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralGiftRuleFragment extends Fragment implements JsonRequestTask.IndexedCallback, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private View rootView;
    public WebView webView;
    public LoadingDialog loadingDialog;
    private Activity activity;

    public String url;
    public String html;
    public int pageIndex = 0;
    public int totalPages = 0;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        rootView = inflater.inflate(R.layout.frag_userintegralgiftrule , null);
        webView = (WebView) rootView.findViewById(R.id.webView_info);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Code 200 is the only request code onIndexedResult acts on, so any other code here would
        // have its reply dropped.
        loadPage(0, 200);
        return rootView;
    }

    private void loadPage(int page, int requestCode) {
        MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // The page number is sent as a decimal string, e.g. 0 becomes "0"; if encoding fails,
            // the request still goes out without a page part.
            params.addPart("page", new StringBody("" + page));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 封装async和params
        JsonRequestTask task = new JsonRequestTask(getActivity(), "GetGiftRules", params, requestCode);
        task.withMode(1);
        task.withPageCallback(this); // 回调
        task.execute(); // 执行异步请求 AsyncTask
    }

    // 请求结果回调
    @Override
    public void onIndexedResult(JSONObject result, int requestCode) {
        // optInt yields 0 when "error" is absent, so only an explicit 1 counts as failure.
        if (result.optInt("error") == 1) {
            AppUtils.showToast(activity, result.optString("msg"));
        }else {
            switch (requestCode) {
                case 200://下载页面
                    html = result.optString("sHTML");
                    webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
                    break;
            }
        }

    }

    @Override
    public void onRefresh(PullToRefreshView view) {
        loadingDialog = AppUtils.createLoadingDialog(activity);

        url = null;
        // Loading an empty document first clears the old page before the cache is wiped and
        // content is reloaded.
        webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        webView.clearCache(true);
        pageIndex = 0;
        // Reusing the stored html avoids a network round trip, so the loading dialog can be closed
        // at once.
        if (html != null && html.length() != 0) {
            webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
            AppUtils.dismissLoadingDialog(loadingDialog);
        } else {
            if (AppUtils.isNetworkAvailable(activity)) {
                loadPage(0, 200);
            } else {
                AppUtils.dismissLoadingDialog(loadingDialog);
            }
        }
    }

    @Override
    public void onLoadMore(PullToRefreshView view) {
    }
}
