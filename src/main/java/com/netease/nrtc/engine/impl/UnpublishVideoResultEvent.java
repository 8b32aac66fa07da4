/*
 * Passes one result code, fixed at construction, unchanged to onUnpublishVideoResult when dispatch
 * runs; unlike the subscribe results it carries no uid or reason.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class UnpublishVideoResultEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$result;

    UnpublishVideoResultEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int result) {
        super(eventHandler);
        this.engine = engine;
        this.val$result = result;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onUnpublishVideoResult(this.val$result);
    }
}
