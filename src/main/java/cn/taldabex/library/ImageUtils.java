/*
 * Decodes an image file scaled down by a power of two to limit its memory.
 */
package cn.taldabex.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
	private static final int MAX_SIDE = 1280;

	/** 读取图片文件，按 2 的幂缩小到长边不超过约 1280 像素；读不出时为 null */
	public static Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Example: for 4000×3000, 4000/1 and 4000/2 are over 1280 and 4000/4 = 1000 is not, so
		// sampleSize is 4. An unreadable file reports −1 sizes, which leaves sampleSize at 1.
		while (longSide / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
