package com.dikra.diskutils;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the Java part of the DiskUtils Unity plug-in, which no registry serves: the free
 * space of a storage, read from the real file system.
 */
public class DiskUtils {
    private static final double MEGA_BYTE = 1024.0 * 1024.0;

    /**
     * @param external true for the external storage, where downloads go; false for the internal one
     * @return the space free for this app, in MB (1024 x 1024 bytes); 0 where the storage is missing
     */
    public static double availableSpace(boolean external) {
        File storage = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return storage.getUsableSpace() / MEGA_BYTE;
    }
}
