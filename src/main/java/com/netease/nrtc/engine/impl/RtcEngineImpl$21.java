package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Forwards a new connection type to the listener.
 */
class RtcEngineImpl$21 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$connectionType;

    RtcEngineImpl$21(RtcEngineImpl engine, IRtcEventHandler eventHandler, int connectionType) {
        this.engine = engine;
        this.val$connectionType = connectionType;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The value is passed on as captured, without any mapping.
        handler.onConnectionTypeChanged(this.val$connectionType);
    }
}
