/*
 * Builds the command 11 request of service 23 with one buffer: optional start, end and anchor
 * times, a limit, a reverse flag and an optional count. The roaming flag is not packed; it is only
 * kept for getRoaming.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

public class RoamingSyncRequest extends Session {

    private final Long startTime;

    private final Long endTime;

    private final Long anchorTime;

    private final int limit;

    private final boolean reverse;

    private final Integer count;

    private final boolean roaming;

    public RoamingSyncRequest(Long startTime, Long endTime, Long anchorTime, int limit, boolean reverse,
                              Integer count, boolean roaming) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.anchorTime = anchorTime;
        this.limit = limit;
        this.reverse = reverse;
        this.count = count;
        this.roaming = roaming;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        PacketBuffer pb = new PacketBuffer();
        // Boxed fields left null are omitted from the buffer rather than sent as 0; limit and
        // reverse (as 1 or 0) are always present.
        if (startTime != null) {
            pb.put(1, startTime);
        }
        if (endTime != null) {
            pb.put(2, endTime);
        }
        if (anchorTime != null) {
            pb.put(3, anchorTime);
        }
        pb.put(4, limit);
        pb.put(5, reverse ? 1 : 0);
        if (count != null) {
            pb.put(6, count);
        }
        packet.put(pb);
        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 11;
    }

    public boolean getRoaming() {
        return roaming;
    }
}
