package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports that a remote uid has stopped publishing video.
 */
class RtcEngineImpl$35 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;

    RtcEngineImpl$35(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid) {
        this.engine = engine;
        this.val$uid = uid;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Only the uid is delivered with this event.
        handler.onRemoteUnpublishVideo(this.val$uid);
    }
}
