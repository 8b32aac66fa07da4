/*
 * Checks that a path names an existing file, and saves a bitmap as JPEG at quality 80 after
 * creating its parent directories.
 */
package com.netease.nimlib.media.common.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for media.
 */
public final class FileUtils {

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Writes the bitmap as JPEG, then recycles it if asked; false when nothing was written. */
    public static boolean saveBitmap(Bitmap bitmap, String path, boolean recycle) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // The mkdirs result is ignored; if the directory is still missing, opening the stream
        // throws and the method returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return false;
        } finally {
            // This runs in finally, so with recycle set the bitmap is recycled whether or not the
            // write succeeded, and the caller must not use it afterwards.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
