/*
 * Delivers an audio device change to onAudioDeviceChanged when dispatch runs: the device type, the
 * set of devices and a connected flag, all fixed at construction.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

import java.util.Set;

class SessionStateChangedEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final int val$deviceType;
    final Set val$devices;
    final boolean val$connected;

    SessionStateChangedEvent(RtcEngineImpl engine, IRtcEventHandler eventHandler, int deviceType, Set devices, boolean connected) {
        super(eventHandler);
        this.engine = engine;
        this.val$deviceType = deviceType;
        // Only the reference is stored, so changes the caller makes to the set before dispatch
        // show up in what the handler receives.
        this.val$devices = devices;
        this.val$connected = connected;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        handler.onAudioDeviceChanged(this.val$deviceType, this.val$devices, this.val$connected);
    }
}
