package com.ixlaza.sisyphus_service;

/**
 * Receives download progress. An implementation may drop an update and return false.
 */
interface INotificationManager {
    /**
     * @param progressTracker the data which is used to compose notification text.
     *
     * @return if the notification success to notify
     */
    boolean notify(ProgressTracker progressTracker);

    void clear();
}
