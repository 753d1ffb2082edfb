/*
 * Pager adapter that shows one image per JSON object, loading each object's f_picurl through the
 * shared ImageLoader. In infinite mode, when there is data, it reports Integer.MAX_VALUE pages and
 * maps each page back into the data by modulo.
 */
package cn.taldabex.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轮播图适配器：isInfiniteLoop 时页数无限，位置按数据长度取模
 */
public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private JSONArray items;
	private int size;
	private boolean isInfiniteLoop;

	public ImagePagerAdapter(Context context, boolean isInfiniteLoop, JSONArray items) {
		this.context = context;
		this.isInfiniteLoop = isInfiniteLoop;
		setData(items);
	}

	public void setData(JSONArray items) {
		// null becomes an empty array. This method does not notify the pager, so callers follow it
		// with notifyDataSetChanged.
		this.items = items == null ? new JSONArray() : items;
		this.size = this.items.length();
	}

	@Override
	public int getCount() {
		return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : size;
	}

	@Override
	public int getItemPosition(Object object) {
		// redraw every page after setData
		return POSITION_NONE;
	}

	private int toRealPosition(int position) {
		// With three items, page 7 maps to item 1. With no items the position passes through
		// unchanged, and optJSONObject then returns null.
		return isInfiniteLoop && size > 0 ? position % size : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		JSONObject item = items.optJSONObject(toRealPosition(position));
		String url = item == null ? "" : item.optString("f_picurl");
		if (url.length() > 1) {
			// Initializes the loader here too, in case this adapter is used before the application
			// has set it up.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
			}
			ImageLoader.getInstance().displayImage(url, image);
		} else {
			// Clearing matters for recycled views, which would otherwise keep the previous page's
			// image.
			image.setImageDrawable(null);
		}
		return image;
	}
}
