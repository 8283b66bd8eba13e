/*
 * Sets up a resumed Activity and one created BackgroundDownloaderService, and wires them so the
 * downloader's bindService reaches that service's binder. Tests wait through idleUntil. It
 * alternates three steps: running queued main-looper work, feeding started-service intents to the
 * same service, and sleeping. This lets real download threads progress while callbacks posted to
 * the main thread still run.
 */
package com.ixlaza.sisyphus_service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Does Android's part that Robolectric leaves to its user: a running activity for the game, the
 * download service created and handed to bindService, started-service intents delivered to the
 * service, and the main looper run.
 */
final class AndroidHost {
    /**
     * setup() takes the activity through create, start and resume, so it is running when a test
     * starts downloads.
     */
    final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();
    final Activity activity = activityController.get();
    /**
     * One service instance takes both the binding and the started intents for the host's lifetime.
     */
    final BackgroundDownloaderService service = Robolectric.buildService(BackgroundDownloaderService.class).create().get();
    private final Application application = RuntimeEnvironment.getApplication();

    AndroidHost() {
        // Robolectric creates no bound service on its own; after this, a bindService for this
        // component connects with the binder of the service created above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundDownloaderService.class), service.onBind(null));
    }

    /** Delivers the intents started for the service, such as the notification's Stop action. */
    void deliverStartedServiceIntents() {
        // Drains the queue until it is empty; every intent goes to onStartCommand with flags 0 and
        // start id 1.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper until done holds; false when timeoutMs passes first. */
    boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Main-thread work runs first, so callbacks it posts are seen by the check below.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServiceIntents();
            if (done.getAsBoolean()) {
                return true;
            }
            // The deadline is tested only after done, so done is checked at least once and wins on
            // the last round.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Downloads run on real threads in real time; the sleep gives them time between
            // rounds.
            Thread.sleep(20);
        }
    }
}
