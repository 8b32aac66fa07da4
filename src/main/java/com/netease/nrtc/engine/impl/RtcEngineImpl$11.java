package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports that the other side uses a protocol version this client cannot work with.
 */
class RtcEngineImpl$11 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$protocolVersion;

    RtcEngineImpl$11(RtcEngineImpl engine, IRtcEventHandler eventHandler, int protocolVersion) {
        this.engine = engine;
        this.val$protocolVersion = protocolVersion;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Passes the captured version number through unchanged.
        handler.onProtocolIncompatible(this.val$protocolVersion);
    }
}
