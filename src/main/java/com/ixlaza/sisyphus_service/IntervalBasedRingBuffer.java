package com.ixlaza.sisyphus_service;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * The buffer is bounded by time, not count: it keeps values added within the last interval.
 */
final class IntervalBasedRingBuffer {
    private class Record {
        long time; // ms since 1970-01-01 00:00:00 +0000 (UTC)
        long value;
    }


    private final LinkedList<Record> list = new LinkedList<>();
    private final Object listLock = new Object();
    private final int intervalInMilliSecond;

    /**
     * @param intervalInSecond the interval to maintain a fixed size of records. This should large than 0.
     */
    public IntervalBasedRingBuffer(int intervalInSecond) {
        if (intervalInSecond <= 0)
            throw new IllegalArgumentException("intervalInSecond should large than 0");

        // An interval of 5 gives 5000 ms.
        this.intervalInMilliSecond = intervalInSecond * 1000;
    }

    public void add(int value) {
        long currentTimeMs = Calendar.getInstance().getTime().getTime();
        Record record = new Record();
        record.time = currentTimeMs;
        record.value = value;

        synchronized (listLock) {
            list.offer(record);

            // Pruning happens only on add, so records read later may be older than the interval.
            truncateRecordsOlderThan(currentTimeMs - intervalInMilliSecond);
        }
    }

    private void truncateRecordsOlderThan(long oldestTime) {
        // Records are in add order, so pruning stops at the first record inside the window.
        for (Record record = list.peek(); record != null && record.time < oldestTime; record = list.peek()) {
            list.poll();
        }
    }

    /**
     * Get the speed (byte/sec) to record the value change using the first element and last element
     * int that list.
     *
     * @return The speed in byte per second.
     */
    public double getFirstLastAverage() {
        synchronized (listLock) {
            if (list.size() < 2)
                return 0;

            Record lastRecord = list.peekLast();
            Record firstRecord = list.peekFirst();
            // Values from 1000 to 6000 over 2000 ms give 2500 per second. Two records with the
            // same time give Infinity or NaN.
            return (double) (lastRecord.value - firstRecord.value) / (lastRecord.time - firstRecord.time) * 1000.0;
        }
    }
}
