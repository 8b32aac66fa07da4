package com.netease.nrtc.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;

/**
 * A MediaCodec video decoder the native engine drives: it feeds encoded frames with
 * {@link #decode} and takes decoded I420 planes with {@link #dequeueOutput}. Outputs in
 * semi-planar color formats are split into three planes on the way.
 */
@Keep
public class VideoHardwareDecoder {
    private static final String TAG = "VideoHardwareDecoder";
    private static final int DEQUEUE_TIMEOUT_US = 10_000;

    private final String codecName;
    private final VideoCodecType codecType;
    private final int colorFormat;
    private final long nativeContext;
    private final long nativeCallback;
    private MediaCodec codec;
    private int width;
    private int height;
    private int stride;
    private int sliceHeight;
    private int outputColorFormat;

    /**
     * extraValue is the device's decoder flag from the compat config; this decoder has no use
     * for it.
     */
    VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, Integer extraValue,
                         long nativeContext, long nativeCallback) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
        this.nativeContext = nativeContext;
        this.nativeCallback = nativeCallback;
    }

    @Keep
    public int initDecode(int width, int height) {
        this.width = width;
        this.height = height;
        this.stride = width;
        this.sliceHeight = height;
        this.outputColorFormat = colorFormat;
        try {
            codec = MediaCodec.createByCodecName(codecName);
            MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            codec.configure(format, null, null, 0);
            codec.start();
            Trace.i(TAG, "init " + codecName + " " + width + "x" + height + " for native " + nativeContext + "/" + nativeCallback);
            return 0;
        } catch (Exception e) {
            Trace.e(TAG, "init decoder failed: " + e);
            release();
            return -1;
        }
    }

    /**
     * Queues one encoded frame; -1 when the decoder has no free input buffer or is not running.
     */
    @Keep
    public int decode(byte[] data, int size, long presentationTimeUs) {
        if (codec == null) {
            return -1;
        }
        try {
            int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index < 0) {
                return -1;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, 0, size);
            codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            return 0;
        } catch (IllegalStateException e) {
            Trace.e(TAG, "decode failed: " + e);
            return -1;
        }
    }

    /**
     * The next decoded frame, or null when none is ready within timeoutMs.
     */
    @Keep
    public WrappedNativeFrame dequeueOutput(int timeoutMs) {
        if (codec == null) {
            return null;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = codec.dequeueOutputBuffer(info, timeoutMs * 1000L);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codec.getOutputFormat();
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            stride = format.containsKey("stride") ? format.getInteger("stride") : width;
            sliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : height;
            outputColorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                    ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : colorFormat;
            return dequeueOutput(timeoutMs);
        }
        if (index < 0) {
            return null;
        }
        ByteBuffer output = codec.getOutputBuffer(index);
        output.position(info.offset);
        output.limit(info.offset + info.size);
        WrappedNativeFrame frame = toI420(output.slice(), info.presentationTimeUs * 1000);
        codec.releaseOutputBuffer(index, false);
        return frame;
    }

    private WrappedNativeFrame toI420(ByteBuffer data, long timestampNs) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y.put(data.get(row * stride + col));
            }
        }
        int chromaStart = stride * sliceHeight;
        boolean semiPlanar = outputColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                if (semiPlanar) {
                    int pos = chromaStart + row * stride + col * 2;
                    u.put(data.get(pos));
                    v.put(data.get(pos + 1));
                } else {
                    int pos = chromaStart + row * (stride / 2) + col;
                    u.put(data.get(pos));
                    v.put(data.get(pos + (stride / 2) * (sliceHeight / 2)));
                }
            }
        }
        y.flip();
        u.flip();
        v.flip();
        return new WrappedNativeFrame(width, height, 0, timestampNs, y, width, u, chromaWidth, v, chromaWidth);
    }

    @Keep
    public int release() {
        if (codec == null) {
            return 0;
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Trace.w(TAG, "stop decoder: " + e);
        }
        codec.release();
        codec = null;
        return 0;
    }
}
