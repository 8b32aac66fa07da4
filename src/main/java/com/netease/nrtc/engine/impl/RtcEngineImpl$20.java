package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports that the video capturer has stopped.
 */
class RtcEngineImpl$20 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    RtcEngineImpl$20(RtcEngineImpl engine, IRtcEventHandler eventHandler) {
        this.engine = engine;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // This event carries no arguments.
        handler.onVideoCapturerStopped();
    }
}
