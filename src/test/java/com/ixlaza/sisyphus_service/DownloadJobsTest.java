/*
 * Drives BackgroundDownloader end to end against LoopbackServer. Files are served over loopback
 * and written into a temporary folder, and RecordingCallback reports them; the tests poll its map
 * of url to "status,error". Each test gets a fresh server and AndroidHost, starts downloads with
 * the host's activity, waits through idleUntil, and ends with stop so the service is unbound
 * again. Held paths keep a download running, which lets tests stop, recreate or pause the activity
 * mid-download.
 */
package com.ixlaza.sisyphus_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 1, 2, 3, 6 and 7, through BackgroundDownloader as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * The "status,error" text the callback records for a plain success; other errors are built
     * from BackgroundDownloader's constants.
     */
    private static final String SUCCESS = "8,1";
    private static final String FAILED = "16,1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;
    private AndroidHost host;
    /**
     * JUnit makes a new test instance per method, so every test starts with empty callback maps.
     */
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        server.close();
    }

    static String md5(byte[] bytes) throws Exception {
        // BigInteger with sign 1 reads the digest as positive, and %032x pads with zeros: a digest
        // whose first byte is 0x0f would otherwise print as 31 hex digits and never match.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private FileMeta meta(String url, byte[] body, String path) throws Exception {
        // Target paths live under the temporary folder; the expected hash and size come from the
        // body the server sends.
        return new FileMeta(url, new File(folder.getRoot(), path).getPath(), md5(body), body.length);
    }

    private void awaitFinished(int count) throws InterruptedException {
        // finished is keyed by url, so this counts distinct urls that ended, and a url that ends
        // twice counts once.
        assertTrue("downloads did not finish", host.idleUntil(() -> callback.finished.size() == count, 20000));
    }

    /** Starts one download that the server holds back, and waits until it is requested. */
    private FileMeta startHeldDownload(String name, byte[] body) throws Exception {
        // The server sends one byte and then waits for release(), so the download stays running.
        FileMeta meta = meta(server.hold("/" + name, body), body, name + "/f");
        BackgroundDownloader.start(host.activity, new Object[] {meta}, callback);
        // Waiting for the request makes sure the download is really under way before the test
        // stops or pauses anything.
        assertTrue(host.idleUntil(() -> server.requestedPaths.contains("/" + name), 20000));
        return meta;
    }

    private void stop() {
        BackgroundDownloader.stop(host.activity);
        // Runs the unbind and other main-thread work that stop posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsEachFileToItsPath() throws Exception {
        byte[] first = "first file".getBytes(StandardCharsets.UTF_8);
        byte[] second = new byte[100000];
        FileMeta firstMeta = meta(server.serve("/a.txt", first), first, "a/a.txt");
        FileMeta secondMeta = meta(server.serve("/b.bin", second), second, "b/b.bin");
        // A stray file in the first target's directory shows whether the directory is emptied.
        File stale = new File(folder.newFolder("a"), "stale");
        assertTrue(stale.createNewFile());

        BackgroundDownloader.start(host.activity, new Object[] {firstMeta, secondMeta}, callback);
        awaitFinished(2);

        assertEquals(SUCCESS, callback.finished.get(firstMeta.getUrl()));
        assertEquals(SUCCESS, callback.finished.get(secondMeta.getUrl()));
        // The last progress report for the larger file carries its full 100000 bytes.
        assertEquals(100000L, (long) callback.downloadedBytes.get(secondMeta.getUrl()));
        assertArrayEquals(first, Files.readAllBytes(new File(firstMeta.getPath()).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(secondMeta.getPath()).toPath()));
        // The directory is emptied before the download, and the tmp file is moved into place.
        assertFalse(stale.exists());
        assertFalse(new File(stale.getParentFile(), "tmp").exists());
        // Without a notification setting the progress is logged.
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogNotificationManagerWrapper")) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.contains("notify: Download finished"));
        stop();
    }

    @Test
    public void eachFailureEndsItsFileAsFailed() throws Exception {
        byte[] body = "content".getBytes(StandardCharsets.UTF_8);
        FileMeta wrongHash = new FileMeta(server.serve("/hash", body), new File(folder.getRoot(), "h/f").getPath(),
                md5("other".getBytes(StandardCharsets.UTF_8)), body.length);
        // A plain file named blocker means blocker/sub cannot be created as a directory.
        File blocker = folder.newFile("blocker");
        FileMeta noDirectory = meta(server.serve("/dir", body), body, "blocker/sub/f");
        // url() registers no body, so the server answers 404.
        FileMeta serverError = meta(server.url("/missing"), body, "m/f");

        BackgroundDownloader.start(host.activity, new Object[] {wrongHash, noDirectory, serverError}, callback);
        // A second start while one is running throws; the empty array never gets used.
        assertThrows(IllegalStateException.class,
                () -> BackgroundDownloader.start(host.activity, new Object[0], callback));
        awaitFinished(3);

        assertEquals(FAILED, callback.finished.get(wrongHash.getUrl()));
        assertEquals(FAILED, callback.finished.get(noDirectory.getUrl()));
        assertEquals(FAILED, callback.finished.get(serverError.getUrl()));
        assertFalse(new File(wrongHash.getPath()).exists());
        // The failed download leaves nothing behind in its directory.
        assertFalse(new File(wrongHash.getPath()).getParentFile().list().length > 0);
        // The failure leaves the blocking file as it was.
        assertTrue(blocker.isFile());
        stop();
    }

    @Test
    public void tooLittleFreeSpaceFailsWithInsufficientStorage() throws Exception {
        // Storage that is not there has no free space.
        ShadowEnvironment.setExternalStorageDirectory(new File(folder.getRoot(), "unmounted").toPath());
        byte[] body = "content".getBytes(StandardCharsets.UTF_8);
        FileMeta meta = meta(server.serve("/f", body), body, "s/f");

        BackgroundDownloader.start(host.activity, new Object[] {meta}, callback);
        awaitFinished(1);

        assertEquals("16," + BackgroundDownloader.ERROR_INSUFFICIENT_STORAGE, callback.finished.get(meta.getUrl()));
        // The space check fails the file before any request reaches the server.
        assertFalse(server.requestedPaths.contains("/f"));
        stop();
    }

    @Test
    public void stopEndsRunningDownloadsAndUnbindsTheService() throws Exception {
        // stop before any start throws.
        assertThrows(IllegalStateException.class, () -> BackgroundDownloader.stop(host.activity));
        FileMeta running = startHeldDownload("held", new byte[1000]);

        stop();
        awaitFinished(1);

        assertEquals(FAILED, callback.finished.get(running.getUrl()));
        assertFalse(new File(running.getPath()).getParentFile().list().length > 0);
        Application application = RuntimeEnvironment.getApplication();
        // Exactly one connection was unbound, and the service was stopped by its class name.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(BackgroundDownloaderService.class.getName(), stopped.getComponent().getClassName());

        // A new start works after the stop.
        byte[] again = "again".getBytes(StandardCharsets.UTF_8);
        FileMeta next = meta(server.serve("/again", again), again, "n/f");
        BackgroundDownloader.start(host.activity, new Object[] {next}, callback);
        // The first url is still in finished, so two entries mean the new file has ended.
        awaitFinished(2);
        assertEquals(SUCCESS, callback.finished.get(next.getUrl()));
        stop();
    }

    @Test
    public void recreatedActivityEndsRunningDownloadsAndStopStillWorks() throws Exception {
        FileMeta meta = startHeldDownload("r", "recreated".getBytes(StandardCharsets.UTF_8));

        // The fragment comes back from saved state with the arguments it cleared, and the old one
        // stops its downloads without taking the recreation for an app pause.
        host.activityController.recreate();
        // The held download ends as failed although the server never released it.
        awaitFinished(1);
        assertEquals(FAILED, callback.finished.get(meta.getUrl()));
        // The recreated activity is the one stop must be called with.
        BackgroundDownloader.stop(host.activityController.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedCallbacksWaitWhileTheAppIsPaused() throws Exception {
        byte[] body = "paused".getBytes(StandardCharsets.UTF_8);
        FileMeta meta = startHeldDownload("p", body);

        host.activityController.pause();
        // Releasing while paused lets the download complete in the background.
        server.release();
        File target = new File(meta.getPath());
        assertTrue(host.idleUntil(target::exists, 20000));
        // Gives any callback time to arrive; none may come before resume.
        Thread.sleep(300);
        assertTrue(callback.finished.isEmpty());
        assertTrue(callback.downloadedBytes.isEmpty());

        host.activityController.resume();
        awaitFinished(1);
        assertEquals(SUCCESS, callback.finished.get(meta.getUrl()));
        // After resume the withheld progress is delivered too, with the whole body counted.
        assertEquals(body.length, (long) callback.downloadedBytes.get(meta.getUrl()));
        stop();
    }

    @Test
    public void uncaughtExceptionMarksTheDownloadFailed() throws Exception {
        // The previous default handler is restored in finally so other tests keep their own.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> forwarded = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.set(e));
        try {
            // Nothing has failed yet in this fresh host.
            assertFalse(BackgroundDownloader.isLastBackgroundDownloadFailed(host.activity));
            BackgroundDownloader.start(host.activity, new Object[0], callback);
            // A thread that crashes after start, on any thread and not a download, must mark the
            // last background download failed.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            crashing.join();

            assertTrue(BackgroundDownloader.isLastBackgroundDownloadFailed(host.activity));
            // The crash still reaches the handler that was the default before start.
            assertNotNull(forwarded.get());
            stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void waitingDownloadsStartInTheOrderOfTheirMetas() throws Exception {
        // The planning task takes one worker, the held downloads all others; the rest wait.
        int busyWorkers = Math.min(Runtime.getRuntime().availableProcessors(), 4) - 1;
        byte[] body = "queued".getBytes(StandardCharsets.UTF_8);
        List<Object> metas = new ArrayList<>();
        for (int i = 0; i < busyWorkers; i++) {
            metas.add(meta(server.hold("/held" + i, body), body, "held" + i + "/f"));
        }
        List<String> waiting = List.of("/w1", "/w2", "/w3");
        for (String path : waiting) {
            metas.add(meta(server.serve(path, body), body, path + "/f"));
        }

        BackgroundDownloader.start(host.activity, metas.toArray(), callback);
        assertTrue(host.idleUntil(() -> server.requestedPaths.containsAll(waiting), 20000));
        // The synchronized list is copied, and retainAll keeps its arrival order, so equality
        // means the waiting files were requested in the order of their metas.
        List<String> requested = new ArrayList<>(server.requestedPaths);
        requested.retainAll(waiting);
        assertEquals(waiting, requested);

        server.release();
        // All files, the held ones included, must end before the stop.
        awaitFinished(metas.size());
        stop();
    }
}
