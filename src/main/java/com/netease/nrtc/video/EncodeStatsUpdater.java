/*
 * Collects encode statistics and reports them on a two-second tick that runs on a dedicated
 * HandlerThread. recordFrame stores the encode id in encodedIds and feeds the frame size to a
 * VideoRateTracker. TickTask reads these same fields after start, updates the tracker and hands
 * the id set to the listener. Both start and release first clear the tracker and ids and cancel
 * any pending tick.
 */
package com.netease.nrtc.video;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.monitor.statistics.VideoRateTracker;
import com.netease.yunxin.base.utils.LooperUtils;

import java.util.HashSet;
import java.util.Set;

public class EncodeStatsUpdater {
    Set encodedIds = new HashSet();
    EncodeStatsUpdater.TickListener listener;
    Handler handler;
    VideoRateTracker stats;
    private Runnable tickTask = new TickTask(this);

    public EncodeStatsUpdater(EncodeStatsUpdater.TickListener listener) {
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("encode_info_update");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.stats = new VideoRateTracker();
    }

    /**
     * A HashSet keeps each id once, so repeated frames with one id add nothing.
     */
    private void recordEncoded(int encodeId) {
        if(!this.encodedIds.contains(Integer.valueOf(encodeId))) {
            this.encodedIds.add(Integer.valueOf(encodeId));
        }

    }

    private void resetStats() {
        this.stats.reset();
        this.encodedIds.clear();
        this.handler.removeCallbacks(this.tickTask);
    }

    public int getStat(int bytes) {
        return this.stats.getBitrateKbps(bytes);
    }

    public void start() {
        // Pending ticks are removed first, so calling start a second time leaves one two-second
        // cycle, not two.
        this.resetStats();
        this.handler.postDelayed(this.tickTask, 2000L);
    }

    public void recordFrame(int encodeId, int size) {
        this.recordEncoded(encodeId);
        this.stats.record(encodeId, size);
    }

    public void release() {
        this.resetStats();
        LooperUtils.quitSafely(this.handler);
    }

    public interface TickListener {
        void onTick(Set encodedIds);
    }
}
