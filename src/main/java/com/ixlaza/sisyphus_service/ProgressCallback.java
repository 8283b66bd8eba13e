/*
 * A Parcelable listener that receives byte progress per URL and each download's final status and
 * error.
 */
package com.ixlaza.sisyphus_service;

import android.os.Parcelable;

public interface ProgressCallback extends Parcelable {
    void onDownloaded(String url, long downloadedBytes, long totalSize);
    void onDownloadFinished(String url, int status, int error);
}
