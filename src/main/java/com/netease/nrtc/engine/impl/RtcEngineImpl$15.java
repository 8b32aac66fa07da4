package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports the measured video frame rate for one uid.
 */
class RtcEngineImpl$15 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$fps;

    RtcEngineImpl$15(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int fps) {
        this.engine = engine;
        this.val$uid = uid;
        this.val$fps = fps;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Frame rate and uid are forwarded exactly as they were captured.
        handler.onVideoFpsReported(this.val$uid, this.val$fps);
    }
}
