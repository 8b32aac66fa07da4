/*
 * Carries the outcome of a snapshot, the user's uid, a success flag and a path, all fixed at
 * construction, to onTakeSnapshotResult when dispatch runs.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class SnapshotResultEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final boolean val$success;
    final String val$path;

    SnapshotResultEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, boolean success, String path) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
        this.val$success = success;
        // The path is passed on as given, null included.
        this.val$path = path;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onTakeSnapshotResult(this.val$uid, this.val$success, this.val$path);
    }
}
