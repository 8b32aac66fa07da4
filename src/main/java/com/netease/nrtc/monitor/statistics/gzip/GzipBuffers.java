/*
 * Collects byte records in one in-memory gzip stream and hands them back one at a time, in write
 * order. write frames each record as an int length plus its bytes and passes them through a
 * DataOutputStream and a GZIPOutputStream into ExposedByteStream. prepareRead finishes that gzip
 * stream, returns its compressed size and opens a decompressing DataInputStream over the same
 * array. getBuffer then reads one record per call into a ByteBuffer sized to the largest record.
 * The shared count links the two phases: reading stops when it reaches zero, and the buffer then
 * resets itself for new writes.
 */
package com.netease.nrtc.monitor.statistics.gzip;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipBuffers {
    private static final String TAG ="GzipImpl";
    public static StreamBuffer create(){
        return new GzipBufferImpl();
    }

    public interface StreamBuffer{
        /*
         * 获取一个bytebuffer, bytebuffer对应内部的byte数组
         */
        ByteBuffer getBuffer();

        /*
         * 写入data
         */
        void write(byte[] data);

        /*
         * 通知不再写数据，这时才并压和解压缩
         */
        int prepareRead();

        /*
         * 是否为空
         */
        boolean isEmpty();

        /*
         * 重置
         */
        void reset();

    }

    static class GzipBufferImpl implements StreamBuffer{
        /**
         * Holds the compressed bytes; prepareRead decompresses straight from it, and only reset
         * clears it.
         */
        private ExposedByteStream writeBuffer = new ExposedByteStream();
        private DataInputStream input;
        private DataOutputStream output;

        private ByteBuffer readBuffer;
        /**
         * Length of the largest record since the last reset; for example, records of 10, 40 and 25
         * bytes give 40, the read buffer's capacity.
         */
        private int maxSize = 0;
        /**
         * Records written but not yet read back; isEmpty and the automatic reset in getBuffer
         * depend on it alone.
         */
        private int count = 0;


        /**
         * Wraps the given stream in a gzip stream with a 256-byte buffer,
         * using sync flush where the platform supports it.
         */
        static GZIPOutputStream createGzipOutputStream(OutputStream out) throws IOException
        {
            boolean syncFlush = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            return syncFlush ? new GZIPOutputStream(out, 256, true) :
                    new GZIPOutputStream(out, 256);
        }
        private GzipBufferImpl(){
        }

        private void closeInput() {
            try
            {
                if (input != null)
                {
                    input.close();
                    input = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.w(TAG,e);
            }
        }

        /**
         * Closing finishes the gzip stream so its trailer reaches writeBuffer; setting output to
         * null makes the next write open a new stream.
         */
        private void closeOutput()
        {
            try
            {
                if (output != null)
                {
                    output.flush();
                    output.close();
                    output = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.w(TAG, e);
            }
        }

        @Override
        public ByteBuffer getBuffer() {
            try {
                if (isEmpty()) {
                    return null;
                }
                // each record is stored as its length followed by its bytes
                int len = input.readInt();
                ((Buffer) readBuffer).clear();
                int offset = 0;
                int need = len;
                while (0 < need) {
                    // A read can return fewer bytes than asked for, so this loops until len bytes
                    // have arrived.
                    int read = input.read(readBuffer.array(), readBuffer.arrayOffset() + offset, need);
                    if (read < 0)
                        return null;
                    offset += read;
                    need -= read;
                }
                ((Buffer) readBuffer).position(len);
                ((Buffer) readBuffer).flip();
                // The last record triggers reset, which closes the input and clears writeBuffer;
                // for example, three writes followed by three reads end here.
                count --;
                if(count == 0){
                    reset();
                }
                // The same buffer object comes back on every call and the next call overwrites it,
                // so each record must be used before another is read.
                return readBuffer;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.w(TAG, e);
                return null;
            }
        }

        @Override
        public void write(byte[] data) {
            try {
                maxSize = Math.max(data.length, maxSize);
                if(output == null){
                    output = new DataOutputStream(createGzipOutputStream(writeBuffer));
                }
                output.writeInt(data.length);
                output.write(data);
                count ++ ;
                // Every sixth record, for example the 6th and the 12th, is flushed through to
                // writeBuffer.
                if(count % 6 == 0){
                    output.flush();
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.w(TAG, e);
            }

        }

        @Override
        public int prepareRead() {
            // If nothing was written, this returns 0 and opens no input, so getBuffer keeps
            // returning null.
            if(isEmpty()){
                return 0;
            }
            closeOutput();
            int bytesOfOut = writeBuffer.size();
            readBuffer = ByteBuffer.allocate(maxSize);
            try {
                // getBuf hands over the backing array without copying it; only its first
                // bytesOfOut bytes were written.
                input = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(writeBuffer.getBuf(), 0, bytesOfOut)));
            }catch (Exception e){
                e.printStackTrace();
                Log.w(TAG,e);
            }
            return bytesOfOut;
        }

        @Override
        public boolean isEmpty() {
            return count == 0;
        }

        @Override
        public void reset() {
            closeInput();
            closeOutput();
            writeBuffer.reset();
            count = 0;
            maxSize = 0;
        }
    }

    /**
     * Gives prepareRead direct access to ByteArrayOutputStream's protected array, avoiding the
     * copy that toByteArray makes.
     */
    static class ExposedByteStream extends ByteArrayOutputStream
    {

        private ExposedByteStream(){}

        public byte[] getBuf()
        {
            return this.buf;
        }
    }
}
