/*
 * Deferred handler task that keeps a user id and output file path, then on dispatch reports to the
 * handler that audio-video recording for that user started.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AVRecordingStartEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long uid;
    final String filePath;

    AVRecordingStartEvent(RtcEngineImpl engine, IRtcEventHandler handler, long uid,
                          String filePath) {
        super(handler);
        this.engine = engine;
        this.uid = uid;
        this.filePath = filePath;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Both values pass through unchanged.
        handler.onAVRecordingStart(uid, filePath);
    }
}
