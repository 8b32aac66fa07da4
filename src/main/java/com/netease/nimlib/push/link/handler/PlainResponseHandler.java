package com.netease.nimlib.push.link.handler;

import com.netease.nimlib.protocol.frame.two.ServerInfoResponse;
import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.response.ResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * The server removed this client, 2/5: code2 is the reason (1: another client of the account),
 * count the type of the client that removed it, message the server's words.
 */
public class PlainResponseHandler extends ResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        // This cast holds only while the handler is registered for ServerInfoResponse; any other
        // response type throws ClassCastException.
        ServerInfoResponse kicked = (ServerInfoResponse) response;
        LinkClient.getInstance().onKicked(kicked.getCode2(), kicked.getCount(), kicked.getMessage());
    }
}
