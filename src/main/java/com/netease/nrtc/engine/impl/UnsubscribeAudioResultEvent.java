package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Deferred handler task that keeps a result code from an audio unsubscribe request and hands it
 * unchanged to onUnsubscribeAudioResult when dispatched.
 */
class UnsubscribeAudioResultEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int code;

    UnsubscribeAudioResultEvent(RtcEngineImpl engine, IRtcEventHandler handler, int code) {
        super(handler);
        this.engine = engine;
        this.code = code;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onUnsubscribeAudioResult(code);
    }
}
