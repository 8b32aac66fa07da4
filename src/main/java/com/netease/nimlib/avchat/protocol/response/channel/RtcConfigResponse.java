/*
 * Reply body of the RTC config request: parse reads one string into config, which getConfig
 * returns, and it stays null until parse has run.
 */
package com.netease.nimlib.avchat.protocol.response.channel;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * The channel's RTC config anew (answer to 9/17), as JSON.
 */
@ResponseType(type = 9, codes = {"17"})
public class RtcConfigResponse extends BaseResponse {

    private String config;

    @Override
    public PacketReader parse(PacketReader reader) {
        config = reader.readString();
        return null;
    }

    public String getConfig() {
        return config;
    }
}
