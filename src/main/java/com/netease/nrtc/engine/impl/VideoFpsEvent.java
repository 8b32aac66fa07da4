/*
 * Reports one user's frame rate: the uid and fps given at construction go unchanged to
 * onVideoFpsReported when dispatch runs, with no range check on fps.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class VideoFpsEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$fps;

    VideoFpsEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int fps) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
        this.val$fps = fps;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onVideoFpsReported(this.val$uid, this.val$fps);
    }
}
