package com.netease.nimlib.push.packet;

import com.netease.nimlib.push.packet.pack.Packer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame of the link: a 12-byte header, then the body. The header is little-endian:
 * {@code length:int32 | serviceId:byte | commandId:byte | serialId:int16 | status:int16 |
 * responseCode:int16}, where length counts the whole frame, header included. A reply carries the
 * service id, command id and serial of its request; a server push carries serial 0.
 */
public class Packet {

    public static final int HEADER_SIZE = 12;

    private int length = HEADER_SIZE;
    private byte serviceId;
    private byte commandId;
    private short serialId;
    private short status;
    private short responseCode = 200;
    /**
     * A new frame is header only: length 12, status 0, code 200.
     */
    private byte[] body = new byte[0];

    public Packet() {
    }

    public Packet(byte serviceId, byte commandId, short serialId, Packer body) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.serialId = serialId;
        setBody(body == null ? new byte[0] : body.toByteArray());
    }

    public byte getServiceId() {
        return serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public short getSerialId() {
        return serialId;
    }

    public short getStatus() {
        return status;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(short responseCode) {
        this.responseCode = responseCode;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
        // length always follows the body; for example, a 20-byte body gives a frame length of 32.
        this.length = HEADER_SIZE + body.length;
    }

    public Packet copy() {
        Packet packet = new Packet();
        packet.serviceId = serviceId;
        packet.commandId = commandId;
        packet.serialId = serialId;
        packet.status = status;
        packet.responseCode = responseCode;
        // The copy shares the body array, so a change to its bytes shows in both packets.
        packet.setBody(body);
        return packet;
    }

    /** The whole frame, ready to write. */
    public ByteBuffer encode() {
        // The buffer is exactly length bytes, so body must not have changed size since setBody.
        ByteBuffer frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(length).put(serviceId).put(commandId).putShort(serialId).putShort(status)
                .putShort(responseCode).put(body);
        // After flip, position is 0 and limit is the frame length.
        frame.flip();
        return frame;
    }

    /** The length field of the frame that starts at the buffer's position, or -1 before 4 bytes are there. */
    public static int frameLength(ByteBuffer buffer) {
        // duplicate leaves the caller's position alone and starts big-endian, so the order is set
        // explicitly.
        return buffer.remaining() < 4 ? -1 : buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Reads one whole frame from the buffer's position. */
    public static Packet decode(ByteBuffer buffer) {
        // order() changes the caller's buffer itself, which stays little-endian afterwards.
        ByteBuffer frame = buffer.order(ByteOrder.LITTLE_ENDIAN);
        Packet packet = new Packet();
        int length = frame.getInt();
        packet.serviceId = frame.get();
        packet.commandId = frame.get();
        packet.serialId = frame.getShort();
        packet.status = frame.getShort();
        packet.responseCode = frame.getShort();
        // The caller must first check, through frameLength, that the whole frame is in the buffer;
        // a length under 12 gives a negative array size, which throws.
        byte[] body = new byte[length - HEADER_SIZE];
        frame.get(body);
        packet.setBody(body);
        return packet;
    }

    @Override
    public String toString() {
        return "Packet{" + serviceId + "/" + commandId + " #" + serialId + " code " + responseCode + ", "
                + length + " bytes}";
    }
}
