/*
 * Reads the state of one DownloadManager download whose id is kept in default shared preferences
 * under "KEY_DOWNLOAD". Each check queries that id, reads the first row and closes the cursor. An
 * id of -1 counts as no download.
 */
package com.cylevel.youchat.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class DownloadUtils {

	/**
	 * The second argument is the value returned when no id has been saved yet.
	 */
	public static long getSavedDownloadId(Context context, Long temp) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong("KEY_DOWNLOAD", temp);
	}

	public static Cursor queryDownload(Context context, long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.query(query);
	}

	public static int getDownloadProgress(Context context, long downloadId) {
		Cursor cursor = queryDownload(context, downloadId);
		// No row for the id gives -1, telling "unknown download" apart from 0 percent.
		if (cursor.moveToFirst()) {
			long bytesDownloadedSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			cursor.close();
			if (totalBytes <= 0) {
				return 0;
			}
			// The percentage is truncated: 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99.
			return (int) ((bytesDownloadedSoFar * 1f / totalBytes) * 100);
		}
		cursor.close();
		return -1;
	}

	public static boolean isDownloadActive(Context context, long downloadId) {
		// Starting from FAILED means a missing row reads as inactive.
		int status = DownloadManager.STATUS_FAILED;
		Cursor cursor = queryDownload(context, downloadId);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
			cursor.close();
		}
		// Active means any status other than failed or successful, such as pending, running or
		// paused.
		return (downloadId != -1 && status != DownloadManager.STATUS_FAILED
				&& status != DownloadManager.STATUS_SUCCESSFUL);
	}

	public static boolean isDownloadStale(Context context, long downloadId) {
		if (downloadId == -1) {
			return false;
		}
		Cursor c = queryDownload(context, downloadId);
		int status = DownloadManager.STATUS_FAILED;
		if (c.moveToFirst()) {
			status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		}

		// Returns true only for a successful download last modified less than one hour ago; one
		// finished 20 minutes ago gives true, one finished two hours ago gives false.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			long lastModifiedTimeStamp = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
			Date lastDownloadTime = new Date(lastModifiedTimeStamp);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR, -1);
			c.close();
			return cal.getTime().before(lastDownloadTime);
		}
		c.close();
		return false;
	}

}
