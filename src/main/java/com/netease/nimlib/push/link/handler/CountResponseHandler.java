/*
 * Handles the heartbeat reply by telling the link client that its heartbeat was answered; the
 * reply's body is not looked at.
 */
package com.netease.nimlib.push.link.handler;

import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.response.ResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Heartbeat reply: the link is alive.
 */
public class CountResponseHandler extends ResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        LinkClient.getInstance().onHeartbeatReply();
    }
}
