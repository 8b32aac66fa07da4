/*
 * Encodes one packet with a header and a body holding each kind of value, decodes it back and
 * reads the body in the order it was written, as a plain JUnit round trip with no device.
 */
package com.netease.nimlib.push.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PacketTest {

    @Test
    public void frameKeepsHeaderAndBodyThroughTheWire() {
        PacketBuffer buffer = new PacketBuffer();
        // Tag 2 is put before tag 1; tagAt(0) later returning 1 shows the buffer orders its tags
        // by number, not by insertion.
        buffer.put(2, 5L);
        buffer.put(1, "été");
        Packer body = new Packer();
        body.put((byte) 7);
        body.put(true);
        body.put(-3);
        // 1L << 40 is 1099511627776, beyond int range, so all eight bytes of the long must
        // survive.
        body.put(1L << 40);
        // A null string is written and comes back as "".
        body.put((String) null);
        body.put(buffer);
        PacketCodec.putList(body, Arrays.asList("a", "b"));
        Packet packet = new Packet((byte) 23, (byte) 7, (short) 300, body);
        // A response code set after construction goes into the header too.
        packet.setResponseCode((short) 302);

        ByteBuffer frame = packet.encode();
        // The frame's length field must equal the size of the whole encoded frame.
        assertEquals(frame.remaining(), Packet.frameLength(frame));
        Packet read = Packet.decode(frame);
        assertEquals(23, read.getServiceId());
        assertEquals(7, read.getCommandId());
        assertEquals(300, read.getSerialId());
        assertEquals(302, read.getResponseCode());

        PacketReader reader = new PacketReader(read.getBody());
        assertEquals(7, reader.readByte());
        assertEquals(true, reader.readBoolean());
        assertEquals(-3, reader.readInt());
        assertEquals(1L << 40, reader.readLong());
        assertEquals("", reader.readString());
        PacketBuffer back = PacketCodec.readBuffer(reader);
        assertEquals("été", back.getString(1));
        assertEquals(5L, back.getLong(2));
        assertEquals(1, back.tagAt(0));
        // A tag that was never put reads as null for strings and 0 for integers, and has reports
        // it missing.
        assertNull(back.getString(3));
        assertEquals(0, back.getInteger(3));
        assertFalse(back.has(3));
        assertEquals(Arrays.asList("a", "b"), PacketCodec.readList(reader));
        // Nothing may be left after the list, so the reader consumed exactly what was written.
        assertEquals(0, reader.available());
    }
}
