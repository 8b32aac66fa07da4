/*
 * Decodes type 2, code 5 as two ints and a string read directly from the reader: code2, then
 * count, then message.
 */
package com.netease.nimlib.protocol.frame.two;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 2, codes = "5")
public class ServerInfoResponse extends BaseResponse {
    private int code2;
    private int count;
    private String message;

    public int getCount() {
        return count;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // Swapping these reads would shift every later value, since each read starts where the
        // previous one stopped.
        code2 = reader.readInt();
        count = reader.readInt();
        message = reader.readString();
        return null;
    }

    public int getCode2() {
        return code2;
    }

    public String getMessage() {
        return message;
    }
}
