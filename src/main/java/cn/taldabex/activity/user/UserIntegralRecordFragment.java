package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralRecordFragment extends Fragment implements JsonRequestTask.IndexedCallback {
	private Activity activity;

	private XListView listView;
	private LayoutInflater inflater;
	private RecordAdapter adapter;

	private int pageIndex = 0;
	private int totalPages = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		activity = this.getActivity();

		// 绑定layout、布局
		View rootView = inflater.inflate(R.layout.user_fragment_integralrecord, null);

		listView = (XListView) rootView.findViewById(R.id.xlistview);
		adapter = new RecordAdapter();
		listView.setAdapter(adapter);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int _position = position-1;
				try {
					JSONObject item = adapter.getData().getJSONObject(_position);
					String _id = item.optString("f_id");
					String flag = item.optString("f_flag");

					Intent intent = new Intent(activity,UserIntegralExDetailActivity.class);
					intent.putExtra("f_id", _id);
					intent.putExtra("f_flag", flag);
					intent.putExtra("flag_r", item.optString("flag_r"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				pageIndex = 0;
				loadPage(pageIndex, 201);
			}

			@Override
			public void onLoadMore() {
				if (pageIndex + 1 >= totalPages) {
					new AlertDialog.Builder(getActivity())//
							.setMessage("已经达到最后一页")//
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
				    listView.stopLoadMore();
				} else {
					if (AppUtils.isNetworkAvailable(getActivity())) {
						pageIndex += 1;
						loadPage(pageIndex, 202);
					}
				}
			}
		});
		loadPage(0, 200);
		return rootView;
	}

	private void loadPage(int page, int requestCode) {
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore userData = new UserDataStore(getActivity());
		try {
			params.addPart("page", new StringBody(""+page));
			String userID = userData.getString("uid");
			params.addPart("userid", new StringBody(userID));
			String sID = userData.getString("sid");
			params.addPart("sid", new StringBody(sID, Charset.forName("UTF-8")));
			String code = userData.getString("code");
			params.addPart("code", new StringBody(code, Charset.forName("UTF-8")));
			String btime = userData.getString("btime");
			params.addPart("btime", new StringBody(btime, Charset.forName("UTF-8")));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 封装async和params
		JsonRequestTask task = new JsonRequestTask(getActivity(), "GetGiftRecordList", params, requestCode);
		task.withMode(1);
		task.withPageCallback(this); // 回调
		task.execute(); // 执行异步请求 AsyncTask
	}

	/**
	 * 确认收货
	 */
	private void confirmReceipt(String id, int requestCode) {
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore userData = new UserDataStore(getActivity());
		try {
			String userID = userData.getString("uid");
			params.addPart("userid", new StringBody(userID));
			params.addPart("pid", new StringBody(id));

			String sID = userData.getString("sid");
			params.addPart("sid", new StringBody(sID, Charset.forName("UTF-8")));
			String code = userData.getString("code");
			params.addPart("code", new StringBody(code, Charset.forName("UTF-8")));
			String btime = userData.getString("btime");
			params.addPart("btime", new StringBody(btime, Charset.forName("UTF-8")));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 封装async和params
		JsonRequestTask task = new JsonRequestTask(getActivity(), "AffirmReceiptGift", params, requestCode);
		task.withMode(1);
		task.withPageCallback(this); // 回调
		task.execute(); // 执行异步请求 AsyncTask
	}

	@Override
	public void onIndexedResult(JSONObject result, int requestCode) {
		listView.stopLoadMore();
		listView.stopRefresh();
		if (result.optInt("error") != 1) {
			switch (requestCode) {
				case 1:
					AppUtils.showToast(activity, result.optString("msg"));
					loadPage(0, 200);
					break;
				case 201:
				case 200:// 首次加载和下拉刷新
					if (result.optInt("error") == 0) {
						totalPages = result.optInt("total");
						JSONArray list = result.optJSONArray("list");
						adapter.setData(list);
						listView.setAdapter(adapter);
					}
					break;
				case 202:
					JSONArray list = result.optJSONArray("list");
					JSONArray AllList = AppUtils.mergeJsonArrays(adapter.getData(), list);
					adapter.setData(AllList);
					adapter.notifyDataSetChanged(); // 通知数据变化
					break;
			}
		}
	}

	private class RecordAdapter extends BaseAdapter {
		private JSONArray data = new JSONArray();

		public JSONArray getData() {
			return data;
		}

		public void setData(JSONArray data) {
			this.data = new JSONArray();
			this.data = data;
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			return data.length();
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 * @param position Position of the item whose data we want within the adapter's
		 *                 data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * @param position The position of the item within the adapter's data set whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set. You can either
		 * create a View manually or inflate it from an XML layout file. When the View is inflated, the
		 * parent View (GridView, ListView...) will apply layout parameters defined in the layout file
		 * to the top-level View.
		 * @param position    The position of the item within the adapter's data set of the item whose view
		 *                    we want.
		 * @param convertView The old view to reuse, if possible. Note: You should check that this view
		 *                    is non-null and of an appropriate type before using. If it is not possible to convert
		 *                    this view to display the correct data, this method can create a new view.
		 * @param parent      The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_integral_record, null);
				holder.timeField = (TextView) convertView.findViewById(R.id.f_timefield);
				holder.integralCount = (TextView) convertView.findViewById(R.id.integral_count);
				holder.redFlowerCount = (TextView) convertView.findViewById(R.id.redflower_count);
				holder.flagR = (TextView) convertView.findViewById(R.id.flag_r);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.confirmButton = (TextView) convertView.findViewById(R.id.sure_get);
				holder.icon = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				final JSONObject item = data.getJSONObject(position);
				String timefield = item.optString("f_timefield");
				timefield = AppUtils.formatDateTime(timefield);
				holder.timeField.setText(timefield);

				holder.flagR.setText(item.optString("flag_r"));
				holder.integralCount.setText(item.optString("f_fortune")+"分");
				holder.redFlowerCount.setText(item.optString("f_prestige")+"朵");
				holder.name.setText(item.optString("f_name"));

				AppUtils.displayImage(activity, item.optString("f_picurl"), holder.icon, null, 0);

				if (item.optString("f_flag").equals("4")) {
					holder.confirmButton.setVisibility(View.VISIBLE);
					holder.confirmButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {

								}

								@Override
								public void onCancel() {
									confirmReceipt(item.optString("f_id"), 1);
								}
							};
							ConfirmDialog dialog = new ConfirmDialog(activity, "确认收货", item.optString("f_name"), "确认", "取消", true, confirmListener);
							dialog.show();
						}
					});
				} else {
					holder.confirmButton.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			convertView.setTag(holder);
			return convertView;
		}
	}

	class ViewHolder {
		TextView timeField;
		TextView integralCount;
		TextView redFlowerCount;
		TextView flagR;
		TextView name;
		TextView confirmButton;
		ImageView icon;
	}
}
