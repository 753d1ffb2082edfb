/*
 * Sends forum API requests and keeps article lists on the device. Each request goes through
 * execute, which appends the action to the api_url string resource, sends a multipart POST when an
 * entity is given and a plain GET otherwise, rejects any status other than 200, and returns the
 * body as UTF-8 text. The public request methods are thin wrappers: they either parse that text
 * into a JSONObject or JSONArray or hand it back raw. requestAction instead stores the text for
 * getResultString. The list methods use Gson to write Article lists into the inherited
 * UserDataStore under fixed keys.
 */
package cn.taldabex.library;

import android.content.Context;

import cn.taldabex.bbsclient.R;
import cn.taldabex.model.Article;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛接口客户端：把动作（可带 &key=value 查询）接在设置 api_url 之后，
 * 表单以 multipart 提交，返回服务器的 JSON。也保存音乐列表等本地数据。
 */
public class ApiClient extends UserDataStore {
	private Context context;
	/**
	 * Holds the response of the latest requestAction call. It is null until the first call and is
	 * replaced by each later one, so read it right after its request.
	 */
	private String resultString;

	public ApiClient(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Each call returns a new, empty entity; fill it with parts and pass it to one request method.
	 */
	public MultipartEntity createEntity() {
		return new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	public MultipartEntity createBaseEntity() {
		return createEntity();
	}

	public MultipartEntity newParams() {
		return createEntity();
	}

	/**
	 * Throws JSONException when the body is not a JSON object, for example when the server returns
	 * an array; use requestMultipartArray for arrays.
	 */
	public JSONObject post(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return new JSONObject(execute(action, entity));
	}

	/**
	 * Every method from here to requestWithEntity passes its arguments to post unchanged. The
	 * one-argument forms pass a null entity, so execute sends a GET with no body.
	 */
	public JSONObject requestJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject requestMusicJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postForJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject request(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postForm(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postAction(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postAction(String action) throws ClientProtocolException, JSONException, IOException {
		return post(action, null);
	}

	public JSONObject postData(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postEntity(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postMultipart(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postQuery(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postRequest(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postUserQuery(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject postContent(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject send(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject submit(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject submitJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject fetchJson(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject fetchJson(String action) throws ClientProtocolException, JSONException, IOException {
		return post(action, null);
	}

	public JSONObject fetchForm(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONObject getJson(String action) throws ClientProtocolException, JSONException, IOException {
		return post(action, null);
	}

	public JSONObject requestJsonObject(String action) throws ClientProtocolException, JSONException, IOException {
		return post(action, null);
	}

	public JSONObject requestWithEntity(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return post(action, entity);
	}

	public JSONArray requestMultipartArray(String action, MultipartEntity entity) throws ClientProtocolException, JSONException, IOException {
		return new JSONArray(execute(action, entity));
	}

	/** 动作后直接接上查询串 query（如 "&jpush=1&type=1..."），返回服务器的原文。 */
	public String getRequest(String action, String query) throws ClientProtocolException, JSONException, IOException {
		// The query is appended verbatim with no URL encoding, so values must already be encoded
		// and the text must start with "&".
		return execute(action + query, null);
	}

	/** 按 id 请求，服务器的原文（如播放地址）留在 getResultString() 里。 */
	public void requestAction(String action, String id) throws ClientProtocolException, JSONException, IOException {
		// The id is also appended without encoding. If execute throws, the assignment does not
		// happen and resultString keeps its previous value.
		resultString = execute(action + "&id=" + id, null);
	}

	public String getResultString() {
		return resultString;
	}

	private String execute(String action, MultipartEntity entity) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_url) + action).openConnection();
		// A 10 s connect timeout and a 30 s read timeout turn a stalled server into an IOException
		// rather than an endless wait.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			// Only a request with a body switches to POST; without one, HttpURLConnection keeps
			// its default GET.
			if (entity != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// The entity's content type carries the multipart boundary, which the server needs
				// to split the parts.
				connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = connection.getOutputStream();
				entity.writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			// Only 200 counts as success. Any other code, including other 2xx codes, throws a
			// ClientProtocolException such as "HTTP 500 " followed by the action.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ClientProtocolException("HTTP " + status + " " + action);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			in.close();
			// The whole body is collected before decoding, so a multi-byte UTF-8 character split
			// across two 4096-byte reads still decodes correctly.
			return body.toString("UTF-8");
		} finally {
			// Runs after success and after any exception, so the connection is released even when
			// the status check throws.
			connection.disconnect();
		}
	}

	public ArrayList<Article> loadOnlineList(Context context) {
		return loadList("onlineList");
	}

	public ArrayList<Article> loadOfflineList(Context context) {
		return loadList("offlineList");
	}

	public void saveCurrentList(ArrayList<Article> list) {
		saveList(list, "currentList");
	}

	public void saveOnlineList(ArrayList<Article> list, Context context) {
		saveList(list, "onlineList");
	}

	public void saveOfflineList(ArrayList<Article> list, Context context) {
		saveList(list, "offlineList");
	}

	private ArrayList<Article> loadList(String key) {
		String json = getString(key);
		// An empty stored string means nothing was saved. Callers then get null rather than an
		// empty list and must check for it.
		if (json.length() == 0) {
			return null;
		}
		// The anonymous TypeToken subclass keeps the ArrayList<Article> type, so Gson builds
		// Article objects instead of generic maps.
		return new Gson().fromJson(json, new TypeToken<ArrayList<Article>>() {
		}.getType());
	}

	private void saveList(ArrayList<Article> list, String key) {
		// Replaces whatever was stored under the key with the whole list as one JSON string.
		putString(new Gson().toJson(list), key);
	}
}
