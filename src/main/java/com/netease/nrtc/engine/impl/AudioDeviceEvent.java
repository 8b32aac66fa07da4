/*
 * Queued event that carries a device event code and a message, and delivers both to the handler's
 * onDeviceEvent when run.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class AudioDeviceEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$code;
    final String val$message;

    AudioDeviceEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int code, String message) {
        super(eventHandler);
        this.engine = engine;
        this.val$code = code;
        this.val$message = message;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The raw code is passed through mapToCode3000 first, while the message goes on unchanged.
        handler.onDeviceEvent(RtcEngineImpl.mapToCode3000(this.val$code), this.val$message);
    }
}
