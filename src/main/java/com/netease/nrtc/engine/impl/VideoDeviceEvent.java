package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

/**
 * Device event task that uses mapToCode1000 to map its code, unlike AudioDeviceEvent, which uses a
 * different mapper.
 */
class VideoDeviceEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    /**
     * Holds the raw code; the listener only ever sees it after mapToCode1000 in dispatch.
     */
    final int val$code;
    final String val$message;

    VideoDeviceEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int code, String message) {
        super(eventHandler);
        this.engine = engine;
        this.val$code = code;
        this.val$message = message;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // Only the code is translated; the message text is passed through unchanged.
        handler.onDeviceEvent(RtcEngineImpl.mapToCode1000(this.val$code), this.val$message);
    }
}
