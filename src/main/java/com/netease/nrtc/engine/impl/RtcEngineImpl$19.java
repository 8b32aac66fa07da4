package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports whether the video capturer managed to start.
 */
class RtcEngineImpl$19 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final boolean val$started;

    RtcEngineImpl$19(RtcEngineImpl engine, IRtcEventHandler eventHandler, boolean started) {
        this.engine = engine;
        this.val$started = started;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // A false value means the start attempt failed.
        handler.onVideoCapturerStarted(this.val$started);
    }
}
