package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports a disconnect from the server.
 */
class RtcEngineImpl$2 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    RtcEngineImpl$2(RtcEngineImpl engine, IRtcEventHandler eventHandler) {
        this.engine = engine;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The reason code is fixed at 1 for every dispatch of this task.
        handler.onDisconnectServer(1);
    }
}
