package com.netease.nimlib.push.packet.data;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.Marshallable;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A flag followed by one property buffer; the buffer is read only when the payload is made with
 * {@code withBuffer} set.
 */
public class FlagPayload implements Marshallable {

    /**
     * This must match the sender's choice; a mismatch leaves the buffer unread or reads past it.
     */
    private final boolean withBuffer;
    private boolean flag;
    private PacketBuffer buffer = new PacketBuffer();

    public FlagPayload(boolean withBuffer) {
        this.withBuffer = withBuffer;
    }

    @Override
    public void marshal(Packer packer) {
        packer.put(flag);
        // This keeps marshal symmetric with unmarshal, which reads the buffer only under the same
        // condition.
        if (withBuffer) {
            packer.put(buffer);
        }
    }

    @Override
    public void unmarshal(PacketReader reader) {
        flag = reader.readBoolean();
        if (withBuffer) {
            reader.unmarshal(buffer);
        }
    }
}
