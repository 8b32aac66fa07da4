/*
 * Queued notice that a first video frame is available for one user id, which dispatch passes to
 * onFirstVideoFrameAvailable.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class FirstVideoFrameAvailableEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;

    FirstVideoFrameAvailableEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onFirstVideoFrameAvailable(this.val$uid);
    }
}
