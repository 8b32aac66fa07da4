/*
 * Deferred handler task with no event data that, on dispatch, reports device event 3002 with a
 * fixed message text.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class VoiceSendErrorEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    VoiceSendErrorEvent(RtcEngineImpl engine, IRtcEventHandler handler) {
        super(handler);
        this.engine = engine;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onDeviceEvent(3002, "start voice send error");
    }
}
