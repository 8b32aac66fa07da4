/*
 * Decodes type 7, code 121 from one buffer whose tags 1 to 4 give title, time, owner and url. Only
 * the time needs conversion; the other three are copied out as strings.
 */
package com.netease.nimlib.protocol.frame.three;

import android.text.TextUtils;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 7, codes = "121")
public class TitleInfoExtPacket extends BaseResponse {
    private String title;
    private long time;
    private String owner;
    private String url;

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer buffer = new PacketBuffer();
        reader.readInto(buffer);
        title = buffer.getString(1);
        // tag 2 holds the time as a decimal string
        String timeStr = buffer.getString(2);
        // A null or empty string gives 0, so a missing tag is not an error; "1500" gives 1500.
        // Text that is not a decimal long makes Long.parseLong throw NumberFormatException out of
        // parse.
        time = TextUtils.isEmpty(timeStr) ? 0 : Long.parseLong(timeStr);
        owner = buffer.getString(3);
        url = buffer.getString(4);
        return null;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }

    public String getOwner() {
        return owner;
    }

    public String getUrl() {
        return url;
    }
}
