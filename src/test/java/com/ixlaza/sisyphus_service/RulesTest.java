/*
 * Checks two rules without Android: Helper.checkHash against an MD5 text, and
 * IntervalBasedRingBuffer's speed from the first and last records inside its interval.
 */
package com.ixlaza.sisyphus_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The plain-Java rules the download jobs rest on: the MD5 compare and the download speed. */
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashMatchesOnlyTheLowercaseMd5OfAnExistingFile() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        // Only the lowercase hex form matches; the same digest in capitals fails.
        assertTrue(Helper.checkHash(file, "900150983cd24fb0d6963f7d28e17f72"));
        assertFalse(Helper.checkHash(file, "900150983CD24FB0D6963F7D28E17F72"));
        assertFalse(Helper.checkHash(file, "00000000000000000000000000000000"));
        // A missing file gives false instead of an exception.
        assertFalse(Helper.checkHash(new File(folder.getRoot(), "missing"), "900150983cd24fb0d6963f7d28e17f72"));
        // Each check closes the file again: no descriptor of this process still points at it.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), descriptor.getCanonicalPath());
        }
    }

    @Test
    public void speedComesFromTheFirstAndLastRecordWithinTheInterval() throws Exception {
        IntervalBasedRingBuffer buffer = new IntervalBasedRingBuffer(1);
        buffer.add(0);
        // A single record gives no speed: 0.
        assertEquals(0.0, buffer.getFirstLastAverage(), 0.0);

        Thread.sleep(600);
        buffer.add(3000);
        double speed = buffer.getFirstLastAverage();
        // 3000 bytes in about 0.6 s is about 5000 per second; the lower bound allows for a longer
        // sleep.
        assertTrue("speed " + speed, speed > 3000.0 && speed <= 5000.0);

        // The first record is older than the interval now, so it no longer counts.
        Thread.sleep(600);
        buffer.add(3300);
        speed = buffer.getFirstLastAverage();
        // Now 3300 - 3000 = 300 bytes in about 0.6 s, about 500 per second.
        assertTrue("speed " + speed, speed > 300.0 && speed <= 500.0);
    }
}
