/*
 * Deferred handler task that carries no event data and, on dispatch, tells the handler the call is
 * established.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.yunxin.base.trace.Trace;

class CallEstablishedEvent extends RtcEngineImpl.HandlerTask {

    final RtcEngineImpl engine;

    CallEstablishedEvent(RtcEngineImpl engine, IRtcEventHandler handler) {
        super(handler);
        this.engine = engine;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Logged before the callback, so the trace records the notification attempt even if the
        // handler throws.
        Trace.i("RtcEngineImpl", "notify onCallEstablished");
        handler.onCallEstablished();
    }
}
