/*
 * Shows one category's entries as a paged pull-to-refresh list, fetched from the GetHbListByCid
 * endpoint using the category id passed in the launching intent's "tid" extra. initViews wires up
 * the list, reads the id and then calls onRefresh, which resets page to 0 and starts a
 * LoadCateTask; onLoadMore moves to the next page while one remains below totalPages. Each
 * finished task replaces items on page 0 or appends to them on later pages, and sets the title bar
 * from the response. CateAdapter draws items, and tapping a row opens HBBookIndex with that
 * entry's f_id.
 */
package cn.taldabex.activity.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class HBCateListActivity extends BasicActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	private CateAdapter adapter;
	/**
	 * Zero-based page index, sent to the server as "p"; 0 means the first page.
	 */
	private int page = 0;
	/**
	 * Starts at 1 so that onLoadMore refuses to go past page 0 before any response arrives; each
	 * successful response overwrites it from "total".
	 */
	private int totalPages = 1;
	/**
	 * Every row loaded so far; CateAdapter reads this field directly, so the list updates by
	 * replacing or extending it and then notifying.
	 */
	private JSONArray items = new JSONArray();
	private int categoryId;
	private String categoryName;

	private TopBar topBar;

	@Override
	public void initViews() {
		// The list must exist before onRefresh, because the offline branch of onRefresh calls
		// listView.stopRefresh.
		initListView();
		readCategoryId();
		onRefresh();
	}

	private void readCategoryId() {
		Intent startIntent = getIntent();
		if (startIntent == null) {
			AppUtils.showToast(activity, "错误的类型");
			activity.finish();
		}
		// A missing extra also yields 0 and gets the same handling as an invalid id.
		categoryId = startIntent.getIntExtra("tid", 0);
		if (categoryId == 0) {
			AppUtils.showToast(activity, "错误的类型");
			activity.finish();
		}
	}

	private void initListView() {
		listView = (XListView) activity.findViewById(R.id.hbcate_xlistview);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_hbcate_line_view;
	}

	@Override
	public TopBar createTitleBar() {
		topBar = new TopBar(activity);
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		if (AppUtils.isNetworkAvailable(activity)) {
			// Resetting to 0 makes onListLoaded replace items instead of appending to them.
			page = 0;

			new LoadCateTask().execute();
		} else {

			AppUtils.showNetworkErrorTip(activity);
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
		// Example: with totalPages 3 and page 1, 2 < 3 so page becomes 2; from page 2 the test 3 <
		// 3 fails and only the last-page toast shows.
		if (page + 1 < totalPages) {
			page += 1;
			new LoadCateTask().execute();
		} else {
			AppUtils.showToast(activity, "已经是最后一页了");
			listView.stopLoadMore();
		}

	}

	@Override
	public boolean needsSession() {

		return false;
	}

	private class LoadCateTask extends AsyncTask<Void, Void, Void> {
		JSONObject result;
		LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.createLoadingDialog(activity);
		}

		/**
		 * Runs off the UI thread through doInBackground; any exception is printed and leaves
		 * result null, which onListLoaded then ignores.
		 */
		protected Void requestList(Void... arg) {
			ApiClient ac = new ApiClient(activity);
			MultipartEntity params = ac.createEntity();
			try {
				params.addPart("p",
						new StringBody("" + page, Charset.forName("UTF-8")));
				params.addPart("tid", new StringBody("" + categoryId, Charset
						.forName("UTF-8")));
				result = ac.requestJson("GetHbListByCid", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread through onPostExecute; both list indicators and the dialog are
		 * cleared whatever the outcome.
		 */
		protected void onListLoaded(Void output) {
			super.onPostExecute(output);

			AppUtils.dismissLoadingDialog(dialog);
			listView.stopRefresh();
			listView.stopLoadMore();

			if (result != null) {
				// A nonzero error shows the server's msg and leaves items and page data unchanged.
				if (result.optInt("error") != 0) {
					AppUtils.showToast(activity, result.optString("msg"));
				} else {
					JSONObject info = result.optJSONObject("info");

					categoryName = info.optString("f_name");
					topBar.setTitle(categoryName);
					totalPages = result.optInt("total");

					if (page == 0) {

						// 获取list数据
						JSONArray listTmp = result.optJSONArray("list");

						if (listTmp == null) {
							AppUtils.showToast(activity, "加载数据出错请重试");
						} else {
							items = listTmp;
							// The first successful load creates the adapter; later refreshes reuse
							// it and only notify.
							if (listView.getAdapter() == null) {

								adapter = new CateAdapter();
								listView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						}
					} else {
						JSONArray itemsTmp = result.optJSONArray("list");
						// Pages after the first are appended to the rows already shown.
						items = AppUtils.appendJsonArray(items, itemsTmp);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestList(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onListLoaded(result);
		}

	}

	private class CateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			// Placeholder values; getView reads rows straight from items by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			CateHolder holder;
			if (convertView == null) {
				holder = new CateHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.bjtj_list_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.img);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);

				convertView.setTag(holder);
			} else {
				holder = (CateHolder) convertView.getTag();
			}

			final JSONObject item = items.optJSONObject(pos);

			holder.title.setText(item.optString("f_name", ""));
			String introStr = item.optString("f_introduction");
			// Text over 38 characters is cut to its first 37 plus "...", so a 50-character intro
			// becomes 40 characters before the suffix is added.
			if (introStr.length() > 38) {
				introStr = introStr.substring(0, 37) + "...";
			}
			introStr = introStr + "[查看详情]";
			setIntroText(holder.content, introStr);
			AppUtils.displayImage(activity, item.optString("f_picurl"),
					holder.image, null, 0);
			// The listener is set again on every bind, so a recycled row opens the entry it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setClass(activity, HBBookIndex.class);
					intent.putExtra("id", item.optInt("f_id"));
					startActivity(intent);

				}
			});
			return convertView;
		}

	}

	private class CateHolder {
		ImageView image;
		TextView title;
		TextView content;
	}

	/**
	 * Indents with four spaces and colors the span from the first "[查看详情]" to the end of the text;
	 * callers always append that suffix, so indexOf finds it.
	 */
	private static void setIntroText(TextView textView, String intro) {

		String text = "    " + intro;

		SpannableStringBuilder style = new SpannableStringBuilder(text);

		style.setSpan(new ForegroundColorSpan(Color.parseColor("#f29b76")),
				text.indexOf("[查看详情]"), text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(style);
	}

}
