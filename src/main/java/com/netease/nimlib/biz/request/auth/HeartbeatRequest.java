package com.netease.nimlib.biz.request.auth;

import com.netease.nimlib.biz.request.Session;

/**
 * Heartbeat, 2/1, with no body. The reply is CountResponse.
 */
public class HeartbeatRequest extends Session {

    @Override
    public byte getServiceId() {
        // Service 2 is shared with login and kick; the command tells them apart.
        return 2;
    }

    @Override
    public byte getCommandId() {
        return 1;
    }
}
