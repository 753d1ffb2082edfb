/* Stand-in for the FileDownloader library's BaseDownloadTask (not served by any registry): one
 * download of a URL into a file. start() runs an HttpURLConnection GET on a background thread,
 * writes the body to path + ".temp" and renames it to path when done, and posts the listener's
 * callbacks to the main looper: pending, progress (at most once per setMinIntervalUpdateSpeed ms,
 * and always once at the end), blockComplete, completed; or error (HTTP status >= 400 or any
 * I/O failure); or paused when FileDownloader.pauseAll() stopped it. The id is derived from the
 * URL and path, so the same download keeps its id. */
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * start() hands the work to one daemon thread, which alone writes soFarBytes, totalBytes and
 * status. The listener learns of them only through Runnables posted to the main looper, so a
 * PROGRESS posted before pauseAll is dropped once pauseRequested is set. Unlike FileDownloader,
 * nothing here calls warn, which the library uses for a task whose id is already running.
 */
public class BaseDownloadTask {

	private final FileDownloader downloader;
	private final String url;
	private String path;
	private int minIntervalMs = 10;
	private FileDownloadListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile byte status = FileDownloader.STATUS_INVALID;
	private volatile boolean started;
	private volatile boolean pauseRequested;
	private volatile int soFarBytes;
	private volatile int totalBytes = -1;

	BaseDownloadTask(FileDownloader downloader, String url) {
		this.downloader = downloader;
		this.url = url;
	}

	public BaseDownloadTask setPath(String path) {
		this.path = path;
		return this;
	}

	public BaseDownloadTask setMinIntervalUpdateSpeed(int minIntervalMs) {
		this.minIntervalMs = minIntervalMs;
		return this;
	}

	public BaseDownloadTask setListener(FileDownloadListener listener) {
		this.listener = listener;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		int id = (url + "|" + path).hashCode() & 0x7fffffff;
		return id == 0 ? 1 : id;
	}

	public byte getStatus() {
		return status;
	}

	public int getSmallFileSoFarBytes() {
		return soFarBytes;
	}

	public int getSmallFileTotalBytes() {
		return totalBytes;
	}

	/** Starts the download (once) and returns its id. */
	public synchronized int start() {
		if (!started) {
			started = true;
			status = FileDownloader.STATUS_PROGRESS;
			downloader.register(this);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, "FileDownloader-" + getId());
			thread.setDaemon(true);
			thread.start();
		}
		return getId();
	}

	void pause() {
		if (status == FileDownloader.STATUS_PROGRESS) {
			pauseRequested = true;
		}
	}

	private void download() {
		post(Kind.PENDING, 0, totalBytes, null);
		File target = new File(path);
		File temp = new File(path + ".temp");
		HttpURLConnection conn = null;
		try {
			File dir = target.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create directory " + dir);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			totalBytes = conn.getContentLength();
			long lastProgress = 0;
			InputStream in = conn.getInputStream();
			// A later download to the same path writes the temp file from byte zero, with no Range
			// request. FileDownloader instead resumes from the bytes a paused download kept.
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					if (pauseRequested) {
						break;
					}
					out.write(buf, 0, n);
					soFarBytes += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= minIntervalMs) {
						lastProgress = now;
						post(Kind.PROGRESS, soFarBytes, totalBytes, null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (pauseRequested) {
				status = FileDownloader.STATUS_PAUSED;
				post(Kind.PAUSED, soFarBytes, totalBytes, null);
				return;
			}
			if (totalBytes < 0) {
				totalBytes = soFarBytes;
			}
			if (target.exists() && !target.delete() || !temp.renameTo(target)) {
				throw new IOException("cannot move " + temp + " to " + target);
			}
			post(Kind.PROGRESS, soFarBytes, totalBytes, null);
			post(Kind.BLOCK_COMPLETE, soFarBytes, totalBytes, null);
			status = FileDownloader.STATUS_COMPLETED;
			post(Kind.COMPLETED, soFarBytes, totalBytes, null);
		} catch (Throwable e) {
			temp.delete();
			if (pauseRequested) {
				status = FileDownloader.STATUS_PAUSED;
				post(Kind.PAUSED, soFarBytes, totalBytes, null);
			} else {
				status = FileDownloader.STATUS_ERROR;
				post(Kind.ERROR, soFarBytes, totalBytes, e);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private enum Kind {
		PENDING, PROGRESS, BLOCK_COMPLETE, COMPLETED, PAUSED, ERROR
	}

	private void post(final Kind kind, final int soFar, final int total, final Throwable e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FileDownloadListener l = listener;
				if (l == null || kind == Kind.PROGRESS && pauseRequested) {
					return;
				}
				switch (kind) {
				case PENDING:
					l.pending(BaseDownloadTask.this, soFar, total);
					break;
				case PROGRESS:
					l.progress(BaseDownloadTask.this, soFar, total);
					break;
				case BLOCK_COMPLETE:
					l.blockComplete(BaseDownloadTask.this);
					break;
				case COMPLETED:
					l.completed(BaseDownloadTask.this);
					break;
				case PAUSED:
					l.paused(BaseDownloadTask.this, soFar, total);
					break;
				case ERROR:
					l.error(BaseDownloadTask.this, e);
					break;
				}
			}
		});
	}
}
