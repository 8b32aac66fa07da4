package com.netease.nimlib.push.link.handler;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Sync state. The link side marks the SDK ready when the sync is done (4/2) and not ready while it
 * runs (4/1); the UI side passes the code on to a waiting request.
 */
public class SimpleResponseHandler extends AbstractResponseHandler {

    private final boolean local;

    public SimpleResponseHandler(boolean local) {
        this.local = local;
    }

    @Override
    public void handle(BaseResponse response) {
        if (local) {
            // Packet type 2 (sync done) marks ready; type 1, or any other type, marks not ready.
            SdkState.setReady(response.getPacketType() == 2);
        } else {
            // The UI side never touches SdkState.
            sendResponse(response, null);
        }
    }
}
