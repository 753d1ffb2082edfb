/*
 * Shows a pull-to-refresh list where each row is one day's entry: a date, a cover image and title
 * from the first element of "daily_title", and a nested list built from "daily_list".
 * DailyLoadTask posts the page number to the server's "GetAppDaily" action and stores the reply in
 * the shared response field. handleResult then puts the reply's "info" object at index 0 for page
 * 0, or appends it for later pages, and refreshes DailyAdapter, which reads dailyList directly.
 * onRefresh resets page and dailyList before loading, and an "adment" object in a reply becomes a
 * clickable list header.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRJCFragment extends Fragment implements XListView.IXListViewListener {
	private DailyAdapter dailyAdapter;
	private XListView listView;
	private JSONObject response;
	
	//if has header in list
	private boolean hasAdHeader = false;
	private int page = 0;
	/**
	 * Starts at 1 and is overwritten by each successful response's "total"; load-more asks for
	 * page + 1 only while it is below this.
	 */
	private int totalPages = 1;
	/**
	 * One JSON object per loaded page, in page order; DailyAdapter shows one row per element.
	 */
	private JSONArray dailyList = new JSONArray();
	/**
	 * Overwritten by getView with the row being bound, so it only holds meaning during that call.
	 */
	private JSONObject currentDaily = new JSONObject();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rec_fragment_mrjc, null);
		listView = (XListView) rootView.findViewById(R.id.MRJC_listview);
		listView.setDividerHeight(0);
		listView.setXListViewListener(this);
		// Both pull gestures are on from the start, and onRefresh loads page 0 as soon as the view
		// is built.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		onRefresh();
		return rootView;
	}
	
	@Override
	public void onRefresh() {
		if (AppUtils.isNetworkAvailable(getActivity())) {
			page = 0;
			// A fresh array is assigned and the adapter notified before the request, so old rows
			// disappear at once.
			dailyList = new JSONArray();
			if (dailyAdapter != null) {
				dailyAdapter.notifyDataSetChanged();
			}
			new DailyLoadTask().execute("");
		} else {
			// Without network no task starts, so the refresh indicator is stopped here instead of
			// in handleResult.
			listView.stopRefresh();
			AppUtils.showNetworkErrorTip(getActivity());
		}
	}
	
	public void showAdHeader(final JSONObject adment) {
		// A header is added only when the list reports exactly one header view, so a later
		// response with an ad does not add a second one.
		if (listView.getHeaderViewsCount() == 1) {
			// 添加广告位头部
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.adment_view, null);
			ImageView imageView = (ImageView) headerView.findViewById(R.id.adImg);
			AppUtils.displayImage(getActivity(), 
									adment.optString("f_picurl"), 
									imageView,
									null, 0);
			// Clicks open the link given by the ad's "f_from" and "f_art_id" values.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.handleLinkClick(getActivity(),
												adment.optString("f_from"),
												adment.optString("f_art_id"));
				}
			});
			listView.addHeaderView(headerView);
			hasAdHeader = true;
		}
	}
	
	@Override
	public void onLoadMore() {
		// With totalPages 3, load-more runs for pages 1 and 2; a further attempt only shows the
		// last-page toast.
		if(page + 1 < totalPages){
			page ++;
			new DailyLoadTask().execute("");
		}else{
			AppUtils.showToast(getActivity(), "已经是最后一页了");
			listView.stopLoadMore();
		}
	}
	
	class DailyHolder{
		TextView dateText;
		TextView titleText;
		ImageView coverImage;
		ListView childList;
	}
	
	class ChildItemHolder{
		TextView contentText;
		ImageView imageView;
	}
	
	private class ChildAdapter extends BaseAdapter{

		private JSONArray items;
		/**
		 * Keeps the day's "daily_list" array as given; getCount reads its length.
		 */
		public ChildAdapter(JSONArray items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.length();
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
			final ChildItemHolder holder;
			// Rows are recycled through ChildItemHolder; the click listener is reset on each bind
			// so it targets the item now shown.
			if(convertView == null){
				holder = new ChildItemHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mrjc_child_listview_item, null);
				holder.contentText = (TextView) convertView.findViewById(R.id.child_content);
				holder.imageView = (ImageView) convertView.findViewById(R.id.child_img);
				convertView.setTag(holder);
			}else{
				holder = (ChildItemHolder) convertView.getTag();
			}
			
			final JSONObject item = items.optJSONObject(position);
			holder.contentText.setText(item.optString("f_title",""));
			AppUtils.displayImage(getActivity(), item.optString("picurl"), holder.imageView,null,0);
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
	
	private class DailyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dailyList.length();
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
			DailyHolder holder;
			if(convertView == null){
				// Inflates against the parent without attaching, so the row keeps layout params
				// suited to the list.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mrjc_xlistview_item, parent, false);
				holder = new DailyHolder();
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img);
				holder.titleText = (TextView) convertView.findViewById(R.id.img_text);
				holder.dateText = (TextView) convertView.findViewById(R.id.time);
				holder.childList = (ListView) convertView.findViewById(R.id.child_listview);
				convertView.setTag(holder);
			}else{
				holder = (DailyHolder) convertView.getTag();
			}
			
			currentDaily = dailyList.optJSONObject(position);
			holder.dateText.setText(currentDaily.optString("date"));
			final JSONArray dailyTitle = currentDaily.optJSONArray("daily_title");
			// Cover image and title are set only when "daily_title" has at least one element.
			if(dailyTitle != null && dailyTitle.length() > 0 ){
				holder.titleText.setText(dailyTitle.optJSONObject(0).optString("f_title",""));
				AppUtils.displayImage(getActivity(), 
										dailyTitle.optJSONObject(0).optString("picurl"), 
										holder.coverImage,null,1);
			}
			
			// A new ChildAdapter is created on every bind, and the nested list is then passed to
			// AppUtils.setListViewHeightBasedOnChildren.
			holder.childList.setAdapter(new ChildAdapter(currentDaily.optJSONArray("daily_list")));
			AppUtils.setListViewHeightBasedOnChildren(holder.childList);
			holder.coverImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The check is repeated at click time because the listener is attached even
					// when the row had no title entry.
					if (dailyTitle != null && dailyTitle.length() > 0 && dailyTitle.optJSONObject(0) != null) {
						AppUtils.handleLinkClick(getActivity(),
								dailyTitle.optJSONObject(0).optString("f_from"),
								dailyTitle.optJSONObject(0).optString("f_art_id"));
					}
				}
			});
			return convertView;
		}
		
	}
	
	private class DailyLoadTask extends AsyncTask<String, Integer, String> {
		LoadingDialog loadingDialog;

		@Override
		protected String doInBackground(String... params) {
			return fetchDaily(params);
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
		
		protected String fetchDaily(String... params) {
			ApiClient apiClient = new ApiClient(getActivity());
			MultipartEntity entity = apiClient.createBaseEntity();
			// Cleared first so a failed request leaves null and handleResult takes its early
			// return.
			response = null;
			try {
				entity.addPart("page", new StringBody(page+"", Charset.forName("UTF-8")));
				// The body starts from createBaseEntity and adds only the page number.
				response = apiClient.post("GetAppDaily", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResult(String data) {
			super.onPostExecute(data);
			// Both indicators are stopped before any early return, so failure and success paths
			// both end them.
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
			
			//没有错误，刷新内容
			totalPages = response.optInt("total");
			if(page == 0){
				try {
					// Page 0 writes the day at index 0 of the array that onRefresh just cleared;
					// the adapter is created on first use and notified afterwards.
					dailyList.put(0, response.optJSONObject("info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (dailyAdapter == null) {
					dailyAdapter = new DailyAdapter();
					listView.setAdapter(dailyAdapter);
				} else {
					dailyAdapter.notifyDataSetChanged();
				}
			}else{
				JSONObject tem = response.optJSONObject("info");
				// Later pages append one object; e.g. after pages 0 and 1 the array has two
				// entries, and page 2 goes to index 2.
				int index = dailyList.length();
				try {
					dailyList.put(index, tem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dailyAdapter.notifyDataSetChanged();
			}
			
			JSONObject adment = response.optJSONObject("adment");
			if (adment != null) {
				showAdHeader(adment);
			} else {
				// Only the flag is cleared here; a header view already added stays in the list.
				hasAdHeader = false;
			}
			
			AppUtils.dismissLoadingDialog(loadingDialog);
		}
	}
}
