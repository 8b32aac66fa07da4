/*
 * Deferred handler task that keeps the id of a user who joined and passes it to the handler's
 * onUserJoined when dispatched.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class UserJoinedEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long uid;

    UserJoinedEvent(RtcEngineImpl engine, IRtcEventHandler handler, long uid) {
        super(handler);
        this.engine = engine;
        this.uid = uid;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onUserJoined(uid);
    }
}
