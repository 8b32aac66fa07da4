/*
 * Shared helpers of the upload library: log tags, argument checks before an upload, the cache
 * folder, and flat zipping of files and folders, where zip drives the recursive addToZip.
 */
package com.netease.yunxin.nos.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.yunxin.nos.exception.UploadException;
import com.netease.yunxin.nos.model.TransferCallback;
import com.netease.yunxin.nos.model.UploadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the upload library.
 */
public final class Util {
    private Util() {
    }

    public static String getTag(Class<?> cls) {
        // E.g. UploadEngine gives the tag Upload_UploadEngine.
        return "Upload_" + cls.getSimpleName();
    }

    /**
     * Throws when the upload cannot start; extra may be null.
     */
    public static void checkArguments(Context context, File file, Object extra, UploadRequest request, TransferCallback callback) throws UploadException {
        // Checked in order, so the first missing piece names the error: context, then file, then
        // request fields, then callback.
        if (context == null) {
            throw new UploadException("context is null");
        }
        // A folder or a missing path fails here, since isFile needs an existing regular file.
        if (file == null || !file.isFile()) {
            throw new UploadException("file does not exist: " + file);
        }
        if (request == null || TextUtils.isEmpty(request.token) || TextUtils.isEmpty(request.bucket) || TextUtils.isEmpty(request.objectName)) {
            throw new UploadException("token, bucket and object name are needed");
        }
        if (callback == null) {
            throw new UploadException("callback is null");
        }
    }

    public static String getCacheDirPath(Context context) {
        // External cache is preferred; when it is null, e.g. with no shared storage mounted, the
        // internal cache is used.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Zips the files, and the files inside the folders, flat under their own names.
     */
    public static void zip(List<String> paths, String toFile) throws IOException {
        // toFile is created or overwritten; closing the stream writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toFile))) {
            for (String path : paths) {
                addToZip(new File(path), out);
            }
        }
    }

    private static void addToZip(File file, ZipOutputStream out) throws IOException {
        // Folders add only their files, recursively, so empty folders leave no entry and folder
        // paths are lost.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(child, out);
                }
            }
            return;
        }
        // Entries are named by file name only, so two files of the same name, e.g. a/log.txt and
        // b/log.txt, make putNextEntry throw a ZipException for the duplicate.
        out.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
