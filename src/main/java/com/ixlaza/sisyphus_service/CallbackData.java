/*
 * Holds the progress state for one URL and reports it to the shared progress callback. Callers
 * update status, error and downloaded bytes through the setters, then call onDownloaded or
 * onDownloadFinished, which pass the current values on.
 */
package com.ixlaza.sisyphus_service;

import android.app.DownloadManager;
import android.util.Log;

final class CallbackData {
    private static final String TAG = "CallbackData";

    private final ProgressCallback progressCallback;

    /**
     * A new entry starts as pending with no error, so a finish reported before any update passes
     * those values.
     */
    private int status = DownloadManager.STATUS_PENDING;

    private int error = BackgroundDownloader.ERROR_NONE;

    private final String url;

    private long downloadedBytes;
    private long totalBytes;

    /**
     * The total arrives as an int and is widened to long; it is fixed for the life of the entry.
     */
    public CallbackData(ProgressCallback progressCallback, String url, int totalBytes) {
        this.progressCallback = progressCallback;
        this.url = url;
        this.totalBytes = totalBytes;
    }

    public void onDownloaded() {
        Log.d(TAG, String.format("onDownloaded %s, %d/%d", url, downloadedBytes, totalBytes));
        // Reports the bytes last given to setDownloadedBytes, which start at 0.
        progressCallback.onDownloaded(url, downloadedBytes, totalBytes);
    }

    public void onDownloadFinished() {
        Log.d(TAG, String.format("onDownloadFinished %s, status: %d, error: %d", url, status, error));
        progressCallback.onDownloadFinished(url, status, error);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getUrl() {
        return url;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
}
