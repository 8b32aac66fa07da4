package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Reports a failure to start sending voice.
 */
class RtcEngineImpl$23 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    RtcEngineImpl$23(RtcEngineImpl engine, IRtcEventHandler eventHandler) {
        this.engine = engine;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Both the code and the message are constant for this task.
        handler.onDeviceEvent(3002, "start voice send error");
    }
}
