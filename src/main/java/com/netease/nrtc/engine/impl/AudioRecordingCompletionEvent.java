/*
 * Deferred handler task that keeps only a file path, because audio recording completion is not
 * tied to a user id, and forwards it to onAudioRecordingCompletion on dispatch.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioRecordingCompletionEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final String filePath;

    AudioRecordingCompletionEvent(RtcEngineImpl engine, IRtcEventHandler handler,
                                  String filePath) {
        super(handler);
        this.engine = engine;
        this.filePath = filePath;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioRecordingCompletion(filePath);
    }
}
