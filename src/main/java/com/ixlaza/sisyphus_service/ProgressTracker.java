/*
 * Tracks combined progress over a set of files and turns it into notification text. The
 * constructor fixes the total as the sum of every FileMeta size. addDownloadedBytes grows a
 * running count and feeds each new total to an IntervalBasedRingBuffer, whose first-last average
 * supplies the shown speed.
 */
package com.ixlaza.sisyphus_service;

import android.content.res.Resources;

final class ProgressTracker {
    private static final String TAG = "ProgressTracker";

    public ProgressTracker(Resources res, FileMeta[] metas) {
        notificationProgressText = res.getString(R.string.notification_progress_text);
        notificationFinishText = res.getString(R.string.notification_finish_text);

        int totalSize = 0;
        for (FileMeta meta : metas) {
            totalSize += meta.getSize();
        }
        totalDownloadBytes = totalSize;
    }

    public int getTotalDownloadBytes() {
        return totalDownloadBytes;
    }

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public void addDownloadedBytes(int downloadedBytes) {
        // Zero or negative deltas are dropped, so they neither lower the count nor add a speed
        // sample.
        if (downloadedBytes <= 0) return;

        this.downloadedBytes += downloadedBytes;
        intervalBasedRingBuffer.add(this.downloadedBytes);
    }

    public boolean isDownloadFinished() {
        // With no files the total is 0, so the tracker counts as finished at once and the
        // percentage division is never reached.
        return downloadedBytes == totalDownloadBytes;
    }

    public String composeNotificationContent() {
        if (isDownloadFinished()) {
            return notificationFinishText;
        }
        // For example, 50 MiB done out of 200 MiB gives "25.0% <progress text> - 150.0MB @ …",
        // with the speed shown to two decimals.
        return String.format("%.1f%% %s - %.1fMB @ %.2fMB/s", getDownloadPercentage(), notificationProgressText, getRemainingDownloadSizeMB(), getDownloadSpeedMB());
    }

    private double getDownloadPercentage() {
        return (double)downloadedBytes / totalDownloadBytes * 100.0;
    }

    private double getRemainingDownloadSizeMB() {
        return (totalDownloadBytes - downloadedBytes) / 1024.0 / 1024.0;
    }

    private double getDownloadSpeedMB() {
        return intervalBasedRingBuffer.getFirstLastAverage() / 1024.0 / 1024.0;
    }

    private final String notificationProgressText;
    private final String notificationFinishText;
    private final int totalDownloadBytes;
    private int downloadedBytes;
    private final IntervalBasedRingBuffer intervalBasedRingBuffer = new IntervalBasedRingBuffer(10);
}
