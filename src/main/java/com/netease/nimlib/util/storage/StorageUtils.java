package com.netease.nimlib.util.storage;

import com.netease.nimlib.NimClientContext;

import java.io.File;

/**
 * Directories of the SDK's files, under the app's files directory.
 */
public final class StorageUtils {

    /** The directory for the type, made if missing; null before the SDK is initialized. */
    public static String getDirectoryByType(StorageType type) {
        if (NimClientContext.getContext() == null) {
            return null;
        }
        File dir = new File(NimClientContext.getContext().getFilesDir(), "nim/" + type.directory);
        // A failure of mkdirs is ignored, and the path is returned even if the directory could not
        // be made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
