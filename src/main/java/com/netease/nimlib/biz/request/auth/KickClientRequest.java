package com.netease.nimlib.biz.request.auth;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.Collections;

/**
 * Removes another client of the same account, 2/3: the list of client ids to remove. The reply
 * is a ToggleResponse listing the removed clients.
 */
public class KickClientRequest extends Session {

    /**
     * The client to remove; the class comment says it is another client of the same account.
     */
    private final String clientId;

    public KickClientRequest(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // The single id goes out as a one-element list, the form the command takes.
        PacketCodec.putList(packer, Collections.singletonList(clientId));
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 2;
    }

    @Override
    public byte getCommandId() {
        return 3;
    }
}
