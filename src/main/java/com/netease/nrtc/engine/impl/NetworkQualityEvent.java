/*
 * Queued network quality report for one user. The uid, an integer quality value and a NetStats
 * object are stored together and handed to onNetworkQuality in one call. The stored NetStats is
 * the same reference that was passed in.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.common.statistics.NetStats;

class NetworkQualityEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final long val$uid;
    final int val$quality;
    final NetStats val$stats;

    NetworkQualityEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, long uid, int quality, NetStats stats) {
        super(eventHandler);
        this.engine = engine;
        this.val$uid = uid;
        this.val$quality = quality;
        this.val$stats = stats;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onNetworkQuality(this.val$uid, this.val$quality, this.val$stats);
    }
}
