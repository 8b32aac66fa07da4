/*
 * Writes files and folder trees into one zip archive: zipFiles opens the output and passes each
 * listed path to addToZip, which copies regular files as entries in 4 KB chunks and recurses into
 * folders, then the stream is finished and closed.
 */
package com.netease.nrtc.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 压缩文件列表{@link Collection} 到压缩文件 path
     *
     * @param resFileList 需要压缩的文件路径列表，绝对路径
     * @param zipFile 压缩后的文件路径，绝对路径
     * @throws IOException IO异常
     */
    public static void zipFiles(Collection<String> resFileList, String zipFile) throws IOException {
        ZipOutputStream zipOutputSteam = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        for (String resFile : resFileList) {
            addToZip(resFile, zipOutputSteam);
        }
        zipOutputSteam.finish();
        zipOutputSteam.close();
    }

    /**
     * 压缩到zip
     * 如果resFilePath 是文件夹则递归进行压缩
     *
     * @param resFilePath 文件|文件夹路径
     * @param zipOutputSteam 压缩输出流
     * @throws IOException IO异常
     */
    private static void addToZip(String resFilePath, ZipOutputStream zipOutputSteam) throws IOException {
        File file = new File(resFilePath);
        if (file.isFile()) {
            // Entries use only the file name, so files from nested folders land flat at the
            // archive root, and two files with the same name make putNextEntry throw a
            // ZipException.
            ZipEntry zipEntry = new ZipEntry(file.getName());
            FileInputStream inputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            zipOutputSteam.putNextEntry(zipEntry);
            int len;
            byte[] buffer = new byte[4096];
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                zipOutputSteam.write(buffer, 0, len);
            }
            zipOutputSteam.closeEntry();
            bufferedInputStream.close();
        } else {
            // 如果是文件夹递归压缩
            String[] fileList = file.list();
            // Empty folders, and paths that do not exist or cannot be listed, add nothing.
            if (fileList == null || fileList.length <= 0) {
                return;
            }
            for (String name : fileList) {
                addToZip(resFilePath + File.separator + name, zipOutputSteam);
            }
        }
    }
}
