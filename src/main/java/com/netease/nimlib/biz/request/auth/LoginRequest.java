/*
 * Packs the login fields into one tagged buffer: the four strings given at construction, plus the
 * client type that this class always sets itself. TaskDispatcher sends it like any other Session,
 * and the reply completes the transaction set on it.
 */
package com.netease.nimlib.biz.request.auth;

import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Login, 2/2: one buffer {1: app key, 2: account, 3: token, 4: client id, 5: client type}. The
 * reply is FlagResponse.
 */
public class LoginRequest extends Session {

    private final String appKey;
    private final String account;
    private final String token;
    private final String clientId;

    public LoginRequest(String appKey, String account, String token, String clientId) {
        this.appKey = appKey;
        this.account = account;
        this.token = token;
        this.clientId = clientId;
    }

    @Override
    public Packer packRequest() {
        // Only tags 1 to 4 come from the caller. Tag 5 is always ClientInfo.TYPE_ANDROID, whatever
        // device the caller has in mind.
        PacketBuffer buffer = new PacketBuffer();
        buffer.put(1, appKey);
        buffer.put(2, account);
        buffer.put(3, token);
        buffer.put(4, clientId);
        buffer.put(5, ClientInfo.TYPE_ANDROID);
        // The whole login goes out as this single buffer, so the packet body holds exactly one
        // element.
        Packer packer = new Packer();
        packer.put(buffer);
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 2;
    }

    @Override
    public byte getCommandId() {
        return 2;
    }
}
