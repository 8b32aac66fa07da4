/*
 * Small device helpers that read a number from a file's first line, take the value part of a "key:
 * value" line, fetch the Android ID from system settings and make native CPU queries. Read and
 * parse failures give 0 or "" rather than exceptions.
 */
package com.netease.nrtc.device;

import android.content.Context;
import android.provider.Settings;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {

    private static int cachedCpuCount;

    public static int getCachedCpuCount() {
        // 0 marks an empty cache, so a native count of 0 is queried again on every call.
        if (cachedCpuCount == 0) {
            cachedCpuCount = getCpuCount();
        }
        return cachedCpuCount;
    }

    public static long readLongFromFile(String filePath) {
        long result = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            try {
                // Only the first line is read. An empty file gives a null line, which parseLong
                // rejects, so the result is 0, as for a missing file.
                result = parseLongOrZero(reader.readLine());
            } finally {
                StreamUtils.closeQuietly(reader);
            }
        }
        catch (FileNotFoundException e) {
            // ignored
        }
        catch (IOException e) {
            // ignored
        }
        return result;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }

    public static long parseLongOrZero(String input) {
        long result;
        try {
            result = Long.parseLong(input);
        } catch (NumberFormatException e) {
            result = 0;
            Trace.e("DeviceUtils", "parseLong error." + e);
        }
        return result;
    }

    public static String parseValueAfterColon(String text) {
        // For example, "CPU part\t: 0xd03" gives "0xd03". A value with its own colon, or nothing
        // after the colon, does not split into two parts and gives "".
        String[] parts = text.split(":");
        if (parts.length != 2) {
            return "";
        }
        return parts[1].trim();
    }

    public static native int getCpuFamily();

    public static native long getCpuFeatures();

    public static native int getCpuCount();
}
