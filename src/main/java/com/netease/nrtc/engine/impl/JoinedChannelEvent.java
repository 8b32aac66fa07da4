/*
 * Deferred handler task that keeps a login result object and a separate result code. On dispatch
 * it unpacks the code and both recording file names from the login result into onJoinedChannel.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.internal.LoginResInfo;

class JoinedChannelEvent extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final LoginResInfo loginInfo;
    final int result;

    JoinedChannelEvent(RtcEngineImpl engine, IRtcEventHandler handler,
                       LoginResInfo info, int result) {
        super(handler);
        this.engine = engine;
        this.loginInfo = info;
        this.result = result;
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // loginInfo must be non-null by dispatch time, since its getters are called directly; the
        // result argument is passed last.
        handler.onJoinedChannel((int) loginInfo.getCode(),
                loginInfo.getRecordAudioFileName(), loginInfo.getRecordVideoFileName(),
                result);
    }
}
