package com.netease.nrtc.utility.video;

import com.netease.nrtc.sdk.video.VideoFrame;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes frames upright into a Y4M file, for looking at what a camera delivered.
 */
public class YuvDump {
    private final FileOutputStream out;
    private final int width;
    private final int height;

    /**
     * extraHeader, when not null, is added to the file header line (e.g. "XCOMMENT=front").
     */
    public YuvDump(String path, int width, int height, int fps, String extraHeader) throws IOException {
        this.width = width;
        this.height = height;
        out = new FileOutputStream(path);
        // Example: 640x480 at 15 fps with no extra header gives "YUV4MPEG2 W640 H480 F15:1 Ip A1:1
        // C420".
        String header = "YUV4MPEG2 W" + width + " H" + height + " F" + fps + ":1 Ip A1:1 C420"
                + (extraHeader == null ? "" : " " + extraHeader) + "\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Frames of another upright size are skipped.
     */
    public synchronized void onFrame(VideoFrame frame) {
        // The header fixes one size for the whole file, so a frame of another size would break
        // every frame after it.
        if (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height) {
            return;
        }
        // Rotating first writes frames upright. Each intermediate buffer is released as soon as it
        // has been copied.
        VideoFrame.Buffer rotated = frame.getBuffer().rotate(frame.getRotation());
        VideoFrame.I420Buffer i420 = rotated.toI420();
        rotated.release();
        // Sized as I420 (format 1), for example 460,800 bytes at 640x480.
        byte[] data = new byte[VideoUtils.calcBufferSize(1, width, height)];
        i420.toBytes(data);
        i420.release();
        try {
            // Each frame in Y4M starts with its own FRAME line.
            out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            out.write(data);
        } catch (IOException e) {
            // A full disk ends the dump; the call keeps working.
        }
    }

    public synchronized void release() {
        try {
            out.close();
        } catch (IOException e) {
            // Nothing is left to write.
        }
    }
}
