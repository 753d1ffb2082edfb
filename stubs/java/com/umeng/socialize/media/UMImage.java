/* Stand-in for the Umeng social SDK's UMImage (not served by any registry):
 * a share thumbnail given either as a drawable resource id or as an image URL. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final int resId;
	private final String url;

	public UMImage(Context context, int resId) {
		this.resId = resId;
		this.url = null;
	}

	public UMImage(Context context, String url) {
		this.resId = 0;
		this.url = url;
	}

	/** The drawable resource id, or 0 when the image was given as a URL. */
	public int getResId() {
		return resId;
	}

	/** The image URL, or null when the image was given as a resource id. */
	public String toUrl() {
		return url;
	}
}
