package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Deferred handler task that keeps a remote user id and that user's published video layers,
 * forwarding both to onRemotePublishVideo on dispatch.
 */
class RemotePublishVideoEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long uid;
    final int[] layers;

    RemotePublishVideoEvent(RtcEngineImpl engine, IRtcEventHandler handler, long uid, int[] layers) {
        super(handler);
        this.engine = engine;
        this.uid = uid;
        // Keeps the caller's array reference, so changes made to it before dispatch are visible to
        // the handler.
        this.layers = layers;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onRemotePublishVideo(uid, layers);
    }
}
