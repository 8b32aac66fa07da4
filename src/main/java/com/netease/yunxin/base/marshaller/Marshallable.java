/*
 * Reads and writes little-endian ints, longs, shorts and raw bytes in one byte array through a
 * shared cursor. A caller first calls wrap or unmarshall, which sets the array and moves the
 * cursor to zero. It then chains push calls to write, or pop calls to read back in the order the
 * fields were written. Each call moves the cursor by the width of its value, and marshall copies
 * the bytes written so far into the caller's array. No bounds are checked, so an array too short
 * for the next value throws ArrayIndexOutOfBoundsException.
 */
package com.netease.yunxin.base.marshaller;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Marshallable implements IMarshallable {

    ///////////////////////////////////////////////////////////////////////////
    //little-endian conversion helpers
    //////////////////////////////////////////////////////////////////////////

    int getInt(byte[] in_buffer, int in_start_idx ) {
        // Each byte is masked with 0xff so a negative byte does not sign-extend into higher bits;
        // bytes {0x01,0x02,0x03,0x04} give 0x04030201.
        int _low = in_buffer[in_start_idx] & 0xff | (in_buffer[in_start_idx + 1] & 0xff) << 8 | (in_buffer[in_start_idx + 2] & 0xff) << 16 ;
        return (in_buffer[in_start_idx + 3] & 0xff) << 24 | _low ;
    }
    void int2Byte(byte[] out_buffer, int out_start_idx, int in_val ) {
        // The lowest byte goes first, and the byte cast keeps only the low 8 bits of each shifted
        // value.
        out_buffer[out_start_idx] = (byte) in_val ;
        out_buffer[out_start_idx + 1] = (byte) (in_val >> 8) ;
        out_buffer[out_start_idx + 2] = (byte) (in_val >> 16) ;
        out_buffer[out_start_idx + 3] = (byte) (in_val >> 24) ;
    }

    long getLong(byte[] in_buffer, int in_start_idx ) {
        // The 0xffL mask widens each byte to long before shifting, because an int shift by 32 or
        // more would wrap around and lose the high bytes.
        long _low = in_buffer[in_start_idx] & 0xffL | (in_buffer[in_start_idx + 1] & 0xffL) << 8 | (in_buffer[in_start_idx + 2] & 0xffL) << 16 | (in_buffer[in_start_idx + 3] & 0xffL) << 24
                | (in_buffer[in_start_idx + 4] & 0xffL) << 32 | (in_buffer[in_start_idx + 5] & 0xffL) << 40 | (in_buffer[in_start_idx + 6] & 0xffL) << 48 ;
        return (in_buffer[in_start_idx + 7] & 0xffL) << 56 | _low ;
    }
    void long2Byte(byte[] out_buffer, int out_start_idx, long in_val ) {
        // The (int) cast before (byte) keeps the same low 8 bits, so each stored byte is the same
        // as a direct byte cast.
        out_buffer[out_start_idx] = (byte) (int) in_val ;
        out_buffer[out_start_idx + 1] = (byte) (int) (in_val >> 8) ;
        out_buffer[out_start_idx + 2] = (byte) (int) (in_val >> 16) ;
        out_buffer[out_start_idx + 3] = (byte) (int) (in_val >> 24) ;
        out_buffer[out_start_idx + 4] = (byte) (int) (in_val >> 32) ;
        out_buffer[out_start_idx + 5] = (byte) (int) (in_val >> 40) ;
        out_buffer[out_start_idx + 6] = (byte) (int) (in_val >> 48) ;
        out_buffer[out_start_idx + 7] = (byte) (int) (in_val >> 56) ;
    }

    short getShort(byte[] in_buffer, int in_start_idx ) {
        int _low = in_buffer[in_start_idx] & 0xff ;
        // The cast to short restores the sign, so bytes {0xFF,0xFF} give -1.
        return (short) ((in_buffer[in_start_idx + 1] & 0xff) << 8 | _low) ;
    }
    void short2Byte(byte[] out_buffer, int out_start_idx, int in_val ) {
        // Only the low 16 bits of in_val are stored, so 0x1234 writes 0x34 and then 0x12.
        out_buffer[out_start_idx] = (byte) in_val ;
        out_buffer[out_start_idx + 1] = (byte) (in_val >> 8) ;
    }

    public int position( ) {
        return mPosition ;
    }
    public void position( int in_val ) {
        mPosition = in_val ;
    }

    public void wrap( byte[] in_buffer ) {
        // The array itself is kept, not copied, so later pushes write straight into the caller's
        // array.
        mBuffer = in_buffer ;
        mPosition = 0 ;
    }

    /**
     * Push calls write at the cursor and then move it by the value's width, so chained pushes lay
     * the fields end to end.
     */
    public Marshallable pushInt( int in_val ) {
				int2Byte(mBuffer,mPosition,in_val) ;
        mPosition += 4 ;
        return this ;
    }
    public Marshallable pushInt64( long in_val ) {
				long2Byte(mBuffer, mPosition, in_val) ;
        mPosition += 8 ;
        return this ;
    }
    public Marshallable pushShort( short in_val ) {
				short2Byte(mBuffer, mPosition, in_val) ;
        mPosition += 2 ;
        return this ;
    }
    public Marshallable pushByte( byte in_val ) {
				mBuffer[mPosition ++] = in_val ;
        return this ;
    }
    public Marshallable pushBytes( byte[] in_buffer, int in_buffer_size ) {
				// Copies the first in_buffer_size bytes of the source array to the cursor.
				System.arraycopy(in_buffer, 0,mBuffer, mPosition, in_buffer_size) ;
        mPosition += in_buffer_size ;
        return this ;
    }
    /**
     * The source is rewound first, so bytes are always taken from its start whatever its earlier
     * position; afterwards its position equals in_buffer_size.
     */
    public Marshallable pushBytes( ByteBuffer in_buffer, int in_buffer_size ) {
				((Buffer) in_buffer).rewind() ;
				in_buffer.get(mBuffer, mPosition, in_buffer_size) ;
				mPosition += in_buffer_size ;
        return this ;
    }

    /**
     * Values must be popped in the order and widths they were pushed; one mismatch shifts every
     * later value.
     */
    public int popInt( ) {
        int _val = getInt(mBuffer, mPosition) ;
        mPosition += 4 ;
        return _val ;
    }
    public long popInt64( ) {
        long _val = getLong(mBuffer, mPosition) ;
        mPosition += 8 ;
        return _val ;
    }
    public short popShort( ) {
        short _val = getShort(mBuffer, mPosition) ;
        mPosition += 2 ;
        return _val ;
    }
    public byte popByte( ) {
        return mBuffer[mPosition ++] ;
    }
    /**
     * Fills out_buffer from index 0.
     */
    public void popBytes( byte[] out_buffer, int out_buffer_size ) {
				System.arraycopy(mBuffer, mPosition, out_buffer, 0, out_buffer_size) ;
        mPosition += out_buffer_size ;
    }
    /**
     * The destination is rewound first, so the copy overwrites it from index 0.
     */
    public void popBytes( ByteBuffer out_buffer, int out_buffer_size ) {
				((Buffer) out_buffer).rewind() ;
				out_buffer.put(mBuffer, mPosition, out_buffer_size) ;
				mPosition += out_buffer_size ;
    }
  ////////////////////////////////////////////////////////////////////////////////////////////
    //api for caller used
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    //@param[in out]    out_buffer:data to read from (byte-order: little end)
    public void unmarshall( byte[] out_buffer ) {
        // Like wrap, this points the cursor at the start of the given array for reading, without
        // copying it.
        mBuffer = out_buffer ;
        mPosition = 0 ;
    }
    //@param[in out]    in_buffer:destination for the written data

    //return  number of bytes written so far; nothing is copied if in_buffer is too small
    public int marshall( byte[] in_buffer ) {
        // The cursor counts the bytes pushed, so it is both the copy length and the return value;
        // after pushInt and pushShort it is 6.
        int _total = mPosition ;
        // When the destination is shorter than the cursor, nothing is copied but the count is
        // still returned, so a caller can compare it with its array length to tell whether the
        // copy happened.
        if (mPosition <= in_buffer.length) {
            System.arraycopy(mBuffer, 0,in_buffer, 0, mPosition) ;
        }
        return _total ;
    }


    /**
     * Index of the next byte to read or write in mBuffer.
     */
    private int mPosition;
    private byte[] mBuffer;
}
