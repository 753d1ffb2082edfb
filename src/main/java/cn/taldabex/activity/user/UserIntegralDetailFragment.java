/*
 * Shows a paged list of the user's integral entries, fetched from the "GetMyJifenList" endpoint.
 * onCreateView asks for page 0, and pull-to-refresh and load-more call loadPage with requestCode 0
 * or 1. onIndexedResult reads that code back to decide whether to replace or extend integralList.
 * IntegralAdapter renders the shared JSONArray, and formatDate turns each row's timestamp into a
 * date.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralDetailFragment extends Fragment implements JsonRequestTask.IndexedCallback
{
	private View rootView;
	private Activity activity;
	/**
	 * Holds every row loaded so far; a requestCode 0 response replaces it and a requestCode 1
	 * response appends to it.
	 */
	private JSONArray integralList;
	private IntegralAdapter adapter;
	private XListView listView;
	/**
	 * Zero-based index of the page last requested; totalPages comes from the server's "total"
	 * field.
	 */
	private int pageIndex = 0;
	private int totalPages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = getActivity();
		rootView = inflater.inflate(R.layout.user_integral_detailfragment, null);

		listView = (XListView) rootView.findViewById(R.id.xlistview);
		loadPage(pageIndex, 0);

		integralList = new JSONArray();
		adapter = new IntegralAdapter(integralList);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh()
			{
				// Resets to page 0 and sends requestCode 0, so the response replaces the rows
				// instead of being appended after them.
				pageIndex = 0;
				loadPage(pageIndex, 0);
			}

			@Override
			public void onLoadMore()
			{
				// With total 3 and pageIndex 2, 2 + 1 >= 3, so no request is made; stopLoadMore
				// still has to be called to end the footer's loading state.
				if ((pageIndex + 1) >= totalPages) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).show();

					listView.stopLoadMore();
				} else {
					// The index only advances when a request is actually sent, so a load-more
					// attempt while offline does not skip a page.
					if (AppUtils.isNetworkAvailable(activity)) {
						pageIndex++;
						loadPage(pageIndex, 1);
					}
				}

			}

		});

		return rootView;
	}

	/**
	 * Sends the stored uid, sid, code and btime values with page number "p" as a multipart form;
	 * requestCode is passed to JsonRequestTask so that onIndexedResult can tell a reload from an
	 * append.
	 */
	private void loadPage(int index, int requestCode)
	{
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(getActivity());

		try {
			params.addPart("uid", new StringBody(store.getString("uid"), Charset.forName("UTF-8")));
			params.addPart("sid", new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
			params.addPart("code", new StringBody(store.getString("code"), Charset.forName("UTF-8")));
			params.addPart("btime", new StringBody(store.getString("btime"), Charset.forName("UTF-8")));
			params.addPart("p", new StringBody(index + ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonRequestTask task = new JsonRequestTask(getActivity(), "GetMyJifenList", params, requestCode);
		task.withPageCallback(this);
		task.withType("music");
		task.withMode(1);
		task.execute();
	}

	@Override
	public void onIndexedResult(JSONObject json, int requestCode)
	{
		// The page count and both list spinners are updated before the error check, so they are
		// reset even when the server reports error 1 with a "msg".
		int error = json.optInt("error");
		totalPages = json.optInt("total");
		listView.stopLoadMore();
		listView.stopRefresh();
		if (error == 1) {
			AppUtils.showMessage(getActivity(), json.optString("msg"));
		} else {
			switch (requestCode) {
			case 0:// 首次加载
				integralList = json.optJSONArray("list");
				adapter.setItems(integralList);
				listView.setAdapter(adapter);
				break;
			case 1:// 下一页
				JSONArray tempArray = json.optJSONArray("list");
				// Appends after the existing rows: with 20 rows held and 10 received, the new rows
				// go to indices 20 through 29.
				int start = integralList.length();
				for (int i = 0; i < tempArray.length(); i++) {
					try {
						integralList.put(start + i, tempArray.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter.setItems(integralList);
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}

	/**
	 * Reads rows straight from the JSONArray it is given; setItems only swaps the reference, so
	 * notifyDataSetChanged or setAdapter must follow to redraw.
	 */
	class IntegralAdapter extends BaseAdapter
	{
		private JSONArray items = new JSONArray();

		public IntegralAdapter(JSONArray currentItems)
		{
			items = currentItems;
		}

		public void setItems(JSONArray temporaryItems)
		{
			items = temporaryItems;
		}

		@Override
		public int getCount()
		{
			return items.length();
		}

		@Override
		public Object getItem(int position)
		{
			Object obj = null;
			try {
				obj = items.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call, and convertView is not reused.
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.user_integralfragment_listitem, null);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView num = (TextView) convertView.findViewById(R.id.num);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			View item = convertView.findViewById(R.id.item);

			name.setText(items.optJSONObject(position).optString("f_desc"));
			String integral = items.optJSONObject(position).optString("f_amount");
			num.setText(integral);
			// Negative amounts are drawn in blue; for "-5", parseInt gives -5, so the color
			// changes.
			if (Integer.parseInt(integral) < 0) {
				num.setTextColor(activity.getResources().getColor(R.color.blue));
			}
			String date = items.optJSONObject(position).optString("f_timefield");
			// f_timefield holds seconds since the epoch, which formatDate scales to milliseconds.
			date = formatDate(Long.parseLong(date));
			time.setText(date);

			// Even positions get a white background and odd ones item_bg, giving alternating row
			// shading.
			if (position % 2 == 0) {
				item.setBackgroundResource(R.color.white);
			} else {
				item.setBackgroundColor(activity.getResources().getColor(R.color.item_bg));
			}

			return convertView;
		}
	}

	/**
	 * Converts seconds to yyyy/MM/dd in the device's default time zone; for example, 86400 becomes
	 * 1970/01/02 when that zone is UTC.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatDate(Long time)
	{
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		return format.format(new Date(time * 1000));
	}
}
