/*
 * Tests the progress notification that BackgroundDownloader posts once a NotificationSetting is
 * set, and the wrapper, tracker and setting classes behind it. Downloads run against
 * LoopbackServer on a held path, so the first progress notification appears and stays until
 * release(). Robolectric's ShadowNotificationManager lists what was posted. The Stop action's
 * PendingIntent reaches the service only because AndroidHost's idle loop delivers started-service
 * intents.
 */
package com.ixlaza.sisyphus_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;

/** Jobs 4 and 5: the progress notification and its Stop action, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;
    private AndroidHost host;
    private ShadowNotificationManager notifications;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        host = new AndroidHost();
        // Robolectric's record of what the activity's NotificationManager posted and cancelled.
        notifications = shadowOf(host.activity.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private NotificationSetting setting(String largeIcon) {
        // The icon names resolve to nothing, so the fallback icons are used; the large icon name
        // varies per test.
        return new NotificationSetting(host.activity, host.activity.getClass().getName(), "My game",
                "no_such_icon", "no_such_icon", largeIcon);
    }

    /** Starts one held download and waits for its first progress notification. */
    private FileMeta startHeldDownload() throws Exception {
        byte[] body = new byte[2048];
        FileMeta meta = new FileMeta(server.hold("/f", body), new File(folder.getRoot(), "d/f").getPath(),
                DownloadJobsTest.md5(body), body.length);
        // The setting is set before start, so this download's progress goes to a notification.
        BackgroundDownloader.setNotificationSetting(setting(""));
        BackgroundDownloader.start(host.activity, new Object[] {meta}, callback);
        // One posted notification means the first progress update has been shown.
        assertTrue(host.idleUntil(() -> notifications.size() == 1, 20000));
        return meta;
    }

    private static String text(Notification notification) {
        // Reads the text that was set; it throws when a notification has none.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void progressIsShownThenTheFinishedText() throws Exception {
        FileMeta meta = startHeldDownload();
        Notification progress = notifications.getAllNotifications().get(0);
        assertTrue(text(progress), text(progress).contains("% Downloading - "));
        assertEquals("My game", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification sits on a channel the downloader creates under the name Downloads.
        assertEquals("Downloads", host.activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(progress.getChannelId()).getName());
        // Android 12 and later refuse PendingIntents that set no mutability.
        assertTrue(shadowOf(progress.contentIntent).isImmutable());
        assertTrue(shadowOf(progress.actions[0].actionIntent).isImmutable());

        server.release();
        assertTrue(host.idleUntil(() -> callback.finished.size() == 1, 20000));
        List<Notification> posted = notifications.getAllNotifications();
        // The finished text replaces the progress notification rather than adding a second one.
        assertEquals(1, posted.size());
        assertEquals("Download finished", text(posted.get(0)));
        assertEquals("8,1", callback.finished.get(meta.getUrl()));
        BackgroundDownloader.stop(host.activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopActionEndsRunningDownloadsAsAbortedByUser() throws Exception {
        FileMeta meta = startHeldDownload();
        Notification progress = notifications.getAllNotifications().get(0);
        assertEquals(BackgroundDownloaderService.ACTION_STOP_DOWNLOAD, progress.actions[0].title.toString());

        // Sending records a started-service intent, which idleUntil hands to onStartCommand.
        progress.actions[0].actionIntent.send();
        assertTrue(host.idleUntil(() -> callback.finished.size() == 1, 20000));

        assertEquals("16," + BackgroundDownloader.ERROR_ABORT_BY_USER, callback.finished.get(meta.getUrl()));
        // The notification is removed, and the unfinished file is not left at its path.
        assertEquals(0, notifications.size());
        assertFalse(new File(meta.getPath()).exists());
        BackgroundDownloader.stop(host.activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrapperDropsCloseUpdatesAndFinishesWithoutActionAndWithTheFinishedIcon() throws Exception {
        // 200 ms is the shortest gap between two posted updates.
        NotificationManagerWrapper wrapper = new NotificationManagerWrapper(host.activity, setting(""), 200L);
        ProgressTracker tracker = new ProgressTracker(host.activity.getResources(),
                new FileMeta[] {new FileMeta("http://127.0.0.1/f", "/tmp/f", "", 100)});
        // 50 of the file's 100 bytes: half done.
        tracker.addDownloadedBytes(50);
        // Right after creation the update is dropped, so the gap counts from the wrapper's
        // creation.
        assertFalse(wrapper.notify(tracker));
        Thread.sleep(200);
        // Once 200 ms have passed, the update is posted and resets the gap.
        assertTrue(wrapper.notify(tracker));
        // An immediate repeat is dropped again.
        assertFalse(wrapper.notify(tracker));
        Notification progress = notifications.getAllNotifications().get(0);
        assertEquals(android.R.drawable.stat_sys_download, progress.getSmallIcon().getResId());
        // The progress notification carries the single Stop action.
        assertEquals(1, progress.actions.length);

        Thread.sleep(200);
        // The tracker now holds all 100 bytes, so this update is the finished one.
        tracker.addDownloadedBytes(50);
        assertTrue(wrapper.notify(tracker));
        Notification finished = notifications.getAllNotifications().get(0);
        assertEquals(android.R.drawable.stat_sys_download_done, finished.getSmallIcon().getResId());
        // The finished notification has no actions.
        assertNull(finished.actions);
        wrapper.clear();
        assertEquals(0, notifications.size());
    }

    @Test
    public void unresolvedIconNamesFallBack() {
        NotificationSetting withoutLargeIcon = setting("");
        // Unresolved small icon names fall back to the system download icons, and an empty large
        // icon name gives no bitmap.
        assertEquals(android.R.drawable.stat_sys_download, withoutLargeIcon.getDownloadingSmallIconId());
        assertEquals(android.R.drawable.stat_sys_download_done, withoutLargeIcon.getDownloadFinishedSmallIconId());
        assertNull(withoutLargeIcon.getLargeIconResource());

        // An unknown large icon name takes the application's icon, and none where it has none.
        assertNull(setting("no_such_icon").getLargeIconResource());
        Bitmap appIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(host.activity.getPackageManager()).setApplicationIcon(host.activity.getPackageName(),
                new BitmapDrawable(host.activity.getResources(), appIcon));
        // The very bitmap of a BitmapDrawable app icon is returned.
        assertSame(appIcon, setting("no_such_icon").getLargeIconResource());
        // An adaptive icon is no BitmapDrawable: it is drawn into a bitmap of its own size.
        ShapeDrawable foreground = new ShapeDrawable();
        foreground.setIntrinsicWidth(48);
        foreground.setIntrinsicHeight(48);
        AdaptiveIconDrawable adaptiveIcon = new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground);
        shadowOf(host.activity.getPackageManager()).setApplicationIcon(host.activity.getPackageName(), adaptiveIcon);
        assertEquals(adaptiveIcon.getIntrinsicWidth(), setting("no_such_icon").getLargeIconResource().getWidth());
    }
}
