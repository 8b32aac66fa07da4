package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.packet.response.CounterResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Answers the waiting request with what its reply carries: a time (CounterResponse).
 */
public class CounterRecordHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        // Every branch answers, so the waiting request always ends; failures and other types get
        // null.
        if (!response.isHttpOk()) {
            sendResponse(response, null);
        } else if (response instanceof CounterResponse) {
            sendResponse(response, ((CounterResponse) response).getTimestamp());
        } else {
            // RecordResponse and TimedRecordResponse answer no request of this tree: the code only
            sendResponse(response, null);
        }
    }
}
