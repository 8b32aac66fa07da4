/*
 * File helpers for packaging and cleaning up attachments. They close streams while ignoring IO
 * errors, delete a file or directory tree, and write one zip archive from several files or
 * directories.
 */
package com.netease.yunxin.report.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * the util class of file
 */
@SuppressWarnings("all")
public final class FileUtils2 {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            //ignore error
        }
    }

    /**
     * Deletes depth-first: children go first, and the directory is removed only if it ends up
     * empty. Failed deletes are not reported, so part of the tree can remain.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile() || file.list().length == 0) {
            file.delete();
        } else {
            for (String s : file.list()) {
                deleteRecursively(new File(file, s));
            }
            // re delete original root folder.
            if (file.list().length == 0) {
                file.delete();
            }
        }

    }

    /**
     * Directories are walked recursively but get no entries of their own. Each file is stored
     * under its bare name, so two files with the same name in different folders make
     * ZipOutputStream throw a ZipException for the duplicate entry.
     */
    private static void addFileToZip(String filePath, ZipOutputStream zs) throws IOException {
        File file = new File(filePath);
        if (file.isFile()) {
            ZipEntry entry = new ZipEntry(file.getName());
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            zs.putNextEntry(entry);
            int cnt;
            byte[] bytes = new byte[1024 * 4];
            while ((cnt = bis.read(bytes)) != -1) {
                zs.write(bytes, 0, cnt);
            }
            zs.closeEntry();
            bis.close();
        } else {
            String[] list = file.list();
            if (list != null && list.length > 0) {
                for (String name : list) {
                    addFileToZip(filePath + File.separator + name, zs);
                }
            }


        }

    }

    /**
     * Creates or truncates toFile. An IOException on any path propagates and leaves a partial
     * archive behind.
     */
    public static void zipFiles(Collection<String> paths, String toFile) throws IOException {
        ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
        for (String path : paths) {
            addFileToZip(path, outputStream);
        }
        outputStream.finish();
        outputStream.close();
    }

}
