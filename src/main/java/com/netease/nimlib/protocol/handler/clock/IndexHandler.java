/*
 * Turns a reply's list of raw message buffers into parsed messages and sends them as the answer to
 * the waiting request. A failed reply answers null. PayloadHandler also uses toMessages for its
 * own buffer lists.
 */
package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.packet.response.EntriesResponse;
import com.netease.nimlib.packet.response.ItemListResponse;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the waiting request with the messages its reply carries: the replies of a thread
 * (EntriesResponse) or the messages asked for by their keys (ItemListResponse).
 */
public class IndexHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        // A failed reply still answers the request, with null, so the caller is not left waiting.
        if (!response.isHttpOk()) {
            sendResponse(response, null);
        } else if (response instanceof EntriesResponse) {
            sendResponse(response, toMessages(((EntriesResponse) response).getEntries()));
        } else if (response instanceof ItemListResponse) {
            sendResponse(response, toMessages(((ItemListResponse) response).getItems()));
        }
    }

    /**
     * Every element must be a PacketBuffer, or the cast throws ClassCastException. The result
     * keeps the input's order and size, so three buffers give three messages. The two false flags
     * go to MessageReceiver.parseMessage as they stand.
     */
    static ArrayList<IMMessageImpl> toMessages(List buffers) {
        ArrayList<IMMessageImpl> messages = new ArrayList<>(buffers.size());
        for (Object buffer : buffers) {
            messages.add(MessageReceiver.parseMessage((PacketBuffer) buffer, false, false));
        }
        return messages;
    }
}
