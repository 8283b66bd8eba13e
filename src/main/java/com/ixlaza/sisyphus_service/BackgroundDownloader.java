/*
 * Starts and stops a background download by adding or removing a headless fragment on the caller's
 * Activity. start converts the file list, installs a crash hook, and adds the fragment; stop
 * removes it later on the main thread. The single static fragment reference acts as the started
 * flag, so calls must alternate start, stop, start. A crash while started leaves a marker in
 * default shared preferences that isLastBackgroundDownloadFailed reports on the next run.
 */
package com.ixlaza.sisyphus_service;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;

public final class BackgroundDownloader {

    private static LaunchServiceFragment launchServiceFragment;
    private static final String BG_UNAVAILABLE = "BG_UNAVAILABLE";
    private static NotificationSetting notificationSetting;

    /**
     * The setting is copied, and start reads it, so it must be set before start to apply to that
     * download.
     */
    public static void setNotificationSetting(NotificationSetting setting) {
        notificationSetting = new NotificationSetting(setting);
    }

    public static void start(Context context, Object[] fileMetasFromCSharp, ProgressCallback progressCallback) throws Exception {
        if (launchServiceFragment != null) {
            throw new IllegalStateException("start twice");
        }

        // Each start chains one more handler in front of whatever default handler is installed at
        // that moment.
        setupExceptionHandler(context);

        // The array from the caller is copied into a typed FileMeta array; an element of any other
        // type makes the copy throw ArrayStoreException.
        FileMeta[] fileMetas = Arrays.copyOf(fileMetasFromCSharp, fileMetasFromCSharp.length, FileMeta[].class);
        launchServiceFragment = LaunchServiceFragment.newInstance(fileMetas, progressCallback, notificationSetting);
        // The context must be an Activity, because the fragment is added through its fragment
        // manager.
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment with no view, so it lives only for its lifecycle
        // callbacks.
        transaction.add(0, launchServiceFragment).commit();
    }

    public static void stop(Context context) {
        if (launchServiceFragment == null) {
            throw new IllegalStateException("stop before start was called");
        }
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        // The removal is built now but committed in the posted task, and the reference is cleared
        // only there, so a start made before that task runs still throws "start twice".
        final FragmentTransaction transaction = fragmentManager.beginTransaction().remove(launchServiceFragment);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both branches allow state loss, so the removal also goes through after the
                // Activity has saved its state; above API 24 it is applied at once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    transaction.commitNowAllowingStateLoss();
                } else {
                    transaction.commitAllowingStateLoss();
                }
                launchServiceFragment = null;
            }
        });
    }


    public static final int ERROR_NONE = 1;
    public static final int ERROR_INSUFFICIENT_STORAGE = 2;
    public static final int ERROR_ABORT_BY_USER = 4;

    /**
     * Only the presence of the key is checked, not its stored value.
     */
    public static boolean isLastBackgroundDownloadFailed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains(BG_UNAVAILABLE);
    }


    // Marks the background download as failed when the app crashes, then forwards to the previous handler
    private static void setupExceptionHandler(final Context context) {
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                setBackgroundDownloadFailed(context);
                oldHandler.uncaughtException(t, e);
            }

            private void setBackgroundDownloadFailed(Context context) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(BG_UNAVAILABLE, true);
                // commit writes synchronously, so the marker reaches storage before the crash
                // continues to the previous handler and the process dies.
                editor.commit();
            }
        });
    }
}
