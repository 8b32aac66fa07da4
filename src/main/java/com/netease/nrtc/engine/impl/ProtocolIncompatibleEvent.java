/*
 * Queued notice that a protocol version is incompatible. Dispatch passes the stored version number
 * unchanged to onProtocolIncompatible.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class ProtocolIncompatibleEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$protocolVersion;

    ProtocolIncompatibleEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int protocolVersion) {
        super(eventHandler);
        this.engine = engine;
        this.val$protocolVersion = protocolVersion;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onProtocolIncompatible(this.val$protocolVersion);
    }
}
