package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports an audio mixing event after mapping its code to the public event codes.
 */
class RtcEngineImpl$25 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$code;

    RtcEngineImpl$25(RtcEngineImpl engine, IRtcEventHandler eventHandler, int code) {
        this.engine = engine;
        this.val$code = code;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The raw code never reaches the listener; only the mapped code does.
        handler.onAudioMixingEvent(RtcEngineImpl.mapAudioMixingEventCode(this.val$code));
    }
}
