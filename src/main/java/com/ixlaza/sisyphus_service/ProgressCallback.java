package com.ixlaza.sisyphus_service;

import android.os.Parcelable;

/**
 * Parcelable so it can be written into a Parcel.
 */
public interface ProgressCallback extends Parcelable {
    void onDownloaded(String fileName, long downloadedBytes, long totalSize);
    void onDownloadFinished(String fileName, int downloadedFileCount, int totalFileCount);
}
