/*
 * Runs file downloads on a fixed pool of at most four workers whose queue hands out the
 * highest-priority task first. start queues one setup task; it prepares each target directory and
 * submits one download task per file, giving earlier files higher priority. Each download task
 * checks free space, has DownloadManagerWrapper fetch the file under a temporary name, and polls
 * its status every UPDATE_PERIOD_MS. It then checks the MD5 hash and renames the file into place.
 * Every result goes through handleCallbackData, which calls the callback at once or queues it
 * while the app is paused; onAppResume drains that queue, and stop interrupts running downloads
 * and replaces the pool.
 */
package com.ixlaza.sisyphus_service;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dikra.diskutils.DiskUtils;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DownloadRequestThread implements AppStatusListener {
    private static final String TAG = "DownloadRequestThread";
    /**
     * Sleep between status polls in waitUntilDownloadFinish, so progress and notifications update
     * at most about four times a second.
     */
    public static final int UPDATE_PERIOD_MS = 250;

    private final int threadCount;
    private ExecutorService threadPool;
    /**
     * Futures that are queued but have not passed the space check yet; submitDownloadRequest adds
     * them before submitting, and the task moves its own entry to downloadingTasks.
     */
    private final ConcurrentHashMap<FileMeta, Future> pendingTasks;
    /**
     * Tasks whose transfer has started. stop busy-waits until this map is empty, so each download
     * task must remove its entry on every exit path after the move.
     */
    private final ConcurrentHashMap<FileMeta, Future> downloadingTasks;
    private final INotificationManager notificationManager;
    private final Object callbackDataQueueLock;
    /**
     * A plain LinkedList, so every access holds callbackDataQueueLock; both handleCallbackData and
     * the drain in onAppResume take it.
     */
    private final Queue<CallbackData> callbackDataQueue;
    /**
     * Set by stop before it interrupts workers, and by a task that finds too little disk space.
     * waitUntilDownloadFinish reads it when interrupted to choose the error code.
     */
    private BackgroundDownloaderService.AbortCause abortCause;
    private boolean isAppBackground;

    private static class PriorityFutureComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            // The cast holds only because every submit in this class wraps its work in a
            // PriorityFutureTask.
            int i1 = ((PriorityFutureTask) o1).getPriority();
            int i2 = ((PriorityFutureTask) o2).getPriority();
            // Reversed order, because PriorityBlockingQueue hands out its least element first:
            // priorities 3 and 1 compare as -1, so the task with 3 runs before the one with 1.
            return i1 > i2 ? -1 : (i1 == i2 ? 0 : 1);
        }
    }

    private static class PriorityFutureTask extends FutureTask {
        private int priority;

        public PriorityFutureTask(Runnable runnable, int priority) {
            // Wraps a plain Runnable; the future's result is always null.
            super(runnable, null);
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    private static ExecutorService newThreadPool(int threadCount) {
        // Core and maximum size are equal, so the pool stays at threadCount workers. The queue is
        // unbounded; threadCount is only its initial capacity.
        return new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(threadCount, new PriorityFutureComparator())) {

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {

                // Returns the submitted object itself instead of a new wrapper, so the queue holds
                // the PriorityFutureTask and the comparator can read its priority. Any other
                // Runnable passed to submit would fail this cast with a ClassCastException.
                return (PriorityFutureTask) runnable;
            }
        };
    }

    public DownloadRequestThread(Context context, INotificationManager notificationManager) {
        // E.g. 8 cores gives 4 workers, 2 cores gives 2.
        threadCount = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        threadPool = newThreadPool(this.threadCount);
        pendingTasks = new ConcurrentHashMap<>();
        downloadingTasks = new ConcurrentHashMap<>();
        callbackDataQueueLock = new Object();
        callbackDataQueue = new LinkedList<>();
        DownloadManagerWrapper.initialize(context);
        this.notificationManager = notificationManager;
    }

    @Override
    public void onAppPause() {
        // From now on, finished results are queued by handleCallbackData instead of being
        // delivered.
        isAppBackground = true;
    }

    @Override
    public void onAppResume() {
        // Cleared before the drain is queued, so results that finish meanwhile are delivered
        // directly instead of joining the queue.
        isAppBackground = false;
        if (!threadPool.isShutdown()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (callbackDataQueueLock) {
                        while (!callbackDataQueue.isEmpty()) {
                            CallbackData callbackData = callbackDataQueue.remove();

                            Log.d(TAG, "Send callback from queue " +callbackData.getUrl());
                            callbackData.onDownloaded();
                            callbackData.onDownloadFinished();
                        }
                    }
                }
            };

            // Integer.MAX_VALUE puts the drain ahead of every waiting download. It still needs a
            // free worker, because running tasks are not preempted.
            threadPool.submit(new PriorityFutureTask(runnable, Integer.MAX_VALUE));
        }
    }

    public void start(final Resources resources, final FileMeta[] fileMetas, final ProgressCallback progressCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Starts at the file count and counts down: three files get 3, 2 and 1, so queued
                // downloads start in array order.
                int priority = fileMetas.length;
                // One tracker is shared by every download of this call, so the notification shows
                // combined progress.
                ProgressTracker progressTracker = new ProgressTracker(resources, fileMetas);
                for (FileMeta meta : fileMetas) {
                    CallbackData callbackData = new CallbackData(progressCallback, meta.getUrl(), meta.getSize());

                    File destFile = new File(meta.getPath());
                    File destDirectory = destFile.getParentFile();
                    // createDownloadDirectory empties and recreates the parent directory. If it
                    // fails, the file is reported failed at once and no download task is
                    // submitted.
                    if (!createDownloadDirectory(destDirectory)) {
                        Log.e(TAG, "Failed to create parent directory " +destDirectory.getPath());

                        callbackData.setStatus(DownloadManager.STATUS_FAILED);
                        handleCallbackData(callbackData);
                        continue;
                    }

                    submitDownloadRequest(progressTracker, meta, callbackData, destDirectory, priority--);
                }
            }
        };

        // The setup task also runs at Integer.MAX_VALUE, so it is taken ahead of download tasks
        // already queued from an earlier start.
        threadPool.submit(new PriorityFutureTask(runnable, Integer.MAX_VALUE));
    }

    private void submitDownloadRequest(final ProgressTracker progressTracker, final FileMeta meta,
                                       final CallbackData callbackData, final File destDirectory, int priority) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Compared with fileSizeInMB, so both sides are in megabytes.
                double availableSizeInMB = DiskUtils.availableSpace(true);
                // Bytes to megabytes: 5,242,880 bytes gives 5.0.
                double fileSizeInMB = meta.getSize() / 1024.0 / 1024.0;
                if (availableSizeInMB < fileSizeInMB) {
                    Log.e(TAG, String.format("Need %.2fMB, but device only has %.2fMB", fileSizeInMB, availableSizeInMB));

                    // Recorded so that downloads which are interrupted later report insufficient
                    // storage as well. This task ends before entering downloadingTasks, so stop
                    // does not wait for it.
                    abortCause = BackgroundDownloaderService.AbortCause.INSUFFICIENT_STORAGE;
                    callbackData.setStatus(DownloadManager.STATUS_FAILED);
                    callbackData.setError(BackgroundDownloader.ERROR_INSUFFICIENT_STORAGE);
                    handleCallbackData(callbackData);
                    return;
                }

                // Marks the transfer as running; from here on, stop will wait for this task to
                // remove its entry.
                downloadingTasks.put(meta, pendingTasks.remove(meta));

                // Downloads under the name tmp in the destination directory and renames only after
                // the hash check, so the destination path never holds a partial or mismatched
                // file.
                File tmpFile = new File(destDirectory, "tmp");
                long taskId = DownloadManagerWrapper.download(callbackData.getUrl(), tmpFile.getPath(), null, null);
                try {
                    waitUntilDownloadFinish(taskId, callbackData, progressTracker);
                } catch (InterruptedException e) {
                    DownloadManagerWrapper.removeDownload(taskId);
                    // Removing the entry lets stop's wait loop finish.
                    downloadingTasks.remove(meta);
                    handleCallbackData(callbackData);
                    return;
                }

                // The hash is checked only after success; for a failed status, neither branch runs
                // and the failure is reported as is.
                if (callbackData.getStatus() == DownloadManager.STATUS_SUCCESSFUL &&
                        !Helper.checkHash(tmpFile, meta.getHash())) {
                    Log.e(TAG, "Hash of tmp file was not matched with expected one");

                    tmpFile.delete();
                    callbackData.setStatus(DownloadManager.STATUS_FAILED);
                } else if (callbackData.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                    if (!tmpFile.renameTo(new File(meta.getPath()))) {
                        Log.e(TAG, "Failed to move tmp file to destination path");

                        tmpFile.delete();
                        callbackData.setStatus(DownloadManager.STATUS_FAILED);
                    }
                }

                // Runs after both success and failure, so each DownloadManager entry is removed
                // exactly once on this path.
                DownloadManagerWrapper.removeDownload(taskId);
                downloadingTasks.remove(meta);
                handleCallbackData(callbackData);
            }
        };

        // Registered before it is submitted: a free worker may run it at once and look it up.
        PriorityFutureTask task = new PriorityFutureTask(runnable, priority);
        pendingTasks.put(meta, task);
        threadPool.submit(task);
    }

    /**
     * Deletes the directory's direct children and then the directory itself, then creates the
     * directory again with mkdirs. The result is true only if every delete and the mkdirs succeed.
     * A plain file at this path is deleted too.
     */
    private boolean createDownloadDirectory(File dir) {
        boolean result = true;
        if (dir.exists()) {
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    // delete() is evaluated before result, so every child is still tried after an
                    // earlier failure.
                    result = file.delete() && result;
                }
            }

            result = dir.delete() && result;
        }

        // Short-circuits: mkdirs is not tried if any delete failed.
        return result && dir.mkdirs();
    }

    /**
     * Tears down the pool only while a transfer is running. shutdownNow interrupts the workers and
     * drops queued tasks, and the loop polls every 1 ms until each interrupted task removes its
     * downloadingTasks entry. With nothing downloading, queued tasks and the pool are left in
     * place.
     */
    public void stop(BackgroundDownloaderService.AbortCause cause) {
        // Set before interrupting, so waitUntilDownloadFinish reads this cause in each interrupted
        // task.
        abortCause = cause;

        if (!downloadingTasks.isEmpty()) {
            threadPool.shutdownNow();
            while (!downloadingTasks.isEmpty()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The dropped queued tasks never run, so their entries would otherwise stay here.
            pendingTasks.clear();
            // A pool that is shut down rejects new tasks, so later start calls need a fresh one.
            threadPool = newThreadPool(threadCount);
        }

        // Reset so a later interruption does not report this cause again.
        abortCause = null;
        notificationManager.clear();
    }

    /**
     * Callbacks run on the calling worker thread while holding the lock, so a slow callback delays
     * other tasks' results and the resume drain.
     */
    private void handleCallbackData(CallbackData callbackData) {
        // Reading the flag under the drain's lock keeps a callback from being queued just after
        // onAppResume's drain has ended.
        synchronized (callbackDataQueueLock) {
            if (isAppBackground) {
                Log.d(TAG, "App is in background, add data to queue and process later");

                callbackDataQueue.add(callbackData);
            } else {
                callbackData.onDownloaded();
                callbackData.onDownloadFinished();
            }
        }
    }

    private void waitUntilDownloadFinish(long taskId, CallbackData callbackData, ProgressTracker progressTracker)
            throws InterruptedException {
        // Read once before the loop: a download that is already successful or failed skips polling
        // entirely.
        callbackData.setStatus(DownloadManagerWrapper.getDownloadStatus(taskId));

        long prevDownloadedBytes = 0L;
        while (callbackData.getStatus() != DownloadManager.STATUS_FAILED &&
                callbackData.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
            try {
                Thread.sleep(UPDATE_PERIOD_MS);
            } catch (InterruptedException e) {
                // thread stopped by user or other reasons, stop download
                callbackData.setStatus(DownloadManager.STATUS_FAILED);
                // Only a user stop and insufficient storage set an error. Other causes leave it
                // unset.
                if (abortCause == BackgroundDownloaderService.AbortCause.USER_STOP_FROM_NOTIFICATION) {
                    callbackData.setError(BackgroundDownloader.ERROR_ABORT_BY_USER);
                } else if (abortCause == BackgroundDownloaderService.AbortCause.INSUFFICIENT_STORAGE) {
                    Log.d(TAG, "Stop current download due to insufficient storage error from other download");

                    callbackData.setError(BackgroundDownloader.ERROR_INSUFFICIENT_STORAGE);
                }

                // Rethrown so submitDownloadRequest's catch removes the download and reports the
                // result.
                throw e;
            }

            int downloadStatus = DownloadManagerWrapper.getDownloadStatus(taskId);
            // A DownloadManager out-of-space failure takes the same path as an interruption, so
            // the caller cleans up in one place.
            if (downloadStatus == DownloadManager.STATUS_FAILED &&
                    DownloadManagerWrapper.getDownloadError(taskId) == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                Log.e(TAG, "Stop current download due to insufficient storage error sent from DownloadManager");

                callbackData.setStatus(DownloadManager.STATUS_FAILED);
                callbackData.setError(BackgroundDownloader.ERROR_INSUFFICIENT_STORAGE);
                throw new InterruptedException();
            }

            callbackData.setStatus(downloadStatus);
            long downloadedBytes = DownloadManagerWrapper.getDownloadedBytes(taskId);
            callbackData.setDownloadedBytes(downloadedBytes);
            // DownloadManager's pending status is the lowest; running, paused, successful and
            // failed all pass this check.
            if (callbackData.getStatus() > DownloadManager.STATUS_PENDING) { // download has left the pending state
                // Adds only the change since the last poll: going from 1,000 to 4,000 bytes adds
                // 3,000. The cast to int assumes that change fits in an int.
                progressTracker.addDownloadedBytes((int) (downloadedBytes - prevDownloadedBytes));
                notificationManager.notify(progressTracker);

                // Progress callbacks are skipped, not queued, while the app is in the background.
                if (!isAppBackground) {
                    callbackData.onDownloaded();
                }
            }
            prevDownloadedBytes = downloadedBytes;
        }

        // Accounts for bytes received between the last poll and completion, unless the tracker
        // already counts every file as finished.
        if (!progressTracker.isDownloadFinished()) {
            long downloadedBytes = DownloadManagerWrapper.getDownloadedBytes(taskId);
            callbackData.setDownloadedBytes(downloadedBytes);
            progressTracker.addDownloadedBytes((int) (downloadedBytes - prevDownloadedBytes));
            notificationManager.notify(progressTracker);
        }
    }
}
