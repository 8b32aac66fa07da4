/*
 * Shared sample counter that CpuLogTask and MemoryMonitor test to log every 30th sample.
 */
package com.netease.nrtc.monitor;

/**
 * 监控统计计数
 */
public final class MonitorCounter {
    static long sampleCount = 0;
}
