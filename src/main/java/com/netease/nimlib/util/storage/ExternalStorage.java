/*
 * One shared instance reports the external storage state.
 */
package com.netease.nimlib.util.storage;

import android.os.Environment;

/**
 * State of the device's external storage.
 */
public class ExternalStorage {

    private static final ExternalStorage INSTANCE = new ExternalStorage();

    public static ExternalStorage getInstance() {
        return INSTANCE;
    }

    public boolean isSdCardAvailable() {
        // True only for the read-write mounted state; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
