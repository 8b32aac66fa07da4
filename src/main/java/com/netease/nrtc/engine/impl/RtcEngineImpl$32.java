package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports the result of a video subscription for one uid, along with a reason code.
 */
class RtcEngineImpl$32 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$result;
    final int val$reason;

    RtcEngineImpl$32(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int result, int reason) {
        this.engine = engine;
        this.val$uid = uid;
        this.val$result = result;
        this.val$reason = reason;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The result and reason codes are forwarded without any mapping.
        handler.onSubscribeVideoResult(this.val$uid, this.val$result, this.val$reason);
    }
}
