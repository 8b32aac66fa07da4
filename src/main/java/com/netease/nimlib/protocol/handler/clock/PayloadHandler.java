package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.packet.response.CodeResponse;
import com.netease.nimlib.packet.response.PayloadListResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Answers the waiting request with what its reply carries: a count (CodeResponse) or the payloads
 * of a range (PayloadListResponse).
 */
public class PayloadHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            sendResponse(response, null);
        } else if (response instanceof CodeResponse) {
            sendResponse(response, ((CodeResponse) response).getCode3());
        } else if (response instanceof PayloadListResponse) {
            sendResponse(response, ((PayloadListResponse) response).getPayloads());
        } else {
            // PayloadResponse and SinglePayloadResponse answer no request of this tree: the code only
            sendResponse(response, null);
        }
    }
}
