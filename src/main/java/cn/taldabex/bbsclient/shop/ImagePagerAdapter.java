/*
 * Supplies the pages of an auto-scrolling banner from a JSONArray of entries. Each page shows an
 * image loaded by URL and, when tapped, opens a trade item or shop page. In infinite-loop mode
 * getCount reports Integer.MAX_VALUE so the pager can keep moving forward, and toRealPosition
 * folds each pager position back onto an array index. getView reuses recycled views through a
 * ViewHolder kept in the view tag, and sizes the banner from the screen width read once at
 * construction.
 */
package cn.taldabex.bbsclient.shop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.autoscrollviewpager.RecyclingPagerAdapter;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcShopPage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private JSONArray items;
	private int size;
	/**
	 * When true and the array has entries, the pager sees Integer.MAX_VALUE pages and positions
	 * wrap around the array.
	 */
	private boolean isInfiniteLoop;
	/**
	 * Screen width in pixels, read once in the constructor; the context must be an Activity
	 * because of the cast.
	 */
	private int itemWidth;

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	
	public ImagePagerAdapter(Context context, boolean isInfiniteLoop, JSONArray dataListStrings) {
		this.context = context;
		// Captured once as an int, so entries added to the array later do not change getCount.
		this.size = dataListStrings.length();
		this.isInfiniteLoop = isInfiniteLoop;
		this.items = dataListStrings;
		itemWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : size;
	}
	
	/**
	 * get real position
	 * 
	 * @param position
	 */
	private int toRealPosition(int position) {
		// For example, with 4 entries pager position 10 maps to 10 % 4 = 2.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.flash_view_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.adv_image);
			// The height is two fifths of the screen width, so a 1080 px screen gives a 432 px
			// banner.
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (itemWidth * 2 / 5)));
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.waiting_bar);
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is set on every bind, so a recycled view cannot keep the click target of
		// its previous position.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// "is_from" chooses the target: "0" opens an item detail page and "1" opens a shop
				// page, both keyed by "visit_id". An empty or any other value does nothing on tap.
				String file_type = items.optJSONObject(toRealPosition(position)).optString("is_from");
				String file_link = items.optJSONObject(toRealPosition(position)).optString("visit_id");
				if(!TextUtils.isEmpty(file_type)){
					if(file_type.equals("0")){
						AlibcDetailPage detailPage = null;
						if(!TextUtils.isEmpty(file_link)){
							detailPage = new AlibcDetailPage(file_link);
						}else{
							detailPage = new AlibcDetailPage(file_link);
						}
						AlibcTrade.show((Activity)context, detailPage, new AlibcShowParams(OpenType.Auto, false), null, null, new TradeCallback());
					}else if(file_type.equals("1")){
						AlibcShopPage shopPage = null;
						if(!TextUtils.isEmpty(file_link)){
							shopPage = new AlibcShopPage(file_link);
						}else{
							shopPage = new AlibcShopPage(file_link.trim());
						}
						AlibcTrade.show((Activity)context, shopPage, new AlibcShowParams(OpenType.Auto, false), null, null, new TradeCallback());
					}
				}
			}
		});
		// Only "img" values longer than one character are loaded; shorter ones show the default
		// drawable.
		if(items.optJSONObject(toRealPosition(position)).optString("img").length() > 1){
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
			ImageLoader.getInstance().displayImage(items.optJSONObject(toRealPosition(position)).optString("img"), holder.image, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					// The null check covers a layout without a waiting_bar view, since
					// findViewById then returns null.
					if(holder.progressBar != null)
						holder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					// Once the bitmap arrives, the image fills its parent instead of keeping the
					// two-fifths height set at inflation.
					holder.image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					if(holder.progressBar != null)
						holder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}
			});
		}else{
			holder.image.setImageResource(R.drawable.bbs_default);
		}
		return convertView;
	}

	/**
	 * Cached in the view's tag so that recycled views skip the findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView image;
		ProgressBar progressBar;
	}
}
