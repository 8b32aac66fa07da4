/*
 * Decodes a type-3 response with code 105 into a string and a boolean. The values are read in that
 * order and kept for the getters.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 应答帧， 参数: String, boolean
 */
@ResponseType(type = 3, codes = "105")
public class StringBooleanResponse105 extends BaseResponse {

    private String str;
    private boolean isFinish;

    public String getStr() {
        return str;
    }

    public boolean isFinish() {
        return isFinish;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The string is read first and the boolean second. isFinish stays false and str null until
        // parse runs.
        str = reader.readString();
        isFinish = reader.readBoolean();
        return null;
    }
}
