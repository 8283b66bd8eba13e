/*
 * Wraps the system DownloadManager in static helpers for enqueueing, removing and querying
 * downloads by id. initialize must run first, since every other method uses the stored manager.
 * Each query filters by a single id, reads only the first row, and shares one static column-index
 * cache.
 */
package com.ixlaza.sisyphus_service;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

final class DownloadManagerWrapper {
    private static final String TAG = "DownloadManagerWrapper";
    private static ColumnIndexCache columnIndexCache = new ColumnIndexCache();

    private static DownloadManager downloadManager;

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null!");
        }
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns -1 for a null or empty URL without enqueueing; otherwise returns the id from the
     * system.
     */
    public static long download(String urlString, String filePath, String title, String description) {
        if (urlString == null || urlString.isEmpty()) {
            return -1L;
        }
        // Escape spaces in the URL
        urlString = urlString.replace(" ", "%20");
        // Missing parent directories of the destination are created first so the system can write
        // the file there.
        createDirectoryIfNecessary(filePath);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
        request.setTitle(title)
                .setDescription(description)
                .setDestinationUri(Uri.fromFile(new File(filePath)))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return downloadManager.enqueue(request);
    }

    public static void removeDownload(long downloadId) {
        // An id of -1, as returned by download for an empty URL, is ignored, so callers can pass
        // any id they received.
        if (downloadId == -1L) {
            return;
        }
        downloadManager.remove(downloadId);
    }

    private static int queryColumn(long downloadId, String column) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                // The column index is looked up once per column name and reused for every later
                // cursor.
                return cursor.getInt(columnIndexCache.getColumnIndex(cursor, column));
            } else {
                Log.e(TAG, column + " not found");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When no row matches, ERROR_UNKNOWN is returned for both the status and the reason column.
        return DownloadManager.ERROR_UNKNOWN;
    }

    public static int getDownloadStatus(long downloadId) {
        return queryColumn(downloadId, DownloadManager.COLUMN_STATUS);
    }

    public static int getDownloadError(long downloadId) {
        return queryColumn(downloadId, DownloadManager.COLUMN_REASON);
    }

    public static long getDownloadedBytes(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(columnIndexCache.getColumnIndex(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            } else {
                Log.e(TAG, "No download was found with the given ID.");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no matching row, the downloaded byte count is reported as 0.
        return 0L;
    }

    public static long getTotalBytes(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                long totalBytes = cursor.getLong(columnIndexCache.getColumnIndex(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // An unknown size, given as -1, is reported as 1, so callers see a positive total;
                // for example, a file of unknown size with 500 bytes read reports 500 of 1.
                if (totalBytes == -1L) {
                    totalBytes = 1L;
                }
                return totalBytes;
            } else {
                Log.e(TAG, "No download was found with the given ID.");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no matching row, the total is 0, which differs from the 1 given for an unknown
        // size.
        return 0L;
    }

    private static void createDirectoryIfNecessary(String filePath) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        // A path with no parent directory gets no directory creation.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }
}
