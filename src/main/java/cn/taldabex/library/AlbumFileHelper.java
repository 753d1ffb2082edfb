/*
 * Thin file helper rooted at the app's private files directory. It creates files, writes them,
 * reads them as bitmaps and deletes them, all by paths relative to that root, except deleteFile,
 * which takes an absolute path.
 */
package cn.taldabex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用数据目录（getFilesDir()）下的文件，路径都相对该目录
 */
public class AlbumFileHelper {
	private File root;

	public AlbumFileHelper(Context context) {
		root = context.getFilesDir();
	}

	public boolean fileExists(String rel) {
		return new File(root, rel).exists();
	}

	public void createFile(String rel) throws IOException {
		File file = new File(root, rel);
		file.getParentFile().mkdirs();
		// Leaves an existing file as it is.
		file.createNewFile();
	}

	/** 把输入流写到 dir/name，写完关闭输入流 */
	public void writeFile(String dir, String name, InputStream in) throws IOException {
		File directory = new File(root, dir);
		directory.mkdirs();
		// Overwrites any existing file; the finally block closes both streams even when a read or
		// write fails.
		FileOutputStream out = new FileOutputStream(new File(directory, name));
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/** 读出已存的图片，没有时为 null */
	public Bitmap loadImage(String rel) {
		File file = new File(root, rel);
		// Also returns null when the file exists but cannot be decoded.
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/** 确保存放 rel 这个文件的目录存在 */
	public void ensureDirectory(String rel) {
		new File(root, rel).getParentFile().mkdirs();
	}

	public static void deleteFile(String absPath) {
		new File(absPath).delete();
	}
}
