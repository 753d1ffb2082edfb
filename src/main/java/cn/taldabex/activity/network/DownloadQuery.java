/*
 * Looks up one download in the Android DownloadManager by its id and reads an integer column from
 * its first row, closing the query cursor in a finally block.
 */
package cn.taldabex.activity.network;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Method;

public class DownloadQuery {

	public final static Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

	private static boolean reflectionReady = false;
	private static boolean reflectionChecked = false;

	private static Method queryMethod = null;
	private static Method removeMethod = null;

	private DownloadManager downloadManager;

	public DownloadQuery(DownloadManager dmgr) {
		downloadManager = dmgr;


	}

	/**
	 * Returns one of the DownloadManager STATUS_ codes, or -1 when no row matches the id.
	 */
	public int getStatus(long downloadId) {
		return queryColumn(downloadId, DownloadManager.COLUMN_STATUS);
	}


	private int queryColumn(long downloadId, String column) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			// The cursor is empty when the id is unknown or the download was removed.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex(column));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Reached only when the query gave no cursor or no row.
		return -1;
	}
}
