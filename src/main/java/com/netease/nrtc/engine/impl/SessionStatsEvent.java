/*
 * Routes a session state and a stats snapshot to one of two handler callbacks, chosen in dispatch
 * by the state code given at construction.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

class SessionStatsEvent extends RtcEngineImpl.HandlerTask {
    final EngineStatsSource source;
    final int val$sessionState;
    final SessionStats val$stats;

    SessionStatsEvent(EngineStatsSource source, IRtcEventHandler eventHandler, int sessionState, SessionStats stats) {
        super(eventHandler);
        this.source = source;
        this.val$sessionState = sessionState;
        this.val$stats = stats;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // States 0 and 2 hand the snapshot to onSessionStats and state 1 to onLeaveChannel; any
        // other value, e.g. 3, calls nothing.
        switch (this.val$sessionState) {
            case 0:
            case 2:
                handler.onSessionStats(this.val$stats);
                return;
            case 1:
                handler.onLeaveChannel(this.val$stats);
                return;
            default:
                return;
        }
    }
}
