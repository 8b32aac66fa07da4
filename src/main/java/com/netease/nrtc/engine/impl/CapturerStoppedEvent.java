/*
 * Queued notice that the video capturer stopped. It carries no data, and dispatch only calls
 * onVideoCapturerStopped.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class CapturerStoppedEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;

    CapturerStoppedEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler) {
        super(eventHandler);
        this.engine = engine;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onVideoCapturerStopped();
    }
}
