/*
 * Deferred handler task that keeps an audio recording file path and forwards it unchanged to the
 * handler's onAudioRecordingStart when dispatched.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioRecordingStartEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final String filePath;

    AudioRecordingStartEvent(RtcEngineImpl engine, IRtcEventHandler handler, String filePath) {
        super(handler);
        this.engine = engine;
        this.filePath = filePath;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioRecordingStart(filePath);
    }
}
