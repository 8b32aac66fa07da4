/*
 * Estimates total and app CPU percentages from /proc. sample() records this process's CPU ticks
 * and the /proc/stat counters, then posts CpuSampleTask 15 ms later to read again and turn the
 * difference into percentages. readCpuFreq() keeps the last positive frequency read from a
 * randomly chosen core. start() posts one CpuLogTask that performs both steps. On Oreo or higher,
 * sample() returns at once, so the percentages keep their last values, initially 0.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class CpuMonitor {
    int totalCpuPercent = 0; // 总体cpu使用率=app使用+系统使用
    int appCpuUsage; // app使用cpu计算值
    int appCpuPercent = 0; // app使用cpu
    int totalCpuUsage; // 总体cpu使用计算值 = app使用+系统使用
    long cpuFreq = 0; // cpu当前频率
    long processTime; // app占用cpu的时间
    long lastProcessTime; //上次app使用cpu
    /**
     * These four lists run in parallel with /proc/stat's cpu lines. Index 0 is the aggregate "cpu"
     * line, and later indexes are the per-core lines.
     */
    ArrayList totalTimes; // cpu各个内核使用时间总和
    ArrayList idleTimes; // cpu各个内核空闲时间总和
    ArrayList lastTotalTimes; //上次的cpu使用时间总和
    ArrayList lastIdleTimes; //上次的cpu空闲时间总和
    private String statPath;
    private final Handler handler;
    private Random random = new Random();
    private StringBuilder builder = new StringBuilder();

    CpuMonitor() {
        totalTimes = new ArrayList();
        idleTimes = new ArrayList();
        lastTotalTimes = new ArrayList();
        lastIdleTimes = new ArrayList();
        int myPid = Process.myPid();
        // Per-process stat path for this pid.
        this.statPath = "/proc/" + myPid + "/stat";
        this.handler = SharedHandlerThread.getMiscThread().getHandler();
    }

    final void readProcessStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(this.statPath));
            builder.setLength(0);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            // The file is split on single spaces. Indexes 13 to 16 are utime, stime, cutime and
            // cstime, all in clock ticks.
            String[] procstatLine = builder.toString().split(" ");
            processTime = Long.parseLong(procstatLine[13]) + Long.parseLong(procstatLine[14])
                    + Long.parseLong(procstatLine[15]) + Long.parseLong(procstatLine[16]);
        } catch (FileNotFoundException e) {
            Trace.w("CPUMonitor", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        // The system counters are read right after the process counters, so both belong to the
        // same moment.
        readSystemStat();
    }

    private void readSystemStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));

            String line;
            // Reading stops at the first line not starting with "cpu", which collects the
            // aggregate line and the per-core lines.
            while ((line = reader.readLine()) != null && line.startsWith("cpu")) {
                String[] toks = line.split("\\s+");
                // Field 4 is idle. The total adds fields 1 through 7: user, nice, system, idle,
                // iowait, irq and softirq.
                idleTimes.add(Long.parseLong(toks[4]));
                totalTimes.add(Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                        + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[5])
                        + Long.parseLong(toks[7]));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
    }

    final void sample() {
        if (Compatibility.runningOnOreoOrHigher()) {
            return;
        }
        // The lists are cleared first so that index 0 holds this read's aggregate line and not an
        // older one.
        idleTimes.clear();
        totalTimes.clear();
        this.readProcessStat();

        // The second reading 15 ms later supplies the deltas.
        ThreadUtils.runOnThreadDelay(this.handler, new CpuSampleTask(this), 15L);

    }

    final void readCpuFreq() {
        // Picks a core index in [0, cached core count). A result of 0 or less keeps the previous
        // frequency.
        String fileName = "/sys/devices/system/cpu/cpu" + random.nextInt(DeviceUtils.getCachedCpuCount()) + "/cpufreq/scaling_cur_freq";
        long result = DeviceUtils.readLongFromFile(fileName);
        if (result > 0) {
            cpuFreq = result;
        }
    }

    public synchronized void start() {
        // Posts one CpuLogTask onto the misc handler.
        ThreadUtils.runOnThread(this.handler, new CpuLogTask(this));
    }

    public synchronized int getTotalCpuUsage() {
        return totalCpuPercent;
    }

    public synchronized int getAppCpuUsage() {
        return appCpuPercent;
    }

    public synchronized long getCpuFreq() {
        return cpuFreq;
    }
}
