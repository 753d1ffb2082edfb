/*
 * Deletes a topic or a draft on the server from a background thread and reports the outcome to a
 * listener. onPreExecute shows a loading dialog on the UI thread. doInBackground posts a multipart
 * form built from the stored session values and the topic id, and keeps the parsed reply in a
 * field. handleResult, reached through onPostExecute, closes the dialog and calls onSuccess or
 * onFailure depending on the reply's error code.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.os.AsyncTask;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class DeleteTask extends AsyncTask<Void, Void, Void> {
	private Activity activity;
	private String from;
	private String topicId;
	private JSONObject result;
	private DeleteListener listener;
	private LoadingDialog dialog;
	private boolean draft =false;

	public DeleteTask(Activity activity, String from, String topicId,
			DeleteListener listener) {
		this.activity = activity;
		this.from = from;
		this.topicId = topicId;
		this.listener = listener;
	}
	
	/**
	 * Draft constructor: from stays null, and the draft branch of doInBackground never sends it.
	 */
	public DeleteTask(Activity activity, String topicId,boolean draft,
			DeleteListener listener) {
		this.activity = activity;
		this.topicId = topicId;
		this.listener = listener;
		this.draft=draft;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = AppUtils.createLoadingDialog(activity);

	}

	@Override
	protected Void doInBackground(Void... params) {
		ApiClient client = new ApiClient(activity);
		MultipartEntity form = client.newParams();
		UserDataStore store = new UserDataStore(activity);
		try {
			form.addPart("userid", new StringBody(store.getString("uid")));
			form.addPart("sid", new StringBody(store.getString("sid")));
			form.addPart("code", new StringBody(store.getString("code")));
			form.addPart("btime", new StringBody(store.getString("btime")));
			form.addPart("id", new StringBody(topicId));
			// Only topic deletion sends from and uses the DeleteTopic action; drafts go to
			// DeleteDraft with the same session fields.
			if (!draft) {
				form.addPart("from", new StringBody(from));
				result = client.post("DeleteTopic", form);
			} else {
				result = client.post("DeleteDraft", form);
			}

		} catch (Exception e) {
			// Any failure is only printed, so result stays null and handleResult makes no listener
			// call.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}

	protected void handleResult(Void result) {
		super.onPostExecute(result);
		AppUtils.dismissLoadingDialog(dialog);
		// With no reply the dialog is still dismissed, but neither callback runs.
		if (this.result != null) {
			// A missing error key counts as 1, so only an explicit 0 is success; a missing msg
			// falls back to a fixed text.
			if (this.result.optInt("error",1) == 0) {
				listener.onSuccess(this.result.optString("msg", "删除成功"));
			} else {
				listener.onFailure(this.result.optString("msg", "删除失败请重试~"));
			}
		}
	}

	public interface DeleteListener {
		public void onSuccess(String msg);

		public void onFailure(String msg);
	}

}
