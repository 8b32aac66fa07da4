/*
 * Decodes a type 4, code 23 response laid out as a long timestamp and a presence flag, then, only
 * when the flag is set, a size and that many buffers, each turned into a RecentContactImpl.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 4, codes = "23")
public class ContactsResponse extends BaseResponse {

    private long timestamp;
    private boolean contactsPresent;
    private ArrayList<RecentContactImpl> contacts;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        timestamp = payloadReader.readLong();
        contactsPresent = payloadReader.readBoolean();
        // When the flag is false parsing stops here: no size is read, and contacts becomes an
        // empty list rather than null.
        if (!contactsPresent) {
            contacts = new ArrayList<>(0);
            return null;
        }
        // The size comes from PacketCodec.readSize instead of readInt, unlike the counts in the
        // other list responses of this package.
        int count = PacketCodec.readSize(payloadReader);
        contacts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PacketBuffer buffer = PacketCodec.readBuffer(payloadReader);
            contacts.add(new RecentContactImpl(buffer));
        }
        return null;
    }

    public boolean isContactsPresent() {
        return contactsPresent;
    }

    public ArrayList<RecentContactImpl> getContacts() {
        return contacts;
    }
}
