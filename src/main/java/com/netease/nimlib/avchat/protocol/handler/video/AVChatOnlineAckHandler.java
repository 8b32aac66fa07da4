/*
 * Handles successful responses of packet type 12 by starting a custom network detection with the
 * server address, detect type, proxy and extra info they carry; failed responses and all other
 * packet types are ignored.
 */
package com.netease.nimlib.avchat.protocol.handler.video;

import com.netease.nimlib.avchat.NetDetectHelper;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNetDetectResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

public class AVChatOnlineAckHandler extends AbstractResponseHandler {
    private void notifyChannelInfo(AVChatNetDetectResponse response) {
        NetDetectHelper.startCustomDetect(response.getServerAddress(), response.getDetectType(), response.getProxy(), response.getExtraInfo());
    }

    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            return;
        }
        int pType = response.getPacketType();
        if (pType == 12) {
            // The cast assumes every type-12 response routed here is an AVChatNetDetectResponse.
            this.notifyChannelInfo((AVChatNetDetectResponse) response);
        }
    }
}
