/*
 * Base for decoded responses: subclasses implement parse to read their payload, while the packet
 * and code are set from outside and the status checks are derived from the packet. Success is
 * either a subclass-defined special case or a packet response code of 200. ResponseWrapper pairs a
 * copy of a packet with a payload reader and checks header ranges.
 */
package com.netease.nimlib.response2;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;

import org.json.JSONException;

public abstract class BaseResponse {

    protected Packet packet;
    protected int code;

    public abstract PacketReader parse(PacketReader payloadReader)
            throws JSONException;

    public void setCode(int code) {
        this.code = code;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    public Packet getPacket() {
        return packet;
    }

    /**
     * 检查返回状态
     */
    public boolean isSuccessful() {
        // isSpecialSuccess is checked first; with its default of false, success rests only on the
        // response code being 200.
        return isSpecialSuccess() || isHttpOk();
    }

    public int getCode() {
        return code;
    }

    /**
     * 可重载校验返回状态
     */
    protected boolean isSpecialSuccess() {
        return false;
    }

    public boolean isHttpOk() {
        return packet != null && packet.getResponseCode() == 200;
    }

    public boolean isPacketOk() {
        return packet != null && packet.getStatus() == 0;
    }

    public short getPacketStatus() {
        return packet != null ? packet.getStatus() : 0;
    }

    public byte getPacketType() {
        return packet != null ? packet.getCommandId() : 0;
    }

    public short getErrorCode() {
        // With no packet this reports 500, while the status and type getters report 0.
        return packet != null ? packet.getResponseCode() : 500;
    }

    public static final class ResponseWrapper {
        public Packet packet;
        public PacketReader payload;
        public int status;

        public static ResponseWrapper create(Packet packet, short httpStatus) {
            if (packet == null) {
                return null;
            }
            ResponseWrapper packetWrapper = new ResponseWrapper();
            // The response code is set on the result of copy(), not on the packet passed in.
            packetWrapper.packet = packet.copy();
            packetWrapper.packet.setResponseCode(httpStatus);
            return packetWrapper;
        }

        public final boolean isValid() {
            // The length may be at most 2 * 10 * 1024 * 1024 = 20971520, the service id must lie
            // in 0..127, and the command id and response code must not be negative.
            return packet != null && packet.getLength() <= 2 * 10 * 1024 * 1024
                    && packet.getServiceId() >= 0 && packet.getServiceId() <= Byte.MAX_VALUE
                    && packet.getCommandId() >= 0 && packet.getResponseCode() >= 0;
        }
    }
}
