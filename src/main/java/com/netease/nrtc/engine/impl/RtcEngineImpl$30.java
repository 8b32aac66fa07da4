package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports the result of publishing video.
 */
class RtcEngineImpl$30 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$result;

    RtcEngineImpl$30(RtcEngineImpl engine, IRtcEventHandler eventHandler, int result) {
        this.engine = engine;
        this.val$result = result;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The result code is passed through unchanged.
        handler.onPublishVideoResult(this.val$result);
    }
}
