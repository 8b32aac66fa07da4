/*
 * Queued result of publishing video. The integer result is stored at construction and passed to
 * onPublishVideoResult when the task dispatches.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class PublishVideoResultEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$result;

    PublishVideoResultEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int result) {
        super(eventHandler);
        this.engine = engine;
        this.val$result = result;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onPublishVideoResult(this.val$result);
    }
}
