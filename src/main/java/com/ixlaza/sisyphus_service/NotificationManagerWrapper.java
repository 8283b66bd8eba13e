/*
 * Shows download progress as one system notification with id 0 on a channel whose id is the TAG
 * string. The constructor builds one reusable builder with a tap intent and a stop action, and
 * registers the channel on Android O and later. notify throttles calls to minNotifyIntervalInMs,
 * then updates the text and progress bar; once the tracker reports finished, it removes the bar
 * and the actions and switches to the finished icon. clear cancels the same notification id.
 */
package com.ixlaza.sisyphus_service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

final class NotificationManagerWrapper implements INotificationManager {
    private static final String TAG = "NotificationManage";
    private final NotificationSetting notificationSetting;
    private final NotificationCompat.Builder builder;
    private final NotificationManagerCompat notificationManagerCompat;
    private final String channelId;
    private final long minNotifyIntervalInMs;
    private long lastNotifyTime;
    private int notificationId = 0;

    /**
     * @param context                 the context for creating notifications
     * @param notificationSetting     the settings to setup the notification UI
     * @param minNotifyIntervalInMs   the minimum interval in milliseconds between calls of notify method.
     */
    public NotificationManagerWrapper(Context context, NotificationSetting notificationSetting,
            long minNotifyIntervalInMs) {
        // The channel id equals TAG; the "default" id given to the builder is replaced by
        // setChannelId(channelId) in the chain.
        channelId = TAG;
        // Starting the clock at construction means a notify within the first interval is dropped:
        // with a 1000 ms interval, a call after 300 ms returns false.
        lastNotifyTime = System.currentTimeMillis();

        this.notificationSetting = notificationSetting;
        this.minNotifyIntervalInMs = minNotifyIntervalInMs;
        notificationManagerCompat = NotificationManagerCompat.from(context);

        // If the activity class cannot be found, the content intent is null, so tapping the
        // notification opens nothing.
        PendingIntent contentIntent = createContentIntent(context, this.notificationSetting.getLaunchActivity());
        // The stop action sends ACTION_STOP_DOWNLOAD to BackgroundDownloaderService under
        // REQUEST_STOP_DOWNLOAD.
        PendingIntent stopActionPendingIntent = createActionIntent(context, BackgroundDownloaderService.ACTION_STOP_DOWNLOAD, BackgroundDownloaderService.REQUEST_STOP_DOWNLOAD);
        builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(notificationSetting.getDownloadingSmallIconId())
                .setLargeIcon(notificationSetting.getLargeIconResource())
                .setContentTitle(notificationSetting.getTitle())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .setChannelId(channelId)
                .addAction(android.R.drawable.ic_media_pause,
                        BackgroundDownloaderService.ACTION_STOP_DOWNLOAD, stopActionPendingIntent);

        createChannelIfNeeded(context);
    }

    private PendingIntent createActionIntent(Context context, String actionStr, int requestCode) {
        Intent intent = new Intent(context, BackgroundDownloaderService.class);
        intent.setAction(actionStr);

        // FLAG_ONE_SHOT lets the stop intent be sent only once. Android 12 and later require a
        // mutability flag; FLAG_IMMUTABLE exists from API 23.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
    private PendingIntent createContentIntent(Context context, String activityName) {
        Class<?> activityClass = null;
        try {
            // The activity name must be a fully qualified class name for Class.forName to find it.
            activityClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Invalid activity to lunch from notification");
            e.printStackTrace();
            return null;
        }

        Intent resultIntent = new Intent(context, activityClass);
        resultIntent.setAction(Intent.ACTION_MAIN);

        // Request code 0 with no update flags, so repeated calls for the same activity reuse the
        // same PendingIntent.
        return PendingIntent.getActivity(context, 0, resultIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannelIfNeeded(Context context) {
        // Notification channels exist only on Android O and later; earlier versions ignore the
        // builder's channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        CharSequence name = context
                .getResources()
                .getString(R.string.notification_channel_name_text);
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
        }
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public boolean notify(ProgressTracker progressTracker) {
        // A throttled call returns false and leaves the notification unchanged, including a call
        // that reports the finished state.
        if (!canNotify())
            return false;

        builder.setContentText(progressTracker.composeNotificationContent());
        if (progressTracker.isDownloadFinished()) {
            // Zero max and progress with indeterminate false removes the progress bar.
            builder.setProgress(0, 0, false);
            // The builder is reused, so after this the stop action stays removed for every later
            // update.
            builder.mActions.clear();
            builder.setSmallIcon(notificationSetting.getDownloadFinishedSmallIconId());
        } else {
            // The bar's maximum is the total size and its position the bytes downloaded so far.
            builder.setProgress(progressTracker.getTotalDownloadBytes(),
                    progressTracker.getDownloadedBytes(), false);
        }
        // The same id each time, so each update replaces the previous notification.
        notificationManagerCompat.notify(notificationId, builder.build());

        return true;
    }

    private boolean canNotify() {
        long currentTime = System.currentTimeMillis();
        // E.g. with a 500 ms interval and the last notify at 1000: a call at 1400 gives 400 < 500
        // and is refused, while one at 1500 passes and moves lastNotifyTime to 1500.
        if (currentTime - lastNotifyTime >= minNotifyIntervalInMs) {
            lastNotifyTime = currentTime;

            return true;
        }

        return false;
    }

    @Override
    public void clear() {
        // Removes the notification posted under the same id that notify uses.
        notificationManagerCompat.cancel(notificationId);
    }
}
