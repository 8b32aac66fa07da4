/*
 * Decodes a type-3 response with code 103 into a string followed by a boolean flag. Both are
 * exposed through getters once parse has run.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 应答帧，参数一String类型，参数二boolean类型
 */
@ResponseType(type = 3, codes = "103")
public class StringBooleanResponse103 extends BaseResponse {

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
        // The string comes before the boolean in the body, so this order of reads must be kept.
        str = reader.readString();
        isFinish = reader.readBoolean();
        return null;
    }
}
