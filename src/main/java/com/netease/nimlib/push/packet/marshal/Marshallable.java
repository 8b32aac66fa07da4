package com.netease.nimlib.push.packet.marshal;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A value that writes itself into a packet body and reads itself back.
 */
public interface Marshallable {

    void marshal(Packer packer);

    /**
     * Fields must be read in the same order marshal writes them, or every later field misreads.
     */
    void unmarshal(PacketReader reader);
}
