/*
 * Packs an EncodedFrame into a caller's byte array behind a versioned binary header, and parses
 * such arrays back into a frame. The version number picks the layout. Version 0 has a 20-byte
 * header whose first field is the payload length. Versions 1 and 2 have a 24-byte header whose
 * first field is the header length, and version 2 stores rotation in the byte that version 1
 * writes as zero. Packer and unpacker each keep one Marshallable that is re-pointed at the array
 * on every call; each call returns that cursor after the payload, meaning bytes written or
 * consumed, or -1 on failure.
 */
package com.netease.nrtc.video.coding;

import com.netease.nrtc.video.EncodedFrame;
import com.netease.yunxin.base.marshaller.Marshallable;
import com.netease.yunxin.base.trace.Trace;

public class VideoPacketCodec {

    /**
     * 版本号: 0
     * |----4Byte----|-----8Byte------|---4Byte-|---4Byte--|---NByte---|
     *     len           timestamp       width      height     payload
     */
    public static final int VIDEO_PACKET_VER_0 = 0;

    /**
     * 版本号: 1
     * |---4Byte--|-----8Byte------|---2Byte-|---2Byte--|---1Byte-|---1Byte---|---1Byte---|--1Byte--|---4Byte---|---NByte---|
     *   headlen      timestamp       width      height    frametype   temporalId    layerId   reserved   decodeSize     payload
     */
    public static final int VIDEO_PACKET_VER_1 = 1;

    /**
     * 版本号: 2
     * |---4Byte--|-----8Byte------|---2Byte-|---2Byte--|---1Byte-|---1Byte---|---1Byte---|--1Byte--|---4Byte---|---NByte---|
     *   headlen      timestamp       width      height    frametype   temporalId    layerId    rotation  decodeSize     payload
     */
    public static final int VIDEO_PACKET_VER_2 = 2;

    public static class VideoPacketUnpacker {
        private Marshallable marshaller;

        public VideoPacketUnpacker() {
            this.marshaller = new Marshallable();
        }

        /**
         * Throws when the payload of dataLen bytes cannot fit between the marshaller's current
         * read position and size, or when size itself lies outside the array; for example, with
         * the cursor at 20 and size 100, dataLen may be at most 80.
         */
        private void checkPayload(byte[] in, int size, int dataLen) {
            int offset = this.marshaller.position();
            if (size < 0 || size > in.length || offset > size
                    || dataLen < 0 || dataLen > size - offset) {
                throw new IllegalArgumentException("invalid payload length " + dataLen
                        + " at offset " + offset);
            }
        }

        private int unpackVer0(byte[] in, int size, EncodedFrame frame) {
            try {
                this.marshaller.unmarshall(in);
                // In version 0 the payload length travels in the packet itself, so size matters
                // only for the bounds check below.
                frame.dataLen = this.marshaller.popInt();
                frame.timestampMs = this.marshaller.popInt64();
                // Width and height are 4-byte fields here but are cast to short, keeping only
                // their low 16 bits.
                frame.width = (short) this.marshaller.popInt();
                frame.height = (short) this.marshaller.popInt();
                checkPayload(in, size, frame.dataLen);
                this.marshaller.popBytes(frame.data, frame.dataLen);

            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer0 error, in->" + size
                        + ", error->" + e.getMessage());
                return -1;
            }

            return this.marshaller.position();
        }

        private int unpackVer1(byte[] in, int size, EncodedFrame frame) {
            try {
                this.marshaller.unmarshall(in);
                int headerSize = this.marshaller.popInt();
                // The payload length is whatever follows the header within size; for example, size
                // 1024 with header length 24 gives 1000 bytes.
                frame.dataLen = size - headerSize;

                frame.timestampMs = this.marshaller.popInt64();
                frame.width = this.marshaller.popShort();
                frame.height = this.marshaller.popShort();
                frame.frameType = this.marshaller.popByte();
                frame.temporalId = this.marshaller.popByte();
                frame.layerId = this.marshaller.popByte();
                // Reserved byte, read only to move the cursor on to the size field.
                this.marshaller.popByte();
                // frame.size takes the decodeSize field, which is kept apart from dataLen.
                frame.size = this.marshaller.popInt();

                checkPayload(in, size, frame.dataLen);
                this.marshaller.popBytes(frame.data, frame.dataLen);

            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer1 error, in->" + size
                        + ", error->" + e.getMessage());
                return -1;
            }

            return this.marshaller.position();
        }

        private int unpackVer2(byte[] in, int size, EncodedFrame frame) {
            try {
                this.marshaller.unmarshall(in);
                int headerSize = this.marshaller.popInt();
                frame.dataLen = size - headerSize;

                frame.timestampMs = this.marshaller.popInt64();
                frame.width = this.marshaller.popShort();
                frame.height = this.marshaller.popShort();
                frame.frameType = this.marshaller.popByte();
                frame.temporalId = this.marshaller.popByte();
                frame.layerId = this.marshaller.popByte();
                // Only the low two bits carry rotation, giving a code from 0 to 3 that
                // RotationConverter maps to the frame's rotation value.
                int rotation = this.marshaller.popByte() & 0x000003;
                frame.rotation = RotationConverter.decodeRotation((byte) rotation);
                frame.size = this.marshaller.popInt();

                if (headerSize < 0 || headerSize > size) {
                    throw new IllegalArgumentException("invalid header length " + headerSize);
                }
                // Seeking to the declared header length lets the reader skip any header bytes
                // beyond the 24 read above before the payload.
                this.marshaller.position(headerSize);
                checkPayload(in, size, frame.dataLen);
                this.marshaller.popBytes(frame.data, frame.dataLen);

            } catch (Exception e) {
                Trace.e("VideoPacket", "unpackVer2 error, in->" + size + ", error->" + e.getMessage());
                return -1;
            }

            return this.marshaller.position();
        }

        /**
         * Dispatches on the header version; an unknown version returns -1 without touching the
         * frame.
         */
        public int unpack(byte[] in, int size, EncodedFrame frame,
                          int version) {
            switch (version) {
                case VIDEO_PACKET_VER_0:
                    return this.unpackVer0(in, size, frame);
                case VIDEO_PACKET_VER_1:
                    return this.unpackVer1(in, size, frame);
                case VIDEO_PACKET_VER_2:
                    return this.unpackVer2(in, size, frame);
                default:
                    return -1;
            }
        }
    }

    public static class VideoPacketPacker {
        private Marshallable marshaller;

        public VideoPacketPacker() {
            this.marshaller = new Marshallable();
        }

        private int packVer0(final EncodedFrame frame, byte[] out) {
            // 4: size || 8: timestamp || 4: width || 4: height || data
            int packetSize = 24 - 4 + frame.dataLen;
            // Returns -1 before writing anything when out cannot hold the 20-byte header plus
            // payload; for example, 1000 payload bytes need 1020.
            if (out.length < packetSize) {
                return -1;
            }

            // Writing begins at the start of out, so the returned position equals the packet
            // length.
            marshaller.wrap(out);
            marshaller.pushInt(frame.dataLen).pushInt64(frame.timestampMs);
            marshaller.pushInt(frame.width).pushInt(frame.height);
            marshaller.pushBytes(frame.data, frame.dataLen);

            return marshaller.position();
        }

        private int packVer1(final EncodedFrame frame, byte[] out) {
            // 4: header size || 8: timestamp || 2: width || 2: height || 1: frame type || 1: temporal id
            // || 1: layer id || 1: reserved || 4: size || data
            int packetSize = 24 + frame.dataLen;
            if (out.length < packetSize) {
                return -1;
            }

            marshaller.wrap(out);
            // The header length field is fixed at 24, the sum of the fixed fields
            // 4+8+2+2+1+1+1+1+4.
            marshaller.pushInt(24).pushInt64(frame.timestampMs);
            // Only the low 16 bits of width and height are kept.
            marshaller.pushShort((short) frame.width).pushShort((short) frame.height);
            marshaller.pushByte(frame.frameType).pushByte(frame.temporalId);
            marshaller.pushByte(frame.layerId).pushByte((byte) 0);
            marshaller.pushInt(frame.size);
            marshaller.pushBytes(frame.data, frame.dataLen);

            return marshaller.position();
        }

        private int packVer2(final EncodedFrame frame, byte[] out) {
            // 4: header size || 8: timestamp || 2: width || 2: height || 1: frame type || 1: temporal id
            // || 1: layer id || 1: rotation || 4: size || data
            int packetSize = 24 + frame.dataLen;
            if (out.length < packetSize) {
                return -1;
            }

            marshaller.wrap(out);
            marshaller.pushInt(24).pushInt64(frame.timestampMs);
            marshaller.pushShort((short) frame.width).pushShort((short) frame.height);
            marshaller.pushByte(frame.frameType).pushByte(frame.temporalId);
            marshaller.pushByte(frame.layerId);
            // Rotation becomes a one-byte code, of which unpackVer2 reads back only the low two
            // bits.
            byte rotation = RotationConverter.encodeRotation(frame.rotation);
            marshaller.pushByte(rotation);
            marshaller.pushInt(frame.size);
            marshaller.pushBytes(frame.data, frame.dataLen);

            return marshaller.position();
        }

        /**
         * Returns bytes written (header plus dataLen), or -1 for an unknown version or an output
         * array that is too small.
         */
        public int pack(final EncodedFrame frame, byte[] out, int version) {
            switch (version) {
                case VIDEO_PACKET_VER_0:
                    return this.packVer0(frame, out);
                case VIDEO_PACKET_VER_1:
                    return this.packVer1(frame, out);
                case VIDEO_PACKET_VER_2:
                    return this.packVer2(frame, out);
                default:
                    return -1;
            }
        }
    }
}
