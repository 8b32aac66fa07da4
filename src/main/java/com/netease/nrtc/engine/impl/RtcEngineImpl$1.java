package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.os.Handler;

import com.netease.nrtc.utility.NetworkMonitor;

/**
 * Network monitor bound to one engine; every connection-type change it detects is forwarded to
 * that engine.
 */
class RtcEngineImpl$1 extends NetworkMonitor {
    final RtcEngineImpl engine;

    RtcEngineImpl$1(RtcEngineImpl engine, Context context, Handler handler) {
        this.engine = engine;
        super(context, handler);
    }

    @Override
    public void onNetworkChanged(int connectionType) {
        // Goes through the engine's static helper so the engine decides how the change is handled.
        RtcEngineImpl.onNetworkTypeChanged(this.engine, connectionType);
    }
}
