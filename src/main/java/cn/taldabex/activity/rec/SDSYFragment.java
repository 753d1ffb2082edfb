/*
 * Shows a single pull-to-refresh list of items fetched in one request to the server's "GetTryList"
 * action, with no paging. LoadTask posts a base entity and keeps the reply in the shared response
 * field. On success it replaces list with the reply's "list" array and creates or notifies
 * ItemAdapter, which reads list directly. Each row shows a title, a picture and the "f_enddate"
 * number, and opens a link built from the item's "f_from" and "f_art_id" values when tapped. An
 * "adment" object in the reply is added once as a clickable header.
 */
package cn.taldabex.activity.rec;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDSYFragment extends Fragment implements XListView.IXListViewListener {
	private XListView listView;
	private JSONObject response;
	private ItemAdapter adapter;
	
	//if has header in list
	boolean hasAdHeader = false;
	
	private JSONArray list = new JSONArray();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rec_fragment_mrjc, null);
		listView = (XListView) rootView.findViewById(R.id.MRJC_listview);
		listView.setDividerHeight(0);
		listView.setXListViewListener(this);
		// Load-more stays disabled and onLoadMore is empty, so only refresh triggers requests.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		onRefresh();
		return rootView;
	}
	
	@Override
	public void onRefresh() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			// The current rows stay visible until a new list arrives, since nothing is cleared
			// before the request.
			new LoadTask().execute("");
		} else {
			listView.stopRefresh();
			AppUtils.showNetworkErrorTip(getActivity());
		}
	}
	
	@Override
	public void onLoadMore() {
	}
	
	class ItemHolder{
		ImageView imageView;
		ImageView buttonImage;
		TextView titleText;
		TextView daysText;
	}
	
	private class ItemAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// Rows are recycled through ItemHolder; the click listener is replaced on every bind
			// so it targets the item shown.
			if(convertView == null){
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.sdsy_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img);
				holder.buttonImage = (ImageView) convertView.findViewById(R.id.imgbtn);
				holder.titleText = (TextView) convertView.findViewById(R.id.title);
				holder.daysText = (TextView) convertView.findViewById(R.id.days);
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
			}
			
			final JSONObject item = list.optJSONObject(position);
			holder.titleText.setText(item.optString("f_title",""));
			AppUtils.displayImage(getActivity(), 
									item.optString("f_picurl"), 
									holder.imageView,
									null, 1);
			// The int is joined to an empty string so setText receives text rather than a resource
			// id.
			holder.daysText.setText(""+item.optInt("f_enddate"));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.handleLinkClick(getActivity(),
												item.optString("f_from"),
												item.optString("f_art_id"));
				}
			});
			return convertView;
		}
		
	}
	
	private class LoadTask extends AsyncTask<String, Integer, String> {
		LoadingDialog loadingDialog;

		@Override
		protected String doInBackground(String... params) {
			return fetchList(params);
		}

		@Override
		protected void onPostExecute(String data) {
			handleResult(data);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = AppUtils.createLoadingDialog(getActivity());
		}
		
		protected String fetchList(String... params) {
			ApiClient apiClient = new ApiClient(getActivity());
			MultipartEntity entity = apiClient.createBaseEntity();
			try {
				// Only the base entity is sent; no page or filter part is added.
				response = apiClient.post("GetTryList", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResult(String data) {
			super.onPostExecute(data);
			// Both indicators are stopped before any early return.
			listView.stopRefresh();
			listView.stopLoadMore();
			if (response == null) {
				AppUtils.dismissLoadingDialog(loadingDialog);
				return;
			}
			
			if (response.optInt("error") != 0) {
				AppUtils.dismissLoadingDialog(loadingDialog);
				AppUtils.showToast(getActivity(), response.optString("msg"));
				return;
			}
			
			JSONArray newList = response.optJSONArray("list");
			// A reply without a "list" array keeps the current rows and only dismisses the dialog.
			if (newList == null) {
				AppUtils.dismissLoadingDialog(loadingDialog);
				return;
			}
			// The array is swapped whole, so rows change only once the adapter below is created or
			// notified.
			list = newList;
			
			if (adapter == null) {
				adapter = new ItemAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			
			JSONObject adment = response.optJSONObject("adment");
			if (adment != null) {
				showAdHeader(adment);
			} else {
				hasAdHeader = false;
			}
			
			AppUtils.dismissLoadingDialog(loadingDialog);
		}
	}
	
	
	public void showAdHeader(final JSONObject adment) {
		// The exactly-one-header check means this header is added at most once per list.
		if (listView.getHeaderViewsCount() == 1) {
			// 添加广告位头部
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.adment_view, null);
			ImageView imageView = (ImageView) headerView.findViewById(R.id.adImg);
			AppUtils.displayImage(getActivity(), 
									adment.optString("f_picurl"), 
									imageView, 
									null, 0);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.handleLinkClick(getActivity(),
												adment.optString("f_from"),
												adment.optString("f_art_id"));
				}
			});
			listView.addHeaderView(headerView);
		}
	}
}
