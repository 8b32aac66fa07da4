/*
 * Holds the uid, result and reason of a video subscription and hands them, in that order, to
 * onSubscribeVideoResult when dispatch runs; nothing is checked or mapped on the way.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class SubscribeVideoResultEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$result;
    final int val$reason;

    SubscribeVideoResultEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int result, int reason) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
        this.val$result = result;
        this.val$reason = reason;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onSubscribeVideoResult(this.val$uid, this.val$result, this.val$reason);
    }
}
