/*
 * Base class for form screens that either load data or submit fields through FormTask. initViews
 * calls onPost to bind the views first, then starts a load when needLoadData is true. submit stops
 * at the first blank field, otherwise it starts a submit. FormTask adds the stored session parts
 * when needsSession is set, then calls the subclass's loadData or submitData. On success it saves
 * the session values the server returns and passes the parsed result to onDataLoaded or
 * onSubmitted. A null field list is what selects the load path.
 */
package cn.taldabex.framework.activity;

import android.os.AsyncTask;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象基类, 用于表单页面: 检查各项不为空后, 连同登录信息一起提交
 */
public abstract class FormActivity extends BasicActivity {

	/**
	 * 表单的一项: 提交的名字, 填写的值, 为空时的提示
	 */
	public static class FormField {
		/**
		 * Used as the part name in the multipart body.
		 */
		public String name;
		public String value;
		/**
		 * Shown as a toast when value is null or only whitespace.
		 */
		public String emptyMessage;

		public FormField(String name, String value, String emptyMessage) {
			this.name = name;
			this.value = value;
			this.emptyMessage = emptyMessage;
		}
	}

	@Override
	public void initViews() {
		// Views are bound before any load starts, so they exist when onDataLoaded fills them.
		onPost();
		if (needLoadData()) {
			// Null fields tells FormTask to load rather than submit. The "" argument is not read.
			new FormTask(null).execute("");
		}
	}

	/**
	 * 检查并提交表单
	 */
	public void submit(List<FormField> fields) {
		// Checks fields in list order and stops at the first blank one. For example, with title "
		// " and content "x", only the title's emptyMessage is shown and nothing is sent.
		for (FormField field : fields) {
			if (field.value == null || field.value.trim().length() == 0) {
				AppUtils.showToast(activity, field.emptyMessage);
				return;
			}
		}
		new FormTask(fields).execute("");
	}

	/**
	 * 绑定页面的控件
	 */
	public abstract void onPost();

	public abstract JSONObject submitData(ApiClient client, MultipartEntity formData, UserDataStore userData) throws ClientProtocolException, JSONException, IOException;

	public abstract JSONObject loadData(ApiClient client, MultipartEntity formData, UserDataStore userData) throws ClientProtocolException, JSONException, IOException;

	public abstract JSONObject parseSubmitResult(JSONObject responseData);

	public abstract JSONObject parseLoadedData(JSONObject responseData);

	public abstract void onDataLoaded(JSONObject data);

	public abstract void onSubmitted(JSONObject data);

	public abstract boolean needLoadData();

	/**
	 * The result field is written in doInBackground and read in onPostExecute. The String return
	 * value is always null and is not used.
	 */
	public class FormTask extends AsyncTask<String, String, String> {
		List<FormField> fields;
		JSONObject result;
		LoadingDialog progressDialog;

		public FormTask(List<FormField> fields) {
			this.fields = fields;
		}

		protected void onPreExecute() {
			// The loading dialog opens before the background work starts and is dismissed in
			// onPostExecute whatever the outcome.
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient client = new ApiClient(activity);
			MultipartEntity formData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore userData = new UserDataStore(activity);
			// Every text part is encoded as UTF-8, so Chinese input keeps its bytes.
			Charset utf8 = Charset.forName("UTF-8");
			try {
				// needsSession comes from BasicActivity. When it is set, the four stored session
				// values go with every load and submit.
				if (needsSession) {
					formData.addPart("userid", new StringBody(userData.getString("uid"), utf8));
					formData.addPart("sid", new StringBody(userData.getString("sid"), utf8));
					formData.addPart("code", new StringBody(userData.getString("code"), utf8));
					formData.addPart("btime", new StringBody(userData.getString("btime"), utf8));
				}
				if (fields == null) {
					result = loadData(client, formData, userData);
				} else {
					for (FormField field : fields) {
						formData.addPart(field.name, new StringBody(field.value, utf8));
					}
					result = submitData(client, formData, userData);
				}
			} catch (JSONException | IOException e) {
				result = null;
			}
			return null;
		}

		protected void onPostExecute(String msg) {
			AppUtils.dismissLoadingDialog(progressDialog);
			if (result == null) {
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			} else if (result.optInt("error") == 0) {
				// The server returns fresh session values, and they are written back. putString
				// takes the value first and the key second.
				if (needsSession) {
					UserDataStore userData = new UserDataStore(activity);
					userData.putString(result.optString("sid"), "sid");
					userData.putString(result.optString("uid"), "uid");
					userData.putString(result.optString("code"), "code");
					userData.putString(result.optString("btime"), "btime");
				}
				if (fields == null) {
					onDataLoaded(parseLoadedData(result));
				} else {
					onSubmitted(parseSubmitResult(result));
				}
			} else {
				// When the server gives no "msg", the fixed fallback text is shown.
				AppUtils.showMessageDialog(activity, result.optString("msg", "请求服务器错误~"));
			}
		}
	}
}
