/*
 * Shows one parenting article, chosen by the intent extra "aid", without needing a login.
 * initViews starts ArticleTask, which posts the id to the "GetArticleById" API off the main
 * thread. When the result returns, the task shows a network error, the server's message, or the
 * article's title and HTML content, depending on what came back.
 */
package cn.taldabex.activity.checkgoto;

import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * 育儿知识文章（extra aid），来自搜索结果和推送
 */
public class KnowledgeActivityInfo extends BasicActivity {

	@Override
	public int getLayoutId() {
		return R.layout.knowledge_info;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.hideEdit();
		topBar.setTitle("育儿知识");
		return topBar;
	}

	@Override
	public void initViews() {
		new ArticleTask().execute(getIntent().getStringExtra("aid"));
	}

	@Override
	public boolean needsSession() {
		return false;
	}

	/**
	 * Posts the article id and returns the parsed JSON response, or null if any exception occurs
	 * during the request.
	 */
	private class ArticleTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... ids) {
			ApiClient client = new ApiClient(activity);
			try {
				MultipartEntity entity = client.createEntity();
				// ids[0] is the "aid" extra passed by initViews and is sent as the form part "id".
				entity.addPart("id", new StringBody(ids[0]));
				return client.post("GetArticleById", entity);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result means the request threw an exception. Any non-zero "error" value is
			// treated as a server refusal and its "msg" is shown in a dialog.
			if (result == null) {
				AppUtils.showNetworkError(activity);
			} else if (result.optInt("error") != 0) {
				AppUtils.showConfirmDialog(activity, result.optString("msg"), true);
			} else {
				// On success the article fields are read from the "info" object: "f_title" goes in
				// the title view and "f_content" in the content view.
				JSONObject info = result.optJSONObject("info");
				((TextView) findViewById(R.id.knowledge_title)).setText(info.optString("f_title"));
				((TextView) findViewById(R.id.knowledge_content)).setText(Html.fromHtml(info.optString("f_content")));
			}
		}
	}
}
