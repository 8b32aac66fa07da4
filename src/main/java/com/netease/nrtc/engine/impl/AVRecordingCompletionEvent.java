/*
 * Deferred handler task that keeps a user id and recording file path from construction, then on
 * dispatch reports completion of that user's audio-video recording to the handler's
 * onAVRecordingCompletion.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AVRecordingCompletionEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long uid;
    final String filePath;

    AVRecordingCompletionEvent(RtcEngineImpl engine, IRtcEventHandler handler, long uid,
                               String filePath) {
        super(handler);
        this.engine = engine;
        this.uid = uid;
        this.filePath = filePath;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Passes the values exactly as they were captured.
        handler.onAVRecordingCompletion(uid, filePath);
    }
}
