package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Device event task that uses toDeviceEventCode to map its code, unlike task $14, which uses a
 * different mapper.
 */
class RtcEngineImpl$22 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$code;
    final String val$message;

    RtcEngineImpl$22(RtcEngineImpl engine, IRtcEventHandler eventHandler, int code, String message) {
        this.engine = engine;
        this.val$code = code;
        this.val$message = message;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Only the code is translated; the message text is passed through unchanged.
        handler.onDeviceEvent(RtcEngineImpl.toDeviceEventCode(this.val$code), this.val$message);
    }
}
