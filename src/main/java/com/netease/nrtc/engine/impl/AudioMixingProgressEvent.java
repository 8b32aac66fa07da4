/*
 * Queued progress report for audio mixing. The current and total values are stored as longs and
 * passed unchanged, in that order, to onAudioMixingProgressUpdated.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioMixingProgressEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$current;
    final long val$total;

    AudioMixingProgressEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long current, long total) {
        super(eventHandler);
        this.engine = engine;
        this.val$current = current;
        this.val$total = total;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioMixingProgressUpdated(this.val$current, this.val$total);
    }
}
