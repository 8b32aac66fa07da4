/*
 * Decodes type 4, code 12 into a list of ReceiptRecord objects plus a long total. From each list
 * element buffer, tag 2 supplies the uid and tag 7 the timestamp, and the total follows the whole
 * list on the wire.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.message.ReceiptRecord;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 4, codes = "12")
public class RecordsTotalPacket extends BaseResponse {
    private List records;
    private long total;

    @Override
    public PacketReader parse(PacketReader reader) {
        // With a count of 2, two buffers are read back to back and turned into two records before
        // the total is read.
        int size = reader.readSize();
        records = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            PacketBuffer buffer = PacketCodec.readBuffer(reader);
            String uid = buffer.getString(2);
            long timestamp = buffer.getLong(7);
            // The middle ReceiptRecord argument is always 0 here; only tag 2 and tag 7 come from the
            // wire.
            records.add(new ReceiptRecord(uid, 0L, timestamp));
        }
        // Read after the loop; it comes from the wire and is not derived from records.size().
        total = reader.readLong();
        return null;
    }

    public List getRecords() {
        return records;
    }

    public long getTotal() {
        return total;
    }
}
