/*
 * Queued notice of a changed connection type. The integer type is stored at construction and
 * handed unchanged to onConnectionTypeChanged.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class ConnectionTypeEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$connectionType;

    ConnectionTypeEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int connectionType) {
        super(eventHandler);
        this.engine = engine;
        this.val$connectionType = connectionType;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onConnectionTypeChanged(this.val$connectionType);
    }
}
