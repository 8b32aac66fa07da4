package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Warns that storage space is running low and gives the remaining byte count.
 */
class RtcEngineImpl$34 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$availableBytes;

    RtcEngineImpl$34(RtcEngineImpl engine, IRtcEventHandler eventHandler, long availableBytes) {
        this.engine = engine;
        this.val$availableBytes = availableBytes;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The byte count passes through as a long, so values are not truncated.
        handler.onLowStorageSpaceWarning(this.val$availableBytes);
    }
}
