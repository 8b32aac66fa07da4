/*
 * Pushes CPU, battery, core-count and memory figures to the profile sink, unless the backend is a
 * stub. CPU data comes from a top dump file when one exists, else from the caller's percentage.
 */
package com.netease.nrtc.monitor;

import com.netease.nrtc.profile.ProfileManager;

import java.util.List;

public class MonitorReporter {

    private BatteryMonitor batteryMonitor;

    public synchronized void report(int systemCpuUsage, long appMemoryUsage, long systemAvailableMemory) {
        if (ProfileManager.getBackend().isStub()) {
            return;
        }
        // Registration delivers the sticky battery intent asynchronously, so a report reads what
        // the previous report's registration delivered, and on the first report the level may
        // still be 0.
        if (batteryMonitor == null) {
            batteryMonitor = new BatteryMonitor();
        }
        batteryMonitor.start();

        // When this file exists, its totals and thread rows replace systemCpuUsage.
        CpuInfoReader.CpuInfo cpu = CpuInfoReader.readCpuInfo("/mnt/sdcard/cpu/top");
        if (cpu != null) {
            ProfileManager.getSink().setCpu(cpu.getCpu());
            int count = 0;
            StringBuilder sb = new StringBuilder();
            for (CpuInfoReader.CpuThreadInfo info : (List<CpuInfoReader.CpuThreadInfo>) cpu.getThreads()) {
                if (sb.length() != 0) {
                    sb.append(',');
                }
                // Each entry adds a name and a two-decimal fraction to the comma-separated string,
                // such as "a,0.03".
                sb.append(String.format("%s,%.2f", info.getName(), info.getCpuUsage()));
                count++;
                // The break follows the fifth thread, so at most five are reported.
                if (count > 4) {
                    break;
                }
            }
            ProfileManager.getSink().setCpuThread(sb.toString());
        } else {
            // Percent to fraction: 35 becomes 0.35.
            ProfileManager.getSink().setCpu((float) systemCpuUsage / 100);
        }
        ProfileManager.getSink().setCpuCoreCount(Runtime.getRuntime().availableProcessors());
        ProfileManager.getSink().setBattery(batteryMonitor.getLevel());
        ProfileManager.getSink().setTemperature(batteryMonitor.getTemperature());
        ProfileManager.getSink().setMemoryUsage((int) appMemoryUsage);
        // The cast applies before the shift, so 3072 MB becomes 3072 << 10 = 3145728 KB.
        ProfileManager.getSink().setAvailableMemory((int) systemAvailableMemory << 10);
    }
}
