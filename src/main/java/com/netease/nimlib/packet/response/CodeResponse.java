/*
 * Decodes type 23, code 9 responses by reading one int into a field exposed by its getter.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 23, codes = "9")
public class CodeResponse extends BaseResponse {
    /**
     * Starts at 0, so the getter returns 0 until parse has run.
     */
    private int code3 = 0;

    @Override
    public PacketReader parse(PacketReader reader) {
        code3 = reader.readInt();
        return null;
    }

    public int getCode3() {
        return code3;
    }
}
