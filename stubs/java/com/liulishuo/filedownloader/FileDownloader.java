/* Stand-in for the FileDownloader library's FileDownloader (not served by any registry): a small
 * working replacement. create(url) makes a BaseDownloadTask whose start() really downloads the URL
 * over HTTP on a background thread and calls its listener on the main thread. getStatus(id) tells
 * the state of the last task started with that id: STATUS_PROGRESS (3) while it runs,
 * STATUS_COMPLETED (-3), STATUS_ERROR (-1), STATUS_PAUSED (-2), or STATUS_INVALID (0) if unknown.
 * pauseAll() stops every running task (its listener gets paused). */
package com.liulishuo.filedownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloader {

	public static final byte STATUS_INVALID = 0;
	public static final byte STATUS_PROGRESS = 3;
	public static final byte STATUS_ERROR = -1;
	public static final byte STATUS_PAUSED = -2;
	public static final byte STATUS_COMPLETED = -3;

	private static final FileDownloader INSTANCE = new FileDownloader();

	private final Map<Integer, BaseDownloadTask> tasks = new HashMap<Integer, BaseDownloadTask>();

	private FileDownloader() {
	}

	public static FileDownloader getImpl() {
		return INSTANCE;
	}

	public BaseDownloadTask create(String url) {
		return new BaseDownloadTask(this, url);
	}

	public byte getStatus(int id) {
		BaseDownloadTask task;
		synchronized (tasks) {
			task = tasks.get(id);
		}
		return task == null ? STATUS_INVALID : task.getStatus();
	}

	public void pauseAll() {
		List<BaseDownloadTask> all;
		synchronized (tasks) {
			all = new ArrayList<BaseDownloadTask>(tasks.values());
		}
		for (BaseDownloadTask task : all) {
			task.pause();
		}
	}

	void register(BaseDownloadTask task) {
		synchronized (tasks) {
			tasks.put(task.getId(), task);
		}
	}
}
