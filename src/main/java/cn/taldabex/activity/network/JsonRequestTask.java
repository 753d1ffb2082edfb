/*
 * Runs one request through ApiClient on a background thread and routes the parsed JSON result back
 * on the UI thread. onPreExecute may show a loading dialog, doInBackground calls fetchJson, and
 * onPostExecute calls deliverResult, which closes the dialog and picks a callback. Mode, type,
 * request type and callbacks are read only by these steps, so they must be set before execute.
 */
package cn.taldabex.activity.network;

import android.app.Activity;
import android.os.AsyncTask;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<Void, Object, JSONObject> {
	private ApiClient apiClient;
	private JsonCallback resultCallback;
	private Activity activity;
	private String url;
	private MultipartEntity requestBody;
	/**
	 * 1 creates a loading dialog in onPreExecute; 0 or any other value skips it, while
	 * deliverResult treats every mode alike.
	 */
	private int mode;
	private String type;
	LoadingDialog progressDialog;
	private int requestIndex;
	private IndexedCallback pageCallback;
	/**
	 * 101 sends the result to resultCallback; 100 and every other value, including the default 0,
	 * call pageCallback, which must then be non-null.
	 */
	private int requestType;

	public interface JsonCallback {
		public void onResult(JSONObject jobj);
	}

	public interface IndexedCallback {
		public void onIndexedResult(JSONObject jobj, int requestIndex);
	}

	public JsonRequestTask withType(String type) {
		this.type = type;
		return this;
	}

	public JsonRequestTask(Activity activity, String url,
			MultipartEntity requestBody, int requestIndex) {
		apiClient = new ApiClient(activity);
		this.activity = activity;
		this.url = url;
		this.requestBody = requestBody;
		this.requestIndex = requestIndex;
	}

	public JsonRequestTask withMode(int mode) {
		this.mode = mode;
		return this;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public JsonRequestTask withPageCallback(IndexedCallback callback) {
		this.pageCallback = callback;
		return this;
	}

	public JsonRequestTask withResultCallback(JsonCallback callback) {
		this.resultCallback = callback;
		return this;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return fetchJson(params);
	}

	@Override
	protected void onPostExecute(JSONObject jobj) {
		deliverResult(jobj);
	}

	protected JSONObject fetchJson(Void... params) {
		JSONObject jobj = null;
		try {
			// Simply executes the request and gets the JSONObject
			if(type != null && type.equals("music")) {
				jobj = apiClient.requestMusicJson(url, requestBody);
			} else {
				jobj = apiClient.requestJson(url, requestBody);
			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Stays null when any of the three caught exceptions occurs, which deliverResult reports
		// with a toast.
		return jobj;

	}

	protected void deliverResult(JSONObject jobj) {

		AppUtils.dismissLoadingDialog(progressDialog);

		// Case 1 falls into default, so every mode reaches the same delivery branch.
		switch (mode) {
		case 1:
		default:
			if (jobj == null) {
				// A null result shows the toast and no callback runs.
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			} else {
				switch (requestType) {
				case 100:
					pageCallback.onIndexedResult(jobj, requestIndex);
					break;
				case 101:
					if (resultCallback != null) {
						resultCallback.onResult(jobj);
					}
					break;
				default:
					pageCallback.onIndexedResult(jobj, requestIndex);
					break;
				}
			}
			break;
		}

	}

	@Override
	protected void onPreExecute() {

		switch (mode) {
		case 0:

			break;
		case 1:
			progressDialog = AppUtils.createLoadingDialog(activity);
			break;
		default:
			break;
		}

	}

}
