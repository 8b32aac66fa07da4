/*
 * Second half of a CpuMonitor sample. It snapshots the first reading, reads /proc again, computes
 * app and total CPU percentages from the deltas, and publishes them only when both fall in 0-99.
 */
package com.netease.nrtc.monitor;

import java.util.ArrayList;

class CpuSampleTask implements Runnable {

    final CpuMonitor monitor;

    CpuSampleTask(CpuMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        try {
            // With no first reading both usages become 0, and those zeros are then published.
            if (monitor.totalTimes != null && monitor.totalTimes.size() > 0) {
                // Clones keep the first reading while the live lists are cleared and refilled.
                monitor.lastTotalTimes = (ArrayList) monitor.totalTimes.clone();
                monitor.lastProcessTime = monitor.processTime;
                monitor.lastIdleTimes = (ArrayList) monitor.idleTimes.clone();
                monitor.totalTimes.clear();
                monitor.idleTimes.clear();
                monitor.readProcessStat();
                // App usage is process tick delta over aggregate tick delta: 50 process ticks over
                // 1000 total ticks gives 5.
                monitor.appCpuUsage = (int) ((100.0F * (float) (monitor.processTime - monitor.lastProcessTime)) / ((float) (Long) monitor.totalTimes.get(0) - (float) (Long) monitor.lastTotalTimes.get(0)));
                // Total usage is (total delta minus idle delta) over total delta: 1000 total with
                // 700 idle gives 30.
                monitor.totalCpuUsage = (int) ((100.0F * (float) ((Long) monitor.totalTimes.get(0) - (Long) monitor.lastTotalTimes.get(0) - (Long) monitor.idleTimes.get(0) + (Long) monitor.lastIdleTimes.get(0))) / ((float) (Long) monitor.totalTimes.get(0) - (float) (Long) monitor.lastTotalTimes.get(0)));
            } else {
                monitor.appCpuUsage = 0;
                monitor.totalCpuUsage = 0;
            }
            // Any value below 0 or at 100 or above discards both, leaving the previously published
            // pair unchanged.
            if (monitor.appCpuUsage < 0 || monitor.appCpuUsage >= 100 || monitor.totalCpuUsage < 0 || monitor.totalCpuUsage >= 100) {
                return;
            }

            monitor.totalCpuPercent = monitor.totalCpuUsage;
            monitor.appCpuPercent = monitor.appCpuUsage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
