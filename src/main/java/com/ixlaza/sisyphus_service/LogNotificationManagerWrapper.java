/*
 * Logs each progress text and clear call instead of showing anything; notify always reports
 * success.
 */
package com.ixlaza.sisyphus_service;

import android.util.Log;

final class LogNotificationManagerWrapper implements INotificationManager {
    private static String TAG = "LogNotificationManagerWrapper";

    @Override
    public boolean notify(ProgressTracker progressTracker) {
        Log.d(TAG, "notify: " + progressTracker.composeNotificationContent());

        return true;
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear");
    }
}
