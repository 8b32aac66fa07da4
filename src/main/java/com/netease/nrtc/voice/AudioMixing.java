/*
 * Tracks the progress of audio mixing and throttles reports. While playing, updatePosition records
 * the position and duration and returns true at most once per 300 ms when either has changed since
 * the last report. start and stop both reset the state, with -1 marking an unknown position and
 * duration.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.utility.ElapsedTimeUtil;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class AudioMixing {
    private boolean playing;
    private boolean pendingReport;
    private long position;
    private long duration;
    private long lastReportTime;

    AudioMixing() {
        reset();
    }

    private void reset() {
        position = -1;
        duration = -1;

        lastReportTime = 0;
        pendingReport = false;
        playing = false;
    }

    boolean isPlaying() {
        return playing;
    }

    boolean updatePosition(long pos, long dur) {
        // Nothing is recorded unless start was called.
        if (!playing) {
            return false;
        }
        boolean updated = position != pos || duration != dur;
        position = pos;
        duration = dur;
        pendingReport |= updated;

        final int now = ElapsedTimeUtil.getElapsedMillis();
        // Example: a change at now=1000 with lastReportTime=0 reports. Another change at 1200
        // stays pending until the first call after 1300.
        boolean finalUpdate = pendingReport && now - lastReportTime > 300;
        if (finalUpdate) {
            lastReportTime = now;
            pendingReport = false;
        }
        return finalUpdate;
    }

    void start() {
        reset();
        playing = true;
    }

    void stop() {
        reset();
    }

    @Keep
    public long getCurrentMs() {
        // After a reset, -1/1000 gives 0 in integer division.
        return position / 1000;
    }

    @Keep
    public long getDurationMs() {
        return duration / 1000;
    }
}
