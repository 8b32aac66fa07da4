/*
 * Deferred handler task that keeps a departing user's id, the statistics object and a reason code,
 * and forwards all three to onUserLeave on dispatch.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.common.statistics.RtcStats;

class UserLeaveEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long uid;
    final RtcStats stats;
    final int reason;

    UserLeaveEvent(RtcEngineImpl engine, IRtcEventHandler handler, long uid,
                   RtcStats stats, int reason) {
        super(handler);
        this.engine = engine;
        this.uid = uid;
        this.stats = stats;
        this.reason = reason;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The stats reference captured at construction is passed as-is, so the handler sees any
        // changes made to it since then.
        handler.onUserLeave(uid, stats, reason);
    }
}
