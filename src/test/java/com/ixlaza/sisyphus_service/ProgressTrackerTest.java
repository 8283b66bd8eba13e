/*
 * Checks ProgressTracker's byte counting and its notification text. Trackers are built from file
 * sizes; url and path only follow the index and the hash is empty.
 */
package com.ixlaza.sisyphus_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProgressTrackerTest {
    private static final int MB = 1024 * 1024;

    private static ProgressTracker tracker(int... sizes) {
        FileMeta[] metas = new FileMeta[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            metas[i] = new FileMeta("http://127.0.0.1/" + i, "/tmp/" + i, "", sizes[i]);
        }
        return new ProgressTracker(RuntimeEnvironment.getApplication().getResources(), metas);
    }

    @Test
    public void textComesFromTheStringResources() {
        // Fixes the decimal point, so the expected text reads 25.0 rather than 25,0.
        Locale.setDefault(Locale.US);
        ProgressTracker tracker = tracker(3 * MB, MB);

        tracker.addDownloadedBytes(MB);
        // 1 MB of 4 MB is 25.0%; 3.0MB equals the 3 MB still to come. No time has passed, so the
        // speed is 0.00.
        assertEquals("25.0% Downloading - 3.0MB @ 0.00MB/s", tracker.composeNotificationContent());
        tracker.addDownloadedBytes(3 * MB);
        assertEquals("Download finished", tracker.composeNotificationContent());
    }

    @Test
    public void sumsPositiveDeltasAndFinishesOnlyAtTheExactTotal() {
        ProgressTracker tracker = tracker(1000, 500);
        assertEquals(1500, tracker.getTotalDownloadBytes());

        tracker.addDownloadedBytes(600);
        tracker.addDownloadedBytes(0);
        tracker.addDownloadedBytes(-200);
        tracker.addDownloadedBytes(400);
        // 600 + 400 = 1000; the 0 and the -200 were not counted.
        assertEquals(1000, tracker.getDownloadedBytes());
        assertFalse(tracker.isDownloadFinished());

        tracker.addDownloadedBytes(500);
        assertTrue(tracker.isDownloadFinished());
        tracker.addDownloadedBytes(1);
        // At 1501 of 1500 the tracker is no longer finished: only the exact total counts.
        assertFalse(tracker.isDownloadFinished());
    }
}
