/*
 * Measures the bytes this app's uid sent and received since the last reset, using the per-uid
 * TrafficStats counters. Each sampleTraffic() call adds the difference from the previous reading,
 * and every 30th monitor sample the totals are logged in KB.
 */
package com.netease.nrtc.monitor;

import android.net.TrafficStats;

import com.netease.yunxin.base.trace.Trace;

import java.util.Locale;

public class TrafficMonitor {

    private long lastTx;
    private long lastRx;
    private long currentTx;
    private long currentRx;
    private long txTotal;
    private long rxTotal;
    private int uid;
    private int sampleCount;
    private boolean started;

    public TrafficMonitor() {
        started = false;
        sampleCount = 0;
        uid = android.os.Process.myUid();
    }

    private long readRxBytes() {
        return TrafficStats.getUidRxBytes(uid);
    }

    private long readTxBytes() {
        return TrafficStats.getUidTxBytes(uid);
    }

    private long getTxKb() {
        // Integer division, so 2047 bytes report as 1 KB.
        return txTotal / 1024;
    }

    private long getRxKb() {
        return rxTotal / 1024;
    }

    public void reset() {
        started = false;
        txTotal = 0;
        rxTotal = 0;
        lastRx = 0;
        currentRx = 0;
        lastTx = 0;
        currentTx = 0;
    }

    public void sampleTraffic() {
        // The first sample after construction or reset() only records a baseline, so traffic
        // before it is never counted.
        if (!started) {
            lastRx = readRxBytes();
            lastTx = readTxBytes();
            started = true;
        } else {
            currentRx = readRxBytes();
            currentTx = readTxBytes();
            // When the baseline reading is UNSUPPORTED, the total is set to that value instead of
            // accumulating differences.
            if (lastRx == TrafficStats.UNSUPPORTED) {
                rxTotal = TrafficStats.UNSUPPORTED;
            } else {
                rxTotal += (currentRx - lastRx);
            }
            if (lastTx == TrafficStats.UNSUPPORTED) {
                txTotal = TrafficStats.UNSUPPORTED;
            } else {
                txTotal += (currentTx - lastTx);
            }
            lastRx = currentRx;
            lastTx = currentTx;
        }
        // Uses the counter that RtcStatsMonitor.tick() increments, not this class's own
        // sampleCount.
        if (MonitorCounter.sampleCount % 30 == 0) {
            Trace.i("Monitor", String.format(Locale.US, "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]", getRxKb(), getTxKb()));
        }
    }
}
