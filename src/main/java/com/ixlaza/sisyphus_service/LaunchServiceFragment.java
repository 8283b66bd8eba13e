/*
 * Headless fragment that starts and binds BackgroundDownloaderService, then hands it the files,
 * progress callback and notification settings once the connection is up. newInstance packs the
 * inputs into arguments, and onCreate unpacks them, clears them and binds. The binder's
 * startDownload returns a listener, and onPause and onResume forward the host's lifecycle to it.
 * onDestroy stops the download with FRAGMENT_DESTROYED, unbinds and stops the service.
 */
package com.ixlaza.sisyphus_service;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

public final class LaunchServiceFragment extends Fragment {
    protected static final String TAG = "LaunchServiceFragment";
    protected static final String BUNDLE_META = "BUNDLE_META";
    protected static final String BUNDLE_PROGRESS_CALLBACK = "BUNDLE_PROGRESS_CALLBACK";
    protected static final String BUNDLE_NOTIFICATION_SETTING = "BUNDLE_NOTIFICATION_SETTING";
    private FileMeta[] fileMetas;
    private NotificationSetting notificationSetting;
    private ProgressCallback progressCallback;
    private BackgroundDownloaderService.DownloadBinder downloadBinder;
    private boolean isServiceConnected;
    private AppStatusListener appStatusListener;

    /**
     * Inputs travel in the fragment arguments, so FileMeta, ProgressCallback and
     * NotificationSetting must all be Parcelable.
     */
    public static LaunchServiceFragment newInstance(
            FileMeta[] metas, ProgressCallback callback, NotificationSetting notificationSetting) {
        LaunchServiceFragment fragment = new LaunchServiceFragment();

        Bundle args = new Bundle();
        args.putParcelableArray(BUNDLE_META, metas);
        args.putParcelable(BUNDLE_PROGRESS_CALLBACK, callback);
        args.putParcelable(BUNDLE_NOTIFICATION_SETTING, notificationSetting);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        Parcelable[] tmpMeta = args.getParcelableArray(BUNDLE_META);
        // The arguments are cleared below, so a fragment the system recreates from saved state
        // has no metas and starts nothing.
        if (tmpMeta == null) {
            return;
        }
        // Copied one by one because getParcelableArray returns a Parcelable[], which cannot be
        // cast to FileMeta[] as a whole.
        fileMetas = new FileMeta[tmpMeta.length];
        for (int i = 0; i < tmpMeta.length; ++i) {
            fileMetas[i] = (FileMeta)tmpMeta[i];
        }
        progressCallback = args.getParcelable(BUNDLE_PROGRESS_CALLBACK);
        notificationSetting = args.getParcelable(BUNDLE_NOTIFICATION_SETTING);
        args.clear();

        // Binding uses getActivity, which is available here because onCreate runs after the
        // fragment is attached.
        bindService();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "fragment onPause");
        // The listener is null until the service connects, so earlier pauses are not forwarded.
        // Being removed by stop, or destroyed for a configuration change, is no app pause: the
        // stopped downloads still report.
        if (appStatusListener != null && !isRemoving() && !getActivity().isChangingConfigurations()) {
            appStatusListener.onAppPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "fragment onResume");
        // Null until the service connects, so a resume before that is not forwarded.
        if (appStatusListener != null) {
            appStatusListener.onAppResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "fragment onDestroy");
        // Null if the service never connected, in which case there is no download to stop.
        if (downloadBinder != null) {
            downloadBinder.stopDownload(BackgroundDownloaderService.AbortCause.FRAGMENT_DESTROYED);
        }

        unbindService();
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (BackgroundDownloaderService.DownloadBinder) service;
            // The returned listener receives later pause and resume events.
            appStatusListener = downloadBinder.startDownload(fileMetas, progressCallback, notificationSetting);

            // The service now holds the inputs, so the fragment drops its references.
            fileMetas = null;
            progressCallback = null;
            notificationSetting = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            unbindService();
        }
    };

    private void bindService() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), BackgroundDownloaderService.class);
        activity.startService(intent); // make service life longer once it start
        // The result is kept so that unbindService acts only after a successful bind.
        isServiceConnected = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        // Makes a second call a no-op, e.g. onDestroy after onServiceDisconnected has already
        // unbound.
        if (isServiceConnected) {
            Activity activity = getActivity();
            Intent intent = new Intent(activity.getApplicationContext(), BackgroundDownloaderService.class);
            activity.unbindService(connection);
            // Undoes the startService call in bindService, so the service can end once nothing is
            // bound.
            activity.stopService(intent);
            isServiceConnected = false;
        }
    }

}
