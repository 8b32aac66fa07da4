/*
 * Queued report of a changed video frame size for one user. Dispatch passes the uid, width, height
 * and rotation, in that order and as captured at construction, to onVideoFrameResolutionChanged.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class FrameResolutionEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$width;
    final int val$height;
    final int val$rotation;

    FrameResolutionEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int width, int height, int rotation) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
        this.val$width = width;
        this.val$height = height;
        this.val$rotation = rotation;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onVideoFrameResolutionChanged(this.val$uid, this.val$width, this.val$height, this.val$rotation);
    }
}
