/*
 * Queued event reporting the outcome of preloading one audio effect. Dispatch passes the effect id
 * and its result code unchanged to onAudioEffectPreload.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioEffectPreloadEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$effectId;
    final int val$result;

    AudioEffectPreloadEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int effectId, int result) {
        super(eventHandler);
        this.engine = engine;
        this.val$effectId = effectId;
        this.val$result = result;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioEffectPreload(this.val$effectId, this.val$result);
    }
}
