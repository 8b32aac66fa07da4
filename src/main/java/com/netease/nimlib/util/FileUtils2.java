/*
 * Applies an action to the files in given directories whose modification time falls in a range.
 * FileWalker.walk lists and filters the files and calls onFile for each match. deleteFiles deletes
 * them, and sumFileSize adds their lengths into a fresh walker's totalSize.
 */
package com.netease.nimlib.util;

import java.io.File;
import java.util.List;

public class FileUtils2 {
    public static void deleteFiles(List filePaths, long startTime, long endTime) {
        new FileWalker() {
            @Override
            protected final void onFile(File file) {
                file.delete();
            }
        }.walk(filePaths, startTime, endTime);
    }

    public static long sumFileSize(List filePaths, long startTime, long endTime) {
        FileWalker w = new FileWalker() {
            @Override
            protected final void onFile(File file) {
                totalSize += file.length();
            }
        };
        w.walk(filePaths, startTime, endTime);
        return w.getTotalSize();
    }

    abstract static class FileWalker {
        protected long totalSize;

        public long getTotalSize() {
            return totalSize;
        }

        protected abstract void onFile(File file);

        public void walk(List filePaths, long startTime, long endTime) {
            if (filePaths == null) {
                return;
            }
            // Nothing is visited unless external storage reports as available, whatever the paths
            // are.
            boolean isSDCardEnable = com.netease.nimlib.util.storage.ExternalStorage.getInstance().isSdCardAvailable();
            if (!isSDCardEnable) {
                return;
            }
            for (Object path : filePaths) {
                File cacheDir = new File((String) path);
                // Only direct children are listed, and subdirectories reach onFile like files; a
                // path that can't be listed gives null and is skipped.
                File[] files = cacheDir.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    long modifiedTime = file.lastModified();
                    // A bound of 0 means no limit; with startTime 1000, a file modified at 999 is
                    // skipped.
                    if (startTime != 0 && modifiedTime < startTime) { continue; }
                    if (endTime != 0 && modifiedTime > endTime) { continue; }
                    onFile(file);
                }
            }
        }
    }
}
