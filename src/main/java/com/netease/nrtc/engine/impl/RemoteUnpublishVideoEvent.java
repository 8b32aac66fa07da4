/*
 * Carries a remote user's uid, fixed at construction, to the handler's onRemoteUnpublishVideo
 * callback when dispatch runs, passing it on unchanged.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class RemoteUnpublishVideoEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;

    RemoteUnpublishVideoEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onRemoteUnpublishVideo(this.val$uid);
    }
}
