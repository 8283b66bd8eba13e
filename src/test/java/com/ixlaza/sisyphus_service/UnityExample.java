/*
 * Plays the Unity game's side from the command line. main passes its arguments through a system
 * property and runs the run() test under JUnit, because only a Robolectric test run provides the
 * Android classes. run() reads the CSV into FileMetas, optionally sets a notification, starts the
 * downloads with a callback that prints every call, and waits until each file has ended. Then it
 * prints the notifications left and stops the downloader.
 */
package com.ixlaza.sisyphus_service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Unity game's C# side: downloads the files of a CSV file (one url,path,md5,size a line)
 * and prints every ProgressCallback call.
 * Usage: UnityExample files.csv [--notification title[,smallIcon,finishedIcon,largeIcon]]
 * JUnit only starts it inside Robolectric, which plays the Android device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so they travel joined by newlines in a system
        // property.
        System.setProperty("unity.example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(UnityExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("unity.example.args").split("\n");
        List<FileMeta> fileMetas = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            // split drops trailing empty fields, so a line with an empty size has three fields and
            // is skipped.
            String[] fields = line.trim().split(",");
            // Lines without four fields, such as blank lines, are skipped; a fourth field that is
            // not a number throws.
            if (fields.length == 4) {
                fileMetas.add(new FileMeta(fields[0], fields[1], fields[2], Integer.parseInt(fields[3])));
            }
        }
        AndroidHost host = new AndroidHost();
        // The option is read only when it is exactly the second and third argument.
        if (args.length == 3 && args[1].equals("--notification")) {
            // The appended commas and limit -1 make missing fields empty: "Game" gives "Game", "",
            // "", "". Extra fields beyond four are ignored.
            String[] fields = (args[2] + ",,,").split(",", -1);
            BackgroundDownloader.setNotificationSetting(new NotificationSetting(host.activity,
                    host.activity.getClass().getName(), fields[0], fields[1], fields[2], fields[3]));
        }

        AtomicInteger finished = new AtomicInteger();
        BackgroundDownloader.start(host.activity, fileMetas.toArray(), new ProgressCallback() {
            @Override
            public void onDownloaded(String fileName, long downloadedBytes, long totalSize) {
                System.out.println("onDownloaded(" + fileName + ", " + downloadedBytes + ", " + totalSize + ")");
            }

            @Override
            public void onDownloadFinished(String fileName, int status, int error) {
                System.out.println("onDownloadFinished(" + fileName + ", " + status + ", " + error + ")");
                // Counts every end, so a url that ends twice counts twice.
                finished.incrementAndGet();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });
        // After an hour it gives up but still prints the notifications and stops.
        if (!host.idleUntil(() -> finished.get() == fileMetas.size(), TimeUnit.HOURS.toMillis(1))) {
            System.out.println("gave up waiting after an hour");
        }

        NotificationManager notificationManager = host.activity.getSystemService(NotificationManager.class);
        // Prints what is still posted, such as the finished text.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("notification on channel \""
                    + notificationManager.getNotificationChannel(notification.getChannelId()).getName() + "\": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        BackgroundDownloader.stop(host.activity);
        // Runs the unbind that stop posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
