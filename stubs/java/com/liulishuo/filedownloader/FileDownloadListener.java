/* Stand-in for FileDownloader's FileDownloadListener (not served by any registry): the callbacks
 * of a BaseDownloadTask, all called on the main thread: pending, then progress (one or more),
 * blockComplete, completed -- or error on failure, or paused after FileDownloader.pauseAll. */
package com.liulishuo.filedownloader;

public abstract class FileDownloadListener {

	protected abstract void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

	protected abstract void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

	protected abstract void blockComplete(BaseDownloadTask task);

	protected abstract void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes);

	protected abstract void completed(BaseDownloadTask task);

	protected abstract void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

	protected abstract void error(BaseDownloadTask task, Throwable e);

	protected abstract void warn(BaseDownloadTask task);
}
