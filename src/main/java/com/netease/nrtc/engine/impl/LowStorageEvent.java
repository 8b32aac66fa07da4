/*
 * Queued low storage warning. The available byte count captured at construction is handed
 * unchanged to onLowStorageSpaceWarning.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class LowStorageEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$availableBytes;

    LowStorageEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long availableBytes) {
        super(eventHandler);
        this.engine = engine;
        this.val$availableBytes = availableBytes;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onLowStorageSpaceWarning(this.val$availableBytes);
    }
}
