/*
 * Fetches a category list from the server's "GetHbCate" call on a background task and shows it in
 * an XListView with three categories per row; tapping a cell opens HBCateListActivity with that
 * category's "f_id" as the "tid" extra. onCreateView finds the list and calls loadCategories,
 * whose CategoryTask fills the shared categories field and only then installs a CateListAdapter.
 * The adapter reads that same array, so it must not be built while categories is null.
 */
package cn.taldabex.activity.act;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HBCateFragment extends Fragment {

	private XListView categoryList;

	/**
	 * Null until CategoryTask's onPostExecute sets it from the "category" key; CateListAdapter's
	 * constructor calls length() on it, so the adapter is only created after a non-null check.
	 */
	private JSONArray categories;

	/**
	 * On a protocol, JSON or I/O failure, the exception is only printed and result stays null, so
	 * onPostExecute just dismisses the dialog and the list gets no adapter.
	 */
	private class CategoryTask extends AsyncTask<Void, Void, Void> {

		LoadingDialog dialog;
		JSONObject result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request and is dismissed in onPostExecute.
			dialog = AppUtils.createLoadingDialog(getActivity());
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient apiClient = new ApiClient(getActivity());
			MultipartEntity mEntity = apiClient.createEntity();

			try {
				result = apiClient.postJson("GetHbCate",
						mEntity);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(dialog);
			// This field is the response JSON, shadowed by the unused Void parameter, hence the
			// explicit this.
			if (this.result != null) {
				categories = this.result.optJSONArray("category");
				if (categories != null) {
					categoryList.setAdapter(new CateListAdapter());
				}
			}
		}

	}


	private void loadCategories() {

		if (AppUtils.isNetworkAvailable(getActivity())) {
			new CategoryTask().execute();
		} else {
			AppUtils.showNetworkErrorTip(getActivity());
		}
	}

	private class CateListAdapter extends BaseAdapter {

		/**
		 * Last valid index into categories, e.g. 7 categories give 6; the row checks in getView
		 * compare against it to hide cells past the end.
		 */
		private int lastIndex = 0;

		public CateListAdapter() {
			lastIndex = categories.length() - 1;
		}

		@Override
		public int getCount() {
			// Rows are the ceiling of count / 3: 7 categories give 7 / 3 + 1 = 3 rows, 6 give 2,
			// an empty array gives 0.
			return categories.length() % 3 == 0 ? categories.length() / 3
					: categories.length() / 3 + 1;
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
			final CateItemHolder holder;
			if (convertView == null) {
				holder = new CateItemHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.hbcate_list_item, parent, false);

				holder.leftLayout = (RelativeLayout) convertView
						.findViewById(R.id.left);
				holder.midLayout = (RelativeLayout) convertView
						.findViewById(R.id.mid);
				holder.rightLayout = (RelativeLayout) convertView
						.findViewById(R.id.right);

				holder.leftImg = (ImageView) convertView
						.findViewById(R.id.left_img);
				holder.midImg = (ImageView) convertView
						.findViewById(R.id.mid_img);
				holder.rightImg = (ImageView) convertView
						.findViewById(R.id.right_img);

				holder.leftName = (TextView) convertView
						.findViewById(R.id.left_name);
				holder.midName = (TextView) convertView
						.findViewById(R.id.mid_name);
				holder.rightName = (TextView) convertView
						.findViewById(R.id.right_name);
				convertView.setTag(holder);
			} else {
				holder = (CateItemHolder) convertView.getTag();
			}

			// Row position starts at index position * 3, which getCount's ceiling keeps in range,
			// so the left cell always has an item.
			final JSONObject item = categories.optJSONObject(position * 3);
			// Listeners are reassigned on every bind because recycled row views would otherwise
			// open the category of an earlier row.
			holder.leftLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("tid", item.optInt("f_id", 0));
					intent.setClass(getActivity(), HBCateListActivity.class);
					startActivity(intent);
				}

			});
			String left_name = item.optString("f_code");
			// The drawable is looked up by name "img_" plus f_code; getIdentifier returns 0 when
			// none exists, and then setImageResource is skipped.
			int left_resourceId = getActivity().getResources().getIdentifier("img_"+left_name,
					"drawable", getActivity().getPackageName());
			if(left_resourceId!=0){
				holder.leftImg.setImageResource(left_resourceId);
			}
			holder.leftName.setText(item.optString("f_name", ""));

			// 超出左界限
			if (position * 3 + 1 > lastIndex) {
				// INVISIBLE keeps the hidden cells' space, so the left cell keeps its width; with
				// 7 categories, row 2 gives 2 * 3 + 1 = 7 > 6 and hides both.
				holder.midLayout.setVisibility(View.INVISIBLE);
				holder.rightLayout.setVisibility(View.INVISIBLE);
			} else {
				// Reset to VISIBLE because a recycled view may come from a short last row that hid
				// it.
				holder.midLayout.setVisibility(View.VISIBLE);
				final JSONObject midItem = categories
						.optJSONObject(position * 3 + 1);
				holder.midLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("tid", midItem.optInt("f_id", 0));
						intent.setClass(getActivity(), HBCateListActivity.class);
						startActivity(intent);

					}
				});
				String mid_name = midItem.optString("f_code");
				int mid_resourceId = getActivity().getResources().getIdentifier("img_"+mid_name,
						"drawable", getActivity().getPackageName());
				if(mid_resourceId!=0){
					holder.midImg.setImageResource(mid_resourceId);
				}

				holder.midName.setText(midItem.optString("f_name", ""));

				// 超出右面界限
				if (position * 3 + 2 > lastIndex) {
					// With 8 categories (lastIndex 7), row 2 gives 2 * 3 + 2 = 8 > 7, so only the
					// right cell is hidden.
					holder.rightLayout.setVisibility(View.INVISIBLE);
				} else {
					holder.rightLayout.setVisibility(View.VISIBLE);
					final JSONObject rightItem = categories
							.optJSONObject(position * 3 + 2);
					holder.rightLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("tid", rightItem.optInt("f_id", 0));
							intent.setClass(getActivity(),
									HBCateListActivity.class);
							startActivity(intent);

						}
					});
					String right_name = rightItem.optString("f_code");
					int right_resourceId = getActivity().getResources().getIdentifier("img_"+right_name,
							"drawable", getActivity().getPackageName());
					if(right_resourceId!=0){
						holder.rightImg.setImageResource(right_resourceId);
					}
					holder.rightName.setText(rightItem.optString("f_name", ""));
				}
			}
			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hbcate_fragment_view, container,
				false);
		categoryList = (XListView) view.findViewById(R.id.hbcate_xlistview);
		// Both pull gestures are off because the whole list comes from one request and is not
		// paged or refreshed.
		categoryList.setPullRefreshEnable(false);
		categoryList.setPullLoadEnable(false);
		loadCategories();
		return view;
	}

	/**
	 * Caches a row's three cells so getView looks up the views only once per inflated row, via the
	 * view's tag.
	 */
	class CateItemHolder {
		RelativeLayout leftLayout;
		RelativeLayout midLayout;
		RelativeLayout rightLayout;

		ImageView leftImg;
		ImageView midImg;
		ImageView rightImg;

		TextView leftName;
		TextView midName;
		TextView rightName;
	}

}
