package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * The server's order to detect the network (push 10/12): the hosts, addresses and ports to
 * probe, each a JSON array, and the kind of detection.
 */
@ResponseType(type = 10, codes = {"12"})
public class AVChatNetDetectResponse extends BaseResponse {

    private String serverAddress;
    private String detectType;
    private String proxy;
    private int extraInfo;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Wire order is three strings, then one int. The strings stay as raw JSON text.
        serverAddress = reader.readString();
        detectType = reader.readString();
        proxy = reader.readString();
        extraInfo = reader.readInt();
        return null;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getDetectType() {
        return detectType;
    }

    public String getProxy() {
        return proxy;
    }

    public int getExtraInfo() {
        return extraInfo;
    }
}
