/*
 * Deferred handler task that keeps a disconnect code from construction and hands it, unchanged, to
 * the handler's onDisconnectServer when dispatched.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class DisconnectServerEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int code;

    DisconnectServerEvent(RtcEngineImpl engine, IRtcEventHandler handler, int code) {
        super(handler);
        this.engine = engine;
        this.code = code;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onDisconnectServer(code);
    }
}
