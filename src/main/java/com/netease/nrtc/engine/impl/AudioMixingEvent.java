/*
 * Queued audio mixing event. Its stored code is remapped through mapToCode3100 at dispatch time,
 * before onAudioMixingEvent receives it.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioMixingEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$code;

    AudioMixingEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int code) {
        super(eventHandler);
        this.engine = engine;
        this.val$code = code;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioMixingEvent(RtcEngineImpl.mapToCode3100(this.val$code));
    }
}
