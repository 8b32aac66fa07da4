package com.netease.nimlib.push.link.handler;

import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Login reply. On the link side it moves the link to logged in (or ends it), then the login's
 * future gets the login info or the failure code.
 */
public class FlagResponseHandler extends AbstractResponseHandler {

    /**
     * True on the link side, which owns the link state; false on the UI side.
     */
    private final boolean local;

    public FlagResponseHandler(boolean local) {
        this.local = local;
    }

    @Override
    public void handle(BaseResponse response) {
        // Only the link side calls onLoginReply and forwards what it returns; the UI side forwards
        // the response with null.
        sendResponse(response, local ? LinkClient.getInstance().onLoginReply((FlagResponse) response) : null);
    }
}
