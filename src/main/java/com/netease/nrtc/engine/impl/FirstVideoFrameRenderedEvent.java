/*
 * Queued notice that the first video frame for one user id was rendered. The uid is the only value
 * it carries to the handler.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class FirstVideoFrameRenderedEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;

    FirstVideoFrameRenderedEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // This is a separate event from frame availability, which is FirstVideoFrameAvailableEvent.
        handler.onFirstVideoFrameRendered(this.val$uid);
    }
}
