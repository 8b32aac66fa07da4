package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.internal.LoginResInfo;

/**
 * Reports the result of joining a channel, including the names of the recording files.
 */
class RtcEngineImpl$3 extends RtcEngineImpl.HandlerTask {
    final RtcEngineImpl engine;
    final LoginResInfo val$loginInfo;
    final int val$joinType;

    RtcEngineImpl$3(RtcEngineImpl engine, IRtcEventHandler eventHandler, LoginResInfo loginInfo, int joinType) {
        this.engine = engine;
        this.val$loginInfo = loginInfo;
        this.val$joinType = joinType;
        super(eventHandler);
    }

    @Override
    void dispatch(IRtcEventHandler handler) {
        // The code is cast from long to int, so any value outside the int range is truncated.
        handler.onJoinedChannel((int) this.val$loginInfo.getCode(), this.val$loginInfo.getRecordAudioFileName(), this.val$loginInfo.getRecordVideoFileName(), this.val$joinType);
    }
}
