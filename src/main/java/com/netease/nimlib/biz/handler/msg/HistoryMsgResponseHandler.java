/*
 * Parses each PacketBuffer of an ItemPacketsN history response into an IMMessageImpl, with both
 * flags of MessageReceiver.parseMessage set to false. The list is passed as the result of
 * sendResponse; other response types are ignored.
 */
package com.netease.nimlib.biz.handler.msg;

import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.three.ItemPacketsN;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

public class HistoryMsgResponseHandler extends AbstractResponseHandler {

    private void handleHistoryResponse(ItemPacketsN paketsN) {
        List<PacketBuffer> items = paketsN.getItems();
        // A null item list still answers the request, with a null result rather than an empty
        // list.
        if (items == null) {
            sendResponse(paketsN, null);
            return;
        }
        ArrayList<IMMessageImpl> messages = new ArrayList<>(items.size());
        for (PacketBuffer packetBuffer : items) {
            IMMessageImpl message = MessageReceiver.parseMessage(packetBuffer, false, false);
            messages.add(message);
        }
        sendResponse(paketsN, messages);
    }

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof ItemPacketsN) {
            handleHistoryResponse((ItemPacketsN) response);
        }
    }
}
