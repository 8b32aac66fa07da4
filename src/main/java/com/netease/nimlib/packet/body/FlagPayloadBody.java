/*
 * Decodes the body by letting a FlagPayload built with true unmarshal itself straight from the
 * reader, then exposes it through getFlagPayload.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.data.FlagPayload;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 包体格式为 FlagPayloadBody 的响应
 */
@ResponseType(type = 8, codes = {"33"})
public class FlagPayloadBody extends BaseResponse {
    private FlagPayload flagPayload;

    public FlagPayload getFlagPayload() {
        return flagPayload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The instance exists before unmarshal so the reader fills this object in place.
        flagPayload = new FlagPayload(true);
        reader.unmarshal(flagPayload);
        return null;
    }
}
