/*
 * Runnable posted by CpuMonitor.start(): reads a core frequency, takes one CPU sample, and logs
 * the published values when MonitorCounter.sampleCount is a multiple of 30.
 */
package com.netease.nrtc.monitor;

import com.netease.yunxin.base.trace.Trace;

import java.util.Locale;

class CpuLogTask implements Runnable {

    final CpuMonitor monitor;

    CpuLogTask(CpuMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.readCpuFreq();
        monitor.sample();
        // The counter is not changed here. A value of 0 also passes the check.
        if (MonitorCounter.sampleCount % 30 == 0) {
            // scaling_cur_freq is in kHz, so 1800000 / 1000000.0 logs as "1.80" GHz.
            Trace.d("CPUMonitor",
                    String.format(Locale.US, "cpu monitor stats [total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s GHz]", monitor.totalCpuPercent, monitor.appCpuPercent, String.format(Locale.US, "%.2f", monitor.cpuFreq / 1000000.0)));
        }
    }

}
