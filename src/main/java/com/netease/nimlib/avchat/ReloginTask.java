/*
 * Request task that fetches RTC config after a relogin. It carries the manager, the config for the
 * channel being rejoined and the session type. A response without an HTTP OK status is dropped;
 * otherwise handling moves to the manager's main handler through a ReloginConfigTask.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.task.RequestTask;
import com.netease.nrtc.engine.rawapi.RtcConfig;

class ReloginTask extends RequestTask {
    final AVChatManagerImpl manager;
    final int sessionType;
    final RtcConfig config;

    ReloginTask(AVChatManagerImpl manager, Session session, RtcConfig config, int sessionType) {
        super(session);
        this.manager = manager;
        this.config = config;
        this.sessionType = sessionType;
    }

    @Override
    public void onConfigResponse(BaseResponse response) {
        if (!response.isHttpOk()) {
            return;
        }

        manager.mainHandler.post(new ReloginConfigTask(this, response));
    }
}
