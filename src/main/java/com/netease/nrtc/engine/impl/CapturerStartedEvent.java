/*
 * Queued result of starting the video capturer. The started flag is passed as it is, true or
 * false, to onVideoCapturerStarted.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class CapturerStartedEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final boolean val$started;

    CapturerStartedEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, boolean started) {
        super(eventHandler);
        this.engine = engine;
        this.val$started = started;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onVideoCapturerStarted(this.val$started);
    }
}
