/*
 * Base class for paged list screens. initViews gets the list from createListView and loads page 0.
 * onRefresh resets pageIndex to 0, and onLoadMore advances it, each starting a ListLoadTask. That
 * task sends the page number, plus the session parts when needsSession is set, through the
 * subclass's requestData. On success a page-0 response clears dataList before parseData adds the
 * new rows, and DataAdapter always reads the current dataList. On failure pageIndex steps back so
 * the next load-more asks for the same page again.
 */
package cn.taldabex.framework.activity;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象基类, 用于列表页面: 按页请求数据, 由子类解析进 dataList, 再由 createItemView 生成每一行
 */
public abstract class ListActivity extends BasicActivity implements XListView.IXListViewListener {

	/**
	 * 当前的页面索引
	 */
	public int pageIndex = 0;

	/**
	 * 列表数据
	 */
	public JSONArray dataList = new JSONArray();

	/**
	 * Reads dataList at each call rather than holding its own copy, so after dataList is replaced
	 * a notifyDataSetChanged shows the new array.
	 */
	public DataAdapter adapter = new DataAdapter();

	public XListView listView;

	@Override
	public void initViews() {
		listView = createListView();
		onRefresh();
	}

	/**
	 * Used both for the first load and for pull-to-refresh. The old rows stay until a page-0
	 * response succeeds.
	 */
	@Override
	public void onRefresh() {
		pageIndex = 0;
		new ListLoadTask().execute("");
	}

	@Override
	public void onLoadMore() {
		// The page number is raised before the request. For example, at page 1 a failed load makes
		// it 2 and then steps back to 1, so the next call asks for page 2 again.
		pageIndex++;
		new ListLoadTask().execute("");
	}

	/**
	 * 提供页面使用的列表
	 */
	public abstract XListView createListView();

	/**
	 * 执行网络访问
	 */
	public abstract JSONObject requestData(ApiClient client, MultipartEntity formData, UserDataStore userData) throws ClientProtocolException, JSONException, IOException;

	/**
	 * 把响应数据加入 dataList
	 */
	public abstract void parseData(JSONObject responseData);

	/**
	 * 生成一行
	 */
	public abstract View createItemView(int position, ViewGroup parent);

	public class DataAdapter extends BaseAdapter {

		/**
		 * Replaces the shared dataList that every screen method also uses, not a copy private to
		 * the adapter.
		 */
		public void setData(JSONArray data) {
			dataList = data;
		}

		@Override
		public int getCount() {
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			return dataList.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every row is built fresh by the subclass.
			return createItemView(position, parent);
		}
	}

	public class ListLoadTask extends AsyncTask<String, String, String> {
		JSONObject result;
		LoadingDialog progressDialog;

		protected void onPreExecute() {
			progressDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient client = new ApiClient(activity);
			MultipartEntity formData = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore userData = new UserDataStore(activity);
			try {
				if (needsSession) {
					formData.addPart("userid", new StringBody(userData.getString("uid")));
					formData.addPart("sid", new StringBody(userData.getString("sid")));
					formData.addPart("code", new StringBody(userData.getString("code")));
					formData.addPart("btime", new StringBody(userData.getString("btime")));
				}
				// The page number is sent as text. The first page is "0".
				formData.addPart("page", new StringBody(String.valueOf(pageIndex)));
				result = requestData(client, formData, userData);
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException | IOException e) {
				result = null;
			}
			return null;
		}

		protected void onPostExecute(String msg) {
			AppUtils.dismissLoadingDialog(progressDialog);
			// Both indicators are stopped, since either a refresh or a load-more may have started
			// this task.
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(AppUtils.formatFullDate(System.currentTimeMillis()));
			if (result == null) {
				AppUtils.showToast(activity, "获取列表数据错误");
				// The check keeps pageIndex from going below 0 when a refresh fails.
				if (pageIndex > 0) {
					pageIndex--;
				}
			} else if (result.optInt("error") == 0) {
				if (needsSession) {
					UserDataStore userData = new UserDataStore(activity);
					userData.putString(result.optString("sid"), "sid");
					userData.putString(result.optString("uid"), "uid");
					userData.putString(result.optString("code"), "code");
					userData.putString(result.optString("btime"), "btime");
				}
				// dataList is cleared only after a successful page-0 response, so a failed refresh
				// keeps the rows already shown.
				if (pageIndex == 0) {
					dataList = new JSONArray();
				}
				// parseData adds to dataList: into the empty array on page 0, or after the
				// existing rows on later pages.
				parseData(result);
				adapter.notifyDataSetChanged();
			} else {
				// A non-zero "error" is shown in a dialog, and the page number is stepped back
				// just as for a network failure.
				AppUtils.showConfirmDialog(activity, result.optString("msg", "请求服务器错误~"), true);
				if (pageIndex > 0) {
					pageIndex--;
				}
			}
		}
	}
}
