/*
 * Builds a home-screen fragment whose XListView has no rows of its own. All of its content sits in
 * one header view that holds an auto-scrolling banner, two nested lists and a grid. onRefresh
 * clears titles and starts a LoadHomeTask that posts to GetHbHome. On success the task fills
 * titles from title1/title2, and also fills newActivities, bookShares and flashData. It then shows
 * or hides the banner, creates the three adapters on the first load or swaps their data and
 * notifies them on later loads, and resizes the nested lists and grid to fit their content.
 * setupBanner builds the banner once, later loads go through updateBanner, and
 * MyOnPageChangeListener maps pager positions to indicator dots.
 */
package cn.taldabex.activity.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.taldabex.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.taldabex.framework.library.widget.autoscrollviewpager.ImagePagerAdapter;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HBTJFragment extends Fragment implements XListView.IXListViewListener {

	private XListView listView;
	private AutoScrollViewPager bannerPager;
	private CirclePage indicator;
	/**
	 * Null until setupBanner runs; updateBanner relies on it having been created.
	 */
	FlashPagerAdapter flashAdapter;
	private JSONArray flashData;

	private BjtjAdapter bjtjAdapter;
	private TryReadAdapter tryReadAdapter;
	private ShareAdapter shareAdapter;
	private ListView bjtjList;
	private ListView tryReadList;
	private GridView shareGrid;
	private View headerView;

	/**
	 * Chooses between setupBanner and updateBanner; setupBanner clears it, so the banner adapter
	 * is built only once.
	 */
	private boolean firstLoad = true;

	/**
	 * onRefresh replaces this array before each load, because onHomeLoaded appends title1 and
	 * title2 to it with put instead of replacing it.
	 */
	private JSONArray titles = new JSONArray();
	private JSONArray newActivities = new JSONArray();
	private JSONArray bookShares = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View fgview = inflater.inflate(R.layout.act_fragment_hbtj_main,
				container, false);
		listView = (XListView) fgview.findViewById(R.id.hbtj_xlistview);

		// Order matters: the header must be inflated before initBanner looks up the pager inside
		// it, and onRefresh comes last because the task it starts uses all of these views.
		initListHeader();
		initBanner();
		onRefresh();

		return fgview;
	}

	private void initListHeader() {
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.act_fragment_hbtj, null, false);
		bjtjList = (ListView) headerView.findViewById(R.id.bjtj_list);
		tryReadList = (ListView) headerView.findViewById(R.id.tryread_list);
		shareGrid = (GridView) headerView.findViewById(R.id.share_list);
		
		
		// Only pull-to-refresh is used; onLoadMore is empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// The header is added before setAdapter, the order ListView requires on older platform
		// versions; the null adapter leaves the header as the only content.
		listView.addHeaderView(headerView);
		listView.setAdapter(null);
	}

	private void initBanner() {
		bannerPager = (AutoScrollViewPager) headerView.findViewById(R.id.index_viewpager);
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		// Banner height is 3/8 of the screen width, for example 405 px on a 1080 px wide screen.
		bannerPager.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 3 / 8));
		indicator = (CirclePage) headerView.findViewById(R.id.indicator);
	}

	private class LoadHomeTask extends AsyncTask<String, Void, String> {
		JSONObject result;
		LoadingDialog dialog;

		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.createLoadingDialog(getActivity());
		}

		protected String requestHome(String... arg) {
			ApiClient ac = new ApiClient(getActivity());
			MultipartEntity params = ac.createEntity();

			try {
				// Any of the three caught exceptions leaves result null, and onHomeLoaded then
				// only stops the refresh and dismisses the dialog.
				result = ac.requestJson("GetHbHome", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onHomeLoaded(String output) {
			super.onPostExecute(output);

			listView.stopRefresh();
			AppUtils.dismissLoadingDialog(dialog);

			if (result != null) {
				if (result.optInt("error") != 0) {
					AppUtils.showToast(getActivity(), result.optString("msg"));
				} else {

					// title1 and title2 are each optional, so titles ends up with zero, one or two
					// entries in that order.
					JSONObject object = result.optJSONObject("title1");
					if (object != null) {
						titles.put(object);
					}
					object = result.optJSONObject("title2");
					if (object != null) {
						titles.put(object);
					}
					// A missing array is replaced with an empty one so the adapters' getCount
					// returns 0 rather than reading null.
					newActivities = result.optJSONArray("new_activity");
					if (newActivities == null) {
						newActivities = new JSONArray();
					}
					bookShares = result.optJSONArray("bookshare");
					if (bookShares == null) {
						bookShares = new JSONArray();
					}
					
					flashData = result.optJSONArray("flash");

					// A missing or empty flash array hides the pager; the indicator is left as it
					// was.
					if (flashData == null || flashData.length() == 0)
						bannerPager.setVisibility(View.GONE);
					else
						bannerPager.setVisibility(View.VISIBLE);

					if (flashData != null && flashData.length() > 0) {
						// Only a non-empty flash array reaches the banner code; the first such
						// load builds the adapter and later loads hand it the new array.
						if (firstLoad) {

							setupBanner();

						} else {
							updateBanner(flashData);
						}
					}
					
					// Only bjtjList is checked, which works because the three adapters are always
					// created and attached together.
					if (bjtjList.getAdapter() == null) {
						bjtjAdapter = new BjtjAdapter(titles);
						tryReadAdapter = new TryReadAdapter(newActivities);
						shareAdapter = new ShareAdapter(bookShares);
						bjtjList.setAdapter(bjtjAdapter);
						tryReadList.setAdapter(tryReadAdapter);
						shareGrid.setAdapter(shareAdapter);
					} else {
						// The adapters hold array references, and the fields now point at new
						// arrays, so the references are swapped before notifying.
						bjtjAdapter.data = titles;
						tryReadAdapter.data = newActivities;
						shareAdapter.data = bookShares;
						bjtjAdapter.notifyDataSetChanged();
						tryReadAdapter.notifyDataSetChanged();
						shareAdapter.notifyDataSetChanged();
					}
					
					// The heights are recomputed after every data change; this must come after the
					// adapters are attached, because setGridHeight reads the grid's adapter.
					AppUtils.fitListHeight(bjtjList);
					AppUtils.fitListHeight(tryReadList);
					setGridHeight(shareGrid);

				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return requestHome(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onHomeLoaded(result);
		}

	}

	private class BjtjAdapter extends BaseAdapter {
		private JSONArray data;

		public BjtjAdapter(JSONArray data) {
			this.data = data;
		}

		@Override
		public int getCount() {

			return data.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, final View convertView,
				ViewGroup parent) {
			BjtjHolder holder;
			View returnView;
			if (convertView == null) {

				holder = new BjtjHolder();

				returnView = LayoutInflater.from(getActivity()).inflate(
						R.layout.bjtj_list_item, null);

				holder.image = (ImageView) returnView.findViewById(R.id.img);
				holder.title = (TextView) returnView.findViewById(R.id.title);
				holder.content = (TextView) returnView
						.findViewById(R.id.content);
				returnView.setTag(holder);

			} else {
				holder = (BjtjHolder) convertView.getTag();
				returnView = convertView;
			}

			final JSONObject item = data.optJSONObject(pos);
			holder.title.setText(item.optString("f_title",""));
			String introStr = item.optString("f_description");
			
			// Same cut as the category list: more than 38 characters keeps the first 37 plus "..."
			// before the colored suffix.
			if (introStr.length() > 38) {
				introStr = introStr.substring(0, 37) + "...";
			}
			introStr = introStr + "[查看详情]";
			setIntroText(holder.content, introStr);
			AppUtils.displayImage(getActivity(), item.optString("f_picurl"),
					holder.image, null, 0);

			returnView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// f_art_id is read as an int and turned into a string, so a missing id is
					// passed as "0".
					AppUtils.handleLinkClick(getActivity(),
							item.optString("f_from"),item.optInt("f_art_id")+"");

				}
			});

			return returnView;
		}

	}

	private class BjtjHolder {
		ImageView image;
		TextView title;
		TextView content;
	}

	private class TryReadAdapter extends BaseAdapter {
		private JSONArray data;

		public TryReadAdapter(JSONArray data) {
			this.data = data;
		}

		@Override
		public int getCount() {

			return data.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, final View convertView,
				ViewGroup parent) {
			TryReadHolder holder;
			View retView;
			if (convertView == null) {

				holder = new TryReadHolder();

				retView = LayoutInflater.from(getActivity()).inflate(
						R.layout.tryread_list_item, null);

				holder.image = (ImageView) retView.findViewById(R.id.img);
				holder.title = (TextView) retView.findViewById(R.id.title);
				holder.content = (TextView) retView.findViewById(R.id.content);
				holder.tryNow = (ImageView) retView.findViewById(R.id.tryNow);
				retView.setTag(holder);
			} else {
				holder = (TryReadHolder) convertView.getTag();
				retView = convertView;
			}

			final JSONObject item = data.optJSONObject(pos);
			holder.title.setText(item.optString("f_title",""));
			
			String introStr = item.optString("f_description");
			// Shorter limit with no suffix: more than 25 characters keeps the first 24 plus "...",
			// set as plain text.
			if (introStr.length() > 25) {
				introStr = introStr.substring(0, 24) + "...";
			}
			holder.content.setText(introStr);

			AppUtils.displayImage(getActivity(), item.optString("f_picurl"),
					holder.image, null, 0);

			retView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppUtils.handleLinkClick(getActivity(),
							item.optString("f_from"),item.optInt("f_art_id")+"");

				}
			});

			return retView;
		}

	}

	private class TryReadHolder {
		ImageView image;
		TextView title;
		TextView content;
		ImageView tryNow;
	}

	private class ShareAdapter extends BaseAdapter {
		private JSONArray data;

		public ShareAdapter(JSONArray data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			// The count follows whatever array onHomeLoaded last assigned to data.
			return data.length();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, final View convertView,
				ViewGroup parent) {
			ShareHolder holder;
			View returnView;
			if (convertView == null) {
				holder = new ShareHolder();
				returnView = LayoutInflater.from(getActivity()).inflate(
						R.layout.mmshare_grid_item, null);
				holder.image = (ImageView) returnView.findViewById(R.id.img);
				holder.title = (TextView) returnView.findViewById(R.id.title);
				returnView.setTag(holder);
			} else {
				holder = (ShareHolder) convertView.getTag();
				returnView = convertView;
			}

			final JSONObject item = data.optJSONObject(pos);
			holder.title.setText(item.optString("f_name", ""));
			AppUtils.displayImage(getActivity(), item.optString("f_picurl"),
					holder.image, null, 0);

			returnView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.putExtra("id", item.optInt("f_id"));
					// Opens the same book screen as the category list, using the entry's f_id.
					intent.setClass(getActivity(), HBBookIndex.class);
					startActivity(intent);

				}
			});

			return returnView;
		}

	}

	private class ShareHolder {
		TextView title;
		ImageView image;
	}

	// Sums the item heights and uses half of it, as the grid shows two columns
	public void setGridHeight(GridView gridView) {
		ListAdapter listAdapter = gridView.getAdapter();
		// Without an adapter the grid's height is left unchanged.
		if (listAdapter != null) {
			int totalHeight = 0;
			int count = listAdapter.getCount();
			for (int i = 0; i < count; i++) {

				// Each item is inflated fresh and measured unconstrained. Example: 6 items of 200
				// px give 1200, so the grid is set to 600 px.
				View listItem = listAdapter.getView(i, null, gridView);
				if (listItem != null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			params.height = totalHeight / 2;
			gridView.setLayoutParams(params);
		}
	}

	private static void setIntroText(TextView textView, String intro) {

		String text = "    " + intro;

		SpannableStringBuilder style = new SpannableStringBuilder(text);

		style.setSpan(new ForegroundColorSpan(Color.parseColor("#f29b76")),
				text.indexOf("[查看详情]"), text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(style);
	}

	/**
	 * Auto-scroll, with a 5000 ms interval, and the indicator start only when there is more than
	 * one slide; with a single slide the pager stays still.
	 */
	public void setupBanner() {
		firstLoad = false;
		flashAdapter = new FlashPagerAdapter(getActivity(), true, flashData);
		bannerPager.setAdapter(flashAdapter);
		indicator.setCount(flashData.length());
		bannerPager.setCycle(true);
		bannerPager.setInterval(5000);
		if (flashData.length() > 1) {
			bannerPager.startAutoScroll();
			indicator.setVisibility(View.VISIBLE);
		}
		bannerPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * The new array goes to ImagePagerAdapter through setData, followed by a notify so the pager
	 * rebinds its pages.
	 */
	private void updateBanner(JSONArray data) {
		flashAdapter.setData(data);
		flashAdapter.notifyDataSetChanged();
	}

	class FlashPagerAdapter extends ImagePagerAdapter {
		private int screenWidth;
		private JSONArray data;
		private Activity activity;
		private boolean loop;
		private int count;

		public FlashPagerAdapter(Activity activity, boolean loop, JSONArray data) {
			super(activity, loop, data);
			screenWidth = activity.getWindowManager().getDefaultDisplay()
					.getWidth();
			this.data = data;
			this.activity = activity;
			this.loop = loop;
			count = data.length();
		}

		/**
		 * With looping on, endless pager positions wrap onto data indexes; with count 3, position
		 * 7 maps to index 1.
		 */
		private int toRealPosition(int position) {
			if (loop)
				return position % count;
			else
				return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup Parent) {
			final FlashHolder holder;
			if (convertView == null) {
				holder = new FlashHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.flash_view_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.adv_image);
				// The image starts at the pager's 3/8-of-width height until the loaded bitmap sets
				// its real height.
				holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (screenWidth
								* 3 / 8)));
				holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.progress = (ProgressBar) convertView
						.findViewById(R.id.waiting_bar);
				convertView.setTag(holder);
			} else {
				holder = (FlashHolder) convertView.getTag();
			}

			// The listener is set again on every bind so a recycled page acts on the slide it now
			// shows.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String f_from = data.optJSONObject(
							toRealPosition(position)).optString("f_from");
					if (f_from.equals("TL")) {
						int f_art_id = data.optJSONObject(
								toRealPosition(position)).optInt("f_art_id");
						
					} else {
						// Slides from any source other than "TL" go through handleLinkClick with
						// their f_from and f_art_id.
						JSONObject curItem = data.optJSONObject(toRealPosition(position));
						AppUtils.handleLinkClick(activity, f_from,curItem.optString("f_art_id")+"");
					}
				}
			});

			// A picture URL longer than one character is loaded through ImageLoader; otherwise the
			// default_long drawable is shown.
			if (data.optJSONObject(toRealPosition(position))
					.optString("f_picurl").length() > 1) {

				ImageLoader.getInstance().displayImage(
						data.optJSONObject(toRealPosition(position)).optString(
								"f_picurl"), holder.image,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String arg0, View arg1) {

							}

							@Override
							public void onLoadingFailed(String arg0,
									View arg1, FailReason arg2) {

							}

							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap arg2) {

								// Scales the image's aspect ratio to the screen width. A 600x225
								// drawable on a 1080 px screen gives 0.375 × 1080 = 405 px. The
								// progress bar is hidden only when the result is nonzero.
								int imgHeight = (int) (((double) holder.image
										.getDrawable().getMinimumHeight() / holder.image
										.getDrawable().getMinimumWidth()) * screenWidth);
								if (imgHeight != 0) {
									holder.image
											.setLayoutParams(new RelativeLayout.LayoutParams(
													RelativeLayout.LayoutParams.MATCH_PARENT,
													imgHeight));
									holder.progress.setVisibility(View.GONE);
								}

							}

							@Override
							public void onLoadingCancelled(String arg0,
									View arg1) {
								// A cancelled load also hides the progress bar, when the layout
								// has one.
								if (holder.progress != null)
									holder.progress.setVisibility(View.GONE);
							}
						});
			} else {
				holder.image.setImageResource(R.drawable.default_long);
			}

			return convertView;
		}

	}

	private class FlashHolder {
		ImageView image;
		ProgressBar progress;
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Pager positions can run past the data, so they are wrapped for the dots; with 4
			// slides, position 9 lights dot 1.
			int realPosition = position % flashData.length();
			indicator.setCurrentPage(realPosition);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public void onRefresh() {
		// Offline, the existing data stays as it is and only the refresh indicator is stopped.
		if (AppUtils.isNetworkAvailable(getActivity())) {
			titles = new JSONArray();
			new LoadHomeTask().execute("");
		} else {
			listView.stopRefresh();
			AppUtils.showNetworkErrorTip(getActivity());
		}

	}

	@Override
	public void onLoadMore() {
	}

}
