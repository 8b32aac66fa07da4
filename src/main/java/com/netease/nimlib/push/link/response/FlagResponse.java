package com.netease.nimlib.push.link.response;

import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * Login reply, 2/2: the other clients logged in with the account, a size and one buffer each.
 * Its code tells the outcome: 200, or 302 for a wrong account or token.
 */
@ResponseType(type = 2, codes = "2")
public class FlagResponse extends BaseResponse {

    /**
     * Only parse fills this list, and getClients returns this same list.
     */
    private final List<ClientInfo> clients = new ArrayList<>();

    @Override
    public PacketReader parse(PacketReader reader) {
        // A size of 0 leaves the list empty; buffers are added in wire order.
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            clients.add(new ClientInfo(PacketCodec.readBuffer(reader)));
        }
        return null;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }
}
