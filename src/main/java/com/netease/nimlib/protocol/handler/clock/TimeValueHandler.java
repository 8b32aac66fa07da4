/*
 * Converts a reply into the value its waiting request expects. That is a pin list with its
 * timestamp and flag, a single pin as key and notice, or a bare timestamp. A failed reply answers
 * null. The reply's class alone picks the branch, and each branch reads only that class's getters.
 */
package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.message.PinSyncResponseOption;
import com.netease.nimlib.message.PinSyncResponseWrapper;
import com.netease.nimlib.packet.response.FlaggedListResponse;
import com.netease.nimlib.packet.response.KeyNoticeAckResponse;
import com.netease.nimlib.packet.response.KeyNoticeResponse;
import com.netease.nimlib.packet.response.KeyedNoticeResponse;
import com.netease.nimlib.packet.response.RevisionResponse;
import com.netease.nimlib.packet.response.TickResponse;
import com.netease.nimlib.packet.response.TimestampResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

/**
 * Answers the waiting request with what its reply carries: a session's pins (FlaggedListResponse),
 * one pinned message (the key-and-notice replies) or a time.
 */
public class TimeValueHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        // The status check comes first, so a failed reply of any class answers null without its
        // fields being read.
        if (!response.isHttpOk()) {
            sendResponse(response, null);
        } else if (response instanceof FlaggedListResponse) {
            FlaggedListResponse pins = (FlaggedListResponse) response;
            // The wrapper takes the reply's timestamp, flag and item list, in that order.
            sendResponse(response, new PinSyncResponseWrapper(pins.getTimestamp(), pins.getFlag(), pins.getItems()));
        } else if (response instanceof KeyNoticeResponse) {
            KeyNoticeResponse pin = (KeyNoticeResponse) response;
            // Three reply classes carry one pin. KeyNoticeResponse names its key getter
            // getMessageKey, while the other two use getKey. All three answer with the same
            // PinSyncResponseOption shape.
            sendResponse(response, new PinSyncResponseOption(pin.getMessageKey(), pin.getNotice()));
        } else if (response instanceof KeyNoticeAckResponse) {
            KeyNoticeAckResponse pin = (KeyNoticeAckResponse) response;
            sendResponse(response, new PinSyncResponseOption(pin.getKey(), pin.getNotice()));
        } else if (response instanceof KeyedNoticeResponse) {
            KeyedNoticeResponse pin = (KeyedNoticeResponse) response;
            sendResponse(response, new PinSyncResponseOption(pin.getKey(), pin.getNotice()));
        } else if (response instanceof TimestampResponse) {
            // The three time replies differ only in class, and each answers with its getTimestamp
            // value.
            sendResponse(response, ((TimestampResponse) response).getTimestamp());
        } else if (response instanceof RevisionResponse) {
            sendResponse(response, ((RevisionResponse) response).getTimestamp());
        } else if (response instanceof TickResponse) {
            sendResponse(response, ((TickResponse) response).getTimestamp());
        }
    }
}
