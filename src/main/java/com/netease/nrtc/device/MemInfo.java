/*
 * Reads total RAM from /proc/meminfo on first use and caches it in bytes. getTotalMemory opens the
 * file under a class lock. findMemValue scans one 1024-byte read for a line starting with the key,
 * and parseNumberAt turns the first digit run on that line into kilobytes.
 */
package com.netease.nrtc.device;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class MemInfo {
    private static long totalMemory;

    private static int findMemValue(final String subString, final FileInputStream fis) {
        final byte[] buffer = new byte[1024];
        try {
            int length = fis.read(buffer);
            for (int i = 0; i < length; ++i) {
                // A match may start only at the first byte or right after a newline (byte 10), so
                // the key is compared only against line starts.
                if (buffer[i] == 10 || i == 0) {
                    if (buffer[i] == 10) {
                        ++i;
                    }
                    for (int j = i; j < length; ++j) {
                        final int index = j - i;
                        if (buffer[j] != subString.charAt(index)) {
                            break;
                        }
                        if (index == subString.length() - 1) {
                            // The whole key matched, so parsing skips ahead to the first digit on
                            // that line: "MemTotal:  3841204 kB" gives 3841204.
                            return parseNumberAt(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static int parseNumberAt(final byte[] buffer, int offset) {
        for (; offset < buffer.length && buffer[offset] != 10; ++offset) {
            if (Character.isDigit(buffer[offset])) {
                int end;
                for (end = offset + 1; end < buffer.length && Character.isDigit(buffer[end]); ++end) {
                }
                // A digit run too long for an int throws NumberFormatException, which findMemValue
                // turns into 0.
                return Integer.parseInt(new String(buffer, 0, offset, end - offset));
            }
        }
        return 0;
    }

    public static long getTotalMemory() {
        if (totalMemory == 0) {
            synchronized (MemInfo.class) {
                if (totalMemory == 0) {
                    try {
                        FileInputStream mFileInputStream = new FileInputStream("/proc/meminfo");
                        try {
                            // Converts kilobytes to bytes in long arithmetic: 3841204 kB becomes
                            // 3933392896 bytes, logged as 3751 MB. A result of 0 leaves the cache
                            // empty, so the next call reads the file again.
                            totalMemory = 1024L * findMemValue("MemTotal", mFileInputStream);
                            Trace.i("MemInfo", "RAM:" + (totalMemory / 1024 / 1024) + " MB");
                        } finally {
                            StreamUtils.closeQuietly(mFileInputStream);
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return totalMemory;
    }
}
