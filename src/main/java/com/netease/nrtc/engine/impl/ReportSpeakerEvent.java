/*
 * Forwards a total volume and a status, both fixed at construction, to onReportSpeaker together
 * with the engine's userIds and userStates.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

class ReportSpeakerEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$totalVolume;
    final int val$status;

    ReportSpeakerEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int totalVolume, int status) {
        super(eventHandler);
        this.engine = engine;
        this.val$totalVolume = totalVolume;
        this.val$status = status;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The two user arrays are read from the engine when dispatch runs rather than captured at
        // construction, so the handler sees their contents at that moment.
        handler.onReportSpeaker(this.val$totalVolume, this.engine.userIds, this.engine.userStates, this.val$status);
    }
}
