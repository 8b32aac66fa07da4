package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.packet.response.ClockResponse;
import com.netease.nimlib.packet.response.OffsetResponse;
import com.netease.nimlib.packet.response.ValueListResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

import java.util.ArrayList;

/**
 * Answers the waiting request with what its reply carries: the time of a comment
 * (ClockResponse, OffsetResponse) or the comments of messages (ValueListResponse).
 */
public class ClockHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        // Failed replies are answered with null before any type check, so every path ends the
        // waiting request.
        if (!response.isHttpOk()) {
            sendResponse(response, null);
        } else if (response instanceof ClockResponse) {
            sendResponse(response, ((ClockResponse) response).getTimestamp());
        } else if (response instanceof OffsetResponse) {
            sendResponse(response, ((OffsetResponse) response).getTimestamp());
        } else if (response instanceof ValueListResponse) {
            // A copy, so the request's answer does not share the reply's list.
            sendResponse(response, new ArrayList<>(((ValueListResponse) response).getItems()));
        } else {
            // PacketPairResponse and HeaderBodyResponse answer no request of this tree: the code only
            sendResponse(response, null);
        }
    }
}
