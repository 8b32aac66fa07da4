package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * The call records kept for this account while it was away (push 9/11 at login, and the answer to
 * their ack): each a buffer with the record's JSON (tag 10) and its id (tag 12).
 */
@ResponseType(type = 9, codes = {"11"})
public class AVChatKeepResponse extends BaseResponse {

    // Starts empty, so a size of zero leaves an empty list, never null.
    private List<PacketBuffer> records = new ArrayList<>();

    @Override
    public PacketReader parse(PacketReader reader) {
        // A count, then that many buffers, each read whole with its tags unread.
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            records.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }

    public List<PacketBuffer> getRecords() {
        return records;
    }
}
