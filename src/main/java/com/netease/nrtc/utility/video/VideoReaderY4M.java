/*
 * The constructor reads the header line and takes width and height from its W and H tokens. It
 * then records where the first frame begins. Each getNextFrame call rewinds to that point once the
 * end of the file is reached. It then expects a FRAME line and fills the Y, U and V planes of a
 * new I420 buffer straight from the file channel. The RandomAccessFile and its channel share one
 * file position, which lets byte-wise line reads and channel reads alternate. Other header tokens,
 * such as frame rate or color space, are not read.
 */
package com.netease.nrtc.utility.video;

import android.os.SystemClock;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the frames of a Y4M file (4:2:0) one by one, starting over after the last.
 */
public class VideoReaderY4M {
    private static final String FRAME_MARKER = "FRAME";
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final int width;
    private final int height;
    private final long dataStart;

    public VideoReaderY4M(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        channel = file.getChannel();
        // readLine consumes the newline as well, so afterwards the file position is at the first
        // FRAME line.
        String header = readLine();
        if (!header.startsWith("YUV4MPEG2")) {
            close();
            throw new IOException("not a Y4M file: " + path);
        }
        int w = 0;
        int h = 0;
        // For example, "YUV4MPEG2 W640 H480 F30:1 C420" gives w = 640 and h = 480; a token such as
        // "Wabc" makes parseInt throw NumberFormatException out of the constructor.
        for (String token : header.split(" ")) {
            if (token.startsWith("W")) {
                w = Integer.parseInt(token.substring(1));
            } else if (token.startsWith("H")) {
                h = Integer.parseInt(token.substring(1));
            }
        }
        // Closing before the throw matters because the caller never gets an object it could close.
        if (w <= 0 || h <= 0) {
            close();
            throw new IOException("no frame size in " + header);
        }
        width = w;
        height = h;
        // The channel position is the one readLine advanced, because the file and its channel
        // share it.
        dataStart = channel.position();
    }

    /**
     * Reads one byte per call and turns each byte into one char. The newline is consumed but not
     * returned, and at end of file the characters read so far are returned, which can be an empty
     * string.
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = file.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        return line.toString();
    }

    public VideoFrame getNextFrame() throws IOException {
        // At or past the end, the reader seeks back to the first frame, so playback loops without
        // end. In a file with a header but no frames, the empty line read next makes the FRAME
        // check below throw.
        if (channel.position() >= channel.size()) {
            channel.position(dataStart);
        }
        String marker = readLine();
        // The FRAME line may carry parameters after the marker; they are ignored.
        if (!marker.startsWith(FRAME_MARKER)) {
            throw new IOException("frames must start with FRAME: " + marker);
        }
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        // Planes are filled in Y, U, V order, which is the order of a Y4M 4:2:0 frame; a 640x480
        // frame holds 640x480 luma bytes, then 320x240 bytes for each chroma plane.
        for (ByteBuffer plane : new ByteBuffer[]{buffer.getDataY(), buffer.getDataU(), buffer.getDataV()}) {
            while (plane.hasRemaining()) {
                // A channel read can return fewer bytes than the plane needs, so the loop repeats
                // until the plane is full; -1 means the file ended in the middle of the frame, and
                // the buffer is released before the throw.
                if (channel.read(plane) < 0) {
                    buffer.release();
                    throw new IOException("file ends inside a frame");
                }
            }
        }
        // The frame is stamped with the time it is read, not a time from the file, and is given
        // rotation 0.
        return new VideoFrame(buffer, 0, SystemClock.elapsedRealtime());
    }

    public void close() {
        try {
            // Closing the RandomAccessFile also closes the channel taken from it.
            file.close();
        } catch (IOException e) {
            // Closing a read-only file loses nothing.
        }
    }
}
