/*
 * Keeps, per url, the last progress and the final status and error the downloader reports, for
 * tests to poll.
 */
package com.ixlaza.sisyphus_service;

import android.os.Parcel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Records the last progress and the end of each url, as the game's callback sees them. */
final class RecordingCallback implements ProgressCallback {
    final Map<String, Long> downloadedBytes = new ConcurrentHashMap<>();
    /**
     * Holds "status,error", e.g. "8,1"; a later call for the same url overwrites the earlier one.
     */
    final Map<String, String> finished = new ConcurrentHashMap<>();

    @Override
    public void onDownloaded(String fileName, long downloadedBytes, long totalSize) {
        this.downloadedBytes.put(fileName, downloadedBytes);
    }

    @Override
    public void onDownloadFinished(String fileName, int status, int error) {
        finished.put(fileName, status + "," + error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
