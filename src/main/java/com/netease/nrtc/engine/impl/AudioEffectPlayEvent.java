/*
 * Queued event carrying an audio effect id and a play event value. When the task dispatches, both
 * are handed unchanged, in that order, to onAudioEffectPlayEvent.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioEffectPlayEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$effectId;
    final int val$event;

    AudioEffectPlayEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int effectId, int event) {
        super(eventHandler);
        this.engine = engine;
        this.val$effectId = effectId;
        this.val$event = event;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioEffectPlayEvent(this.val$effectId, this.val$event);
    }
}
