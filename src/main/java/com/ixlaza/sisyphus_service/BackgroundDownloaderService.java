/*
 * Bound service that runs one download request thread at a time. A client binds, gets the
 * DownloadBinder from onBind, and calls startDownload with the files, a progress callback and an
 * optional notification setting. A stop can come from the client through stopDownload or from a
 * notification intent handled in onStartCommand; both go through the same binder, so the running
 * thread is stopped just once.
 */
package com.ixlaza.sisyphus_service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public final class BackgroundDownloaderService extends Service {

    private static final String TAG = "BGDownloaderService";

    public static int REQUEST_STOP_DOWNLOAD;
    public static String ACTION_STOP_DOWNLOAD = "Stop";
    enum AbortCause {
        USER_STOP_FROM_NOTIFICATION,
        FRAGMENT_DESTROYED,
        INSUFFICIENT_STORAGE
    }

    class DownloadBinder extends Binder {
        private DownloadRequestThread downloadRequestThread;

        public AppStatusListener startDownload(FileMeta[] fileMetas, ProgressCallback progressCallback, NotificationSetting notificationSetting) {
            INotificationManager notificationManager;
            if (notificationSetting == null) {
                notificationManager = new LogNotificationManagerWrapper();
            } else {
                notificationManager = new NotificationManagerWrapper(BackgroundDownloaderService.this, notificationSetting, 250L);
            }
            downloadRequestThread = new DownloadRequestThread(BackgroundDownloaderService.this, notificationManager);
            downloadRequestThread.start(getResources(), fileMetas, progressCallback);
            return downloadRequestThread;
        }

        public void stopDownload(AbortCause abortCause) {
            // Clearing the reference after stopping makes a repeated stop, or a stop with nothing
            // running, do nothing.
            if (downloadRequestThread != null) {
                downloadRequestThread.stop(abortCause);
                downloadRequestThread = null;
            }
        }
    }

    private DownloadBinder binder = new DownloadBinder();

    public BackgroundDownloaderService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only the stop action is handled; any other start intent just keeps the service running.
        if (ACTION_STOP_DOWNLOAD.equals(action)) {
            Log.d(TAG, "stop from notification");
            binder.stopDownload(AbortCause.USER_STOP_FROM_NOTIFICATION);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it kills the
        // process.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and with it the same download thread.
        return binder;
    }
}
