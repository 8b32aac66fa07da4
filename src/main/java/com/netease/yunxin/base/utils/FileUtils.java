package com.netease.yunxin.base.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes each path, folders with their content; missing paths are skipped.
     */
    public static void deleteFiles(List<String> paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path != null) {
                delete(new File(path));
            }
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because a folder must be empty before it can be deleted; the result is
        // not checked, so anything that cannot be deleted is silently left in place.
        file.delete();
    }

    /**
     * Makes the folder and its parents; throws when it cannot be made or a file stands there.
     */
    public static void forceMkdir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("File " + dir + " exists and is not a directory");
            }
        } else if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    /**
     * True for a file with content or a folder with entries.
     */
    public static boolean isNotEmpty(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            String[] children = file.list();
            // list gives null when the folder cannot be read, and that counts as empty.
            return children != null && children.length > 0;
        }
        // A missing file has length 0, so it counts as empty.
        return file.length() > 0;
    }
}
