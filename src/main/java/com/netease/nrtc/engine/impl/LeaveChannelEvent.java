/*
 * Deferred handler task that, on dispatch, reports leaving the channel together with a newly
 * built, default-constructed SessionStats.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

class LeaveChannelEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    LeaveChannelEvent(RtcEngineImpl engine, IRtcEventHandler handler) {
        super(handler);
        this.engine = engine;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The stats object is created here at dispatch and is not filled from any engine state.
        handler.onLeaveChannel(new SessionStats());
    }
}
