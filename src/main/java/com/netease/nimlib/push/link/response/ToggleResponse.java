package com.netease.nimlib.push.link.response;

import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * Other clients of the account going online or offline: a boolean (true for online), then the
 * clients, a size and one buffer each. 2/3 is the reply to KickClientRequest (offline, the removed
 * clients); 2/6 is the push sent when another client logs in or out.
 */
@ResponseType(type = 2, codes = {"3", "6"})
public class ToggleResponse extends BaseResponse {

    private boolean online;
    // parse appends, so parsing the same instance twice would double the list.
    private final List<ClientInfo> clients = new ArrayList<>();

    @Override
    public PacketReader parse(PacketReader reader) {
        // The flag comes before the size on the wire; swapping the two reads would misread every
        // later byte.
        online = reader.readBoolean();
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            clients.add(new ClientInfo(PacketCodec.readBuffer(reader)));
        }
        return null;
    }

    public boolean isOnline() {
        return online;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }
}
