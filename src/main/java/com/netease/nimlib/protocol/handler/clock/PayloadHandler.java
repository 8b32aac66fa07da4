package com.netease.nimlib.protocol.handler.clock;

import com.netease.nimlib.message.NetPayload;
import com.netease.nimlib.packet.response.CodeResponse;
import com.netease.nimlib.packet.response.PayloadListResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.response2.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the waiting request with what its reply carries: a count (CodeResponse) or the messages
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
            // Unwraps each NetPayload to its buffer, keeping order, so IndexHandler.toMessages can
            // parse them.
            List<PacketBuffer> buffers = new ArrayList<>();
            for (Object payload : ((PayloadListResponse) response).getPayloads()) {
                buffers.add(((NetPayload) payload).getBuffer());
            }
            sendResponse(response, IndexHandler.toMessages(buffers));
        } else {
            // PayloadResponse and SinglePayloadResponse answer no request of this tree: the code only
            sendResponse(response, null);
        }
    }
}
