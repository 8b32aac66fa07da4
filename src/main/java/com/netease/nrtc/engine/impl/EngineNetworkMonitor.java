package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.os.Handler;

import com.netease.nrtc.utility.NetworkMonitor;

/**
 * Orientation monitor bound to one engine; every rotation change it detects is forwarded to
 * that engine.
 */
class EngineNetworkMonitor extends NetworkMonitor {
    final RtcEngineImpl engine;

    EngineNetworkMonitor(RtcEngineImpl engine, Context context, Handler handler) {
        super(context, handler);
        this.engine = engine;
    }

    /**
     * The orientation value goes to setVideoMode unchanged, on whatever thread NetworkMonitor
     * calls this from.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // Goes through the engine so the engine decides how the change is handled.
        this.engine.setVideoMode(orientation);
    }
}
