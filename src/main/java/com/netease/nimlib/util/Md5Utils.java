/*
 * Computes MD5 digests and renders them as hex text through HexUtils, for content Uris, strings,
 * byte arrays and file paths. Stream inputs are read in 4096-byte chunks fed to one MessageDigest,
 * and the streams are closed in finally on every path. String input is hashed as its UTF-8 bytes.
 */
package com.netease.nimlib.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.netease.nimlib.log.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Miscellaneous utilities
 */
public class Md5Utils {

    /**
     * 获取Uri资源的md5
     */
    public static String getUriMd5(Context context, Uri uri) {
        InputStream is = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // 缓冲区
            byte[] buffer = new byte[4096];
            // md5对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 打开输入流
            parcelFileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            // If the resolver returns no descriptor the result is an empty string, while any
            // exception gives null, so callers can tell the two apart.
            if (parcelFileDescriptor != null) {
                is = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                // 不断读取数据来更新digest
                int i = -1;
                // A read returning -1 at end of stream ends the loop, and each chunk updates the
                // digest with only the i bytes actually read.
                while ((i = is.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, i);
                }
                // 关闭流
                is.close();
                // 计算md5
                return HexUtils.toHexString(messageDigest.digest());
            }
            return "";
        } catch (Exception e) {
            Logger.d("MD5", "getStreamMD5 is error", e);
            return null;
        } finally {
            // The stream may already be closed above, and closing it again is harmless; this block
            // also closes it when reading failed.
            try {
                if (is != null) {
                    is.close();
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 计算字符串的MD5
     *
     * @param in 输入字符串
     * @return MD5
     */
    public static String getStringMd5(final String in) {
        // Null, empty or whitespace-only input gives null, but non-blank input is hashed
        // untrimmed, so " a" and "a" give different digests.
        if (in != null && in.trim().length() > 0) {
            try {
                return getBytesMd5(in.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this is not expected; it is
                // rethrown unchecked rather than returned as null.
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            return null;
        }
    }

    /**
     * 计算字节数组的MD5
     *
     * @param in 输入字节
     * @return MD5
     */
    public static String getBytesMd5(final byte[] in) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(in);
            return HexUtils.toHexString(messageDigest.digest());
        } catch (Exception e) {
            // Unlike the stream methods, failures here throw instead of returning null.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


    /**
     * 计算文件的MD5
     *
     * @param fileName 文件路径
     * @return MD5
     */
    public static String getFileMd5(String fileName) {

        InputStream is = null;
        try {
            // 缓冲区
            byte[] buffer = new byte[4096];
            // md5对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 打开输入流
            is = new BufferedInputStream(new FileInputStream(fileName));
            // 不断读取数据来更新digest
            int i = -1;
            while ((i = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, i);
            }
            // 关闭流
            is.close();
            // 计算md5
            return HexUtils.toHexString(messageDigest.digest());
        } catch (Exception e) {
            // A missing or unreadable file is printed and returns null.
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
