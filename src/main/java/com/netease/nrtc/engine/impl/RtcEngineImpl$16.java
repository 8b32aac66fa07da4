package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Signals that the first video frame from one uid has been rendered.
 */
class RtcEngineImpl$16 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;

    RtcEngineImpl$16(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid) {
        this.engine = engine;
        this.val$uid = uid;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // This is a separate event from frame availability, which is task $13.
        handler.onFirstVideoFrameRendered(this.val$uid);
    }
}
