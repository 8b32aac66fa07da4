package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports the result of unpublishing video.
 */
class RtcEngineImpl$31 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$result;

    RtcEngineImpl$31(RtcEngineImpl engine, IRtcEventHandler eventHandler, int result) {
        this.engine = engine;
        this.val$result = result;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The result code is passed through unchanged.
        handler.onUnpublishVideoResult(this.val$result);
    }
}
