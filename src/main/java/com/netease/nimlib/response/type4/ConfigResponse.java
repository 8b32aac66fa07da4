/*
 * Decodes a type 4, code 7 response into a ConfigInfo built from the integer fields of one buffer,
 * followed by a long timestamp read from the outer payload.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.protocol.ConfigInfo;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 4, codes = {"7"})
public class ConfigResponse extends BaseResponse {

    private ConfigInfo config;
    private long timestamp;

    public ConfigInfo getConfig() {
        return config;
    }

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        config = new ConfigInfo();
        PacketBuffer buffer = PacketCodec.readBuffer(payloadReader);
        // Keys 1 and 2 become flags by comparison: 2 at key 1 sets the mode flag, 1 at key 2 sets
        // open, and any other value gives false. Keys 3 to 6 are copied as start hour, start
        // minute, end hour and end minute.
        config.setModeFlag(buffer.getInteger(1) == 2);
        config.setOpen(buffer.getInteger(2) == 1);
        config.setStartHour(buffer.getInteger(3));
        config.setStartMinute(buffer.getInteger(4));
        config.setEndHour(buffer.getInteger(5));
        config.setEndMinute(buffer.getInteger(6));
        // Read from payloadReader rather than from the buffer, once the buffer has been consumed.
        timestamp = payloadReader.readLong();
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
