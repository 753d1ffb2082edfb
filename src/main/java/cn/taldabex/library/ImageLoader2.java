/*
 * Loads images by URL into Drawables through three layers: an in-memory map of soft references, a
 * file in the app's files directory named after the URL, and a network download. load returns a
 * still-live cached Drawable directly. Otherwise it returns null, and a new thread runs
 * fetchDrawable, stores the result in the map and posts it through a Handler, so ImageCallback
 * runs on the thread that called load. The static helpers share a static cacheDir, and several of
 * them reassign it.
 */
package cn.taldabex.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader2 {

	/**
	 * Access is synchronized on the map itself, because download threads write to it while load
	 * reads.
	 */
	private HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	private Activity activity;
	private static String cacheDir;

	public ImageLoader2(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * A null return means the image arrives later through the callback, possibly as null if the
	 * fetch failed. A stored null entry counts as a miss on the next call.
	 */
	@SuppressLint("HandlerLeak")
	public Drawable load(final String url,
						 final ImageCallback callback) {
		SoftReference<Drawable> softReference;
		synchronized (cache) {
			softReference = cache.get(url);
		}
		if (softReference != null) {
			Drawable drawable = softReference.get();
			if (drawable != null)
				return drawable;
		}
		// Created on the calling thread, so that thread needs a Looper, and the messages are
		// handled there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				callback.onImageLoaded((Drawable) message.obj, url);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable =  fetchDrawable(url, activity);
				synchronized (cache) {
					cache.put(url, new SoftReference<Drawable>(drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	/**
	 * 从本地缓存读取图片，没有缓存时下载并把图片文件存储起来
	 * @param url
	 * @param activity
	 * @return
	 */
	public static Drawable fetchDrawable(String url, Activity activity) {
		String filesDir = activity.getFilesDir().toString();
		cacheDir = filesDir;

		Drawable d = null;
		// 获取 url 的名称
		int startIndex = url.lastIndexOf("/");
		// A URL ending in '/' has no name, so null is returned.
		if (startIndex == url.length() - 1)
			return d;
		// Drops the last four characters: ".../photo.jpg" becomes "photo".
		String fileName = url.substring(startIndex + 1, url.length() - 4);
		AlbumFileHelper fileHelper = new AlbumFileHelper(activity);
		String file = "/" + fileName;
		if (fileHelper.fileExists(file)) {
			FileInputStream fis = openCachedFile(fileName, activity);
			d = Drawable.createFromStream(fis, "src");
		} else {
			// A ".temp" file marks a download in progress, so a concurrent request for the same
			// name returns null instead of downloading twice.
			if (fileHelper.fileExists(file + ".temp")) {
				return null;
			}
			try {
				fileHelper = new AlbumFileHelper(activity);
				fileHelper.createFile(file + ".temp");
				InputStream is = (InputStream) new URL(url).getContent();
				// The bytes are buffered once so they can be decoded and written to disk from two
				// fresh streams.
				byte[] mImageByte = readAllBytes(is);
				is = new ByteArrayInputStream(mImageByte);
				d = Drawable.createFromStream(is, "src");
				is = new ByteArrayInputStream(mImageByte);
				fileHelper.writeFile("/", fileName + ".temp", is);
				File tmpFile = new File(filesDir + "/" + fileName + ".temp");
				File newFile = new File(filesDir + "/" + fileName);
				Log.e("SDPATH", filesDir + "/" + fileName + ".temp");
				// The file only gets its final name after it is fully written, so fileExists does
				// not see a partial image.
				tmpFile.renameTo(newFile);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Removes the marker when the rename did not happen, for example after an exception,
			// so later calls can retry.
			new File(filesDir + "/" + fileName + ".temp").delete();
		}
		return d;
	}

	/**
	 * Reads until -1, then closes both the buffer and the input.
	 */
	public static byte[] readAllBytes(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int len;
		byte[] b = new byte[1024];
		while ((len = in.read(b)) != -1) {
			buffer.write(b, 0, len);
		}
		buffer.close();
		in.close();
		return buffer.toByteArray();
	}

	public static FileInputStream openCachedFile(String fileName,
											 Activity activity) {
		// cacheDir is reassigned only when external storage is mounted. Otherwise the last value
		// set elsewhere is used. A missing file yields null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = activity.getFilesDir().toString() + "/";
		}
		File file = new File(cacheDir + "/" + fileName);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 读取 album 目录下已缓存的图片，没有缓存时返回 null
	 * @param url
	 * @param activity
	 * @return
	 */
	public static Drawable loadAlbumDrawable(String url, Activity activity) {
		// When storage is mounted, openCachedFile later resets cacheDir to the files directory
		// before reading.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = Environment.getExternalStorageDirectory() + "/";
		} else {
			cacheDir = activity.getFilesDir().toString() + "/";
		}
		String fileName = "";
		int startIndex = url.lastIndexOf("/");
		// A name shorter than four characters makes substring throw, and fileName then stays
		// empty.
		try {
			// 获取 url 的名称
			fileName = url.substring(startIndex + 1,
					url.length() - 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AlbumFileHelper fileHelper = new AlbumFileHelper(activity);
		if (fileHelper.fileExists("/" + fileName)) {
			FileInputStream fis = openCachedFile(fileName, activity);
			Drawable d = Drawable.createFromStream(fis, "src");
			return d;
		} else {
			return null;
		}
	}

	/**
	 * Receives the Drawable and its URL on the Handler's thread.
	 */
	public interface ImageCallback {
		public void onImageLoaded(Drawable imageDrawable, String imageUrl);
	}

}
