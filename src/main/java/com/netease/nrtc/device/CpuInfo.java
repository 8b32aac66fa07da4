/*
 * Gathers CPU details once, on the first call to getCpuFamily, and keeps them in static fields.
 * The core count and the family and feature bits come from the native DeviceUtils calls, the
 * highest per-core maximum frequency comes from sysfs, and the implementer and part codes come
 * from /proc/cpuinfo. initCpuInfo does these reads under a class lock and logs every value in one
 * trace line, so later calls only return the cached family.
 */
package com.netease.nrtc.device;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CpuInfo {
    private static int cpuCores;
    private static long maxFrequency;
    private static boolean initialized = false;
    private static int cpuFamily;
    private static long cpuFeatures;

    public static int getCpuFamily() {
        initCpuInfo();
        return cpuFamily;
    }

    /**
     * Takes the largest cpuinfo_max_freq over cores 0 to count-1. A core whose file is missing or
     * unparsable reads as 0 and never wins, so the result is 0 when no file can be read.
     */
    private static long readMaxFrequency() {
        long maxFreq = 0;
        for (int i = 0; i < DeviceUtils.getCpuCount(); i++) {
            long freq = DeviceUtils.readLongFromFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (freq > maxFreq) {
                maxFreq = freq;
            }
        }
        return maxFreq;
    }

    private static int cpuPart;
    private static int cpuImplementer;

    private static void readCpuInfo() {
        File cpuInfoFile = new File("/proc/cpuinfo");
        if (!cpuInfoFile.exists()) {
            return;
        }
        BufferedReader reader = null ;
        try {
            reader = new BufferedReader(new FileReader(cpuInfoFile));
            String ln;
            while ((ln = reader.readLine()) != null) {
                try {
                    // Integer.decode also accepts hex such as 0x41. An empty value from
                    // parseValueAfterColon throws here and is caught, so only that line is
                    // skipped.
                    if (ln.contains("CPU implementer\t:")) {
                        cpuImplementer = Integer.decode(DeviceUtils.parseValueAfterColon(ln));
                    } else if (ln.contains("CPU part\t:")) {
                        cpuPart = Integer.decode(DeviceUtils.parseValueAfterColon(ln));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
    }


    private static void initCpuInfo() {
        if (!initialized) {
            synchronized (CpuInfo.class) {
                // Checked again inside the lock so that a thread which waited on it does not
                // repeat the reads.
                if (!initialized) {
                    cpuCores = DeviceUtils.getCpuCount();
                    maxFrequency = readMaxFrequency();
                    cpuFamily = DeviceUtils.getCpuFamily();
                    cpuFeatures = DeviceUtils.getCpuFeatures();
                    CpuInfo.readCpuInfo();
                    initialized = true;
                    Trace.i("CPUInfo", "cores:" + cpuCores +
                            ", max freq:" + maxFrequency + ", arch:" + cpuFamily +
                            ", features:" + cpuFeatures + ", part:" + cpuPart + ", implementer:" + cpuImplementer);
                }
            }
        }
    }


}
