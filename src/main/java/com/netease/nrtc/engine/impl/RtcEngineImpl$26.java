package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports audio mixing progress as a current position and a total.
 */
class RtcEngineImpl$26 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$current;
    final long val$total;

    RtcEngineImpl$26(RtcEngineImpl engine, IRtcEventHandler eventHandler, long current, long total) {
        this.engine = engine;
        this.val$current = current;
        this.val$total = total;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Both values are forwarded as given, with no normalisation or check that current does not
        // exceed total.
        handler.onAudioMixingProgressUpdated(this.val$current, this.val$total);
    }
}
