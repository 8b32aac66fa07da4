/*
 * Wraps an Android MediaCodec as a video encoder whose encoded output is handed back to native
 * code. init sets size, rate and bitrate and starts the codec; encode then feeds each frame either
 * by drawing a texture onto the codec's input surface through EGL or by copying I420 pixels into a
 * codec input buffer, and it restarts the codec whenever the frame size or input mode changes. A
 * per-instance output thread drains encoded buffers, pairs each with the oldest queued FrameInfo
 * builder, and posts the result to the looper of the thread that constructed the encoder, which
 * calls nativeOnEncodedFrame. The running flag, pendingFrames, codec, configBuffer and the bitrate
 * fields are shared between the encode thread and the output thread. release stops the output
 * thread, which frees the codec itself, and it must run on the encode thread like init and encode.
 */
package com.netease.nrtc.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.nrtc.video.render.VideoFrameDrawer;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.thread.ThreadChecker;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// android硬件编码器
@TargetApi(19)
@Keep
public class VideoHardwareEncoder {

    /**
     * encode drops frames once more than this many builders are waiting for output, so the 11th
     * unmatched frame already triggers a drop.
     */
    private static final int MAX_OUTSTANDING_FRAMES = 10;
    /**
     * 100 ms cap on each dequeueOutputBuffer wait, which also bounds how long the output loop
     * takes to notice that running was cleared.
     */
    private static final int DEQUEUE_TIMEOUT_US = 100000;
    /**
     * Both release paths wait at most 10 s, for the release thread's latch or for the output
     * thread's join, before reporting -6.
     */
    private static final long RELEASE_TIMEOUT_MS = 10000;
    /**
     * Value stored under PARAMETER_KEY_REQUEST_SYNC_FRAME when a sync frame is requested.
     */
    private static final int KEY_FRAME_REQUEST = 0;

    /**
     * Per-frame metadata that travels with an encoded buffer to nativeOnEncodedFrame; tag is
     * carried but no Builder setter fills it.
     */
    static class FrameInfo {
        final int width;
        final int height;
        final long timestampUs;
        final boolean keyFrame;
        final int rotation;
        final boolean flagged;
        final Integer tag;

        private FrameInfo(int width, int height, long timestampUs,
                          boolean keyFrame, int rotation, boolean flagged, Integer tag) {
            this.width = width;
            this.height = height;
            this.timestampUs = timestampUs;
            this.keyFrame = keyFrame;
            this.rotation = rotation;
            this.flagged = flagged;
            this.tag = tag;
        }

        /**
         * Mutable half of a FrameInfo: encode fills everything known at submit time and queues the
         * builder, and the output thread adds keyFrame only after the codec reports it, then calls
         * build.
         */
        public static class Builder {
            private int width;
            private int height;
            private long timestampUs;
            private boolean keyFrame;
            private int rotation;
            private boolean flagged;
            private Integer tag;

            private Builder() {
            }

            Builder setWidth(int width) {
                this.width = width;
                return this;
            }

            Builder setHeight(int height) {
                this.height = height;
                return this;
            }

            Builder setTimestampUs(long timestampUs) {
                this.timestampUs = timestampUs;
                return this;
            }

            Builder setKeyFrame(boolean keyFrame) {
                this.keyFrame = keyFrame;
                return this;
            }

            Builder setRotation(int rotation) {
                this.rotation = rotation;
                return this;
            }

            Builder setFlagged(boolean flagged) {
                this.flagged = flagged;
                return this;
            }

            FrameInfo build() {
                return new FrameInfo(width, height, timestampUs, keyFrame, rotation, flagged, tag);
            }
        }

        /**
         * Builders start with all fields zero, false or null until set.
         */
        public static Builder newBuilder() {
            return new Builder();
        }
    }

    // 将MediaCodec颜色格式映射为输入数据排布: 1 为 I420, 14 为 NV12
    private static int mapColorFormat(int colorFormat) {
        // Any format outside this switch throws, and because the constructor calls this for a
        // non-null colorFormat, an unsupported format makes construction fail.
        switch (colorFormat) {
            case 19:
                return 1;
            case 21:
            case 2141391872:
            case 2141391876:
                return 14;
            default:
                throw new IllegalArgumentException(
                        "Unsupported colorFormat: " + colorFormat);
        }
    }

    private final String codecName;
    private final VideoCodecType codecType;
    private final Integer colorFormat;
    private final Integer surfaceColorFormat;
    private final Map encoderParams;
    private final int keyFrameInterval;
    private final boolean highProfile;

    /**
     * Binds to the first thread that calls a checked method after each detachThread, so init,
     * encode and release must share one thread.
     */
    private final ThreadChecker encoderThreadChecker = new ThreadChecker();
    /**
     * Detached in initInternal just before the output thread starts, so it binds to that new
     * thread on its first deliverOutput call.
     */
    private final ThreadChecker outputThreadChecker = new ThreadChecker();

    private MediaCodec codec;
    private ByteBuffer configBuffer = null;
    /**
     * Shared across instances so every output thread gets a distinct numbered name.
     */
    private static AtomicInteger outputThreadCounter = new AtomicInteger();
    private OutputThread outputThread;
    /**
     * Set true just before the output thread starts and cleared by release; the output loop and
     * both delivery points read it from other threads, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Set by the output thread after a codec exception; once true, encode returns -1 for every
     * frame until the codec is rebuilt.
     */
    private boolean outputError;
    /**
     * Carries a release exception from the release or output thread back to the encode thread,
     * which reads it after the latch or join.
     */
    private volatile Exception releaseError = null;

    private final EglBase14.Context eglContext;
    private EglBase14 eglBase;
    private Surface inputSurface;
    private final GlRectDrawer glRectDrawer = new GlRectDrawer();
    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();

    /**
     * FIFO of FrameInfo.Builder objects: encode appends one per submitted frame and the output
     * thread takes the head for each non-config output, so pairing assumes the codec emits one
     * output per input in submission order.
     */
    private final BlockingDeque pendingFrames = new LinkedBlockingDeque();

    private long nativeHandle = 0;
    private int width;
    private int height;
    private int inputLayout;
    private boolean surfaceMode;
    // 码率,最小单位bps
    private int bitrate;
    //帧率
    private int frameRate;
    // 目标码率
    private int targetBitrate;
    // 目标帧率
    private int targetFrameRate;

    private Handler callbackHandler;

    /**
     * Arguments are only stored here; the codec is not created until init.
     */
    VideoHardwareEncoder(String codecName, VideoCodecType codecType,
                         Integer surfaceColorFormat, Integer colorFormat,
                         Map encoderParams, int keyFrameInterval, boolean highProfile,
                         long nativeHandle, EglBase14.Context eglContext) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.surfaceColorFormat = surfaceColorFormat;
        this.colorFormat = colorFormat;
        this.encoderParams = encoderParams;
        this.keyFrameInterval = keyFrameInterval;
        this.highProfile = highProfile;
        this.eglContext = eglContext;
        if (colorFormat != null)
            this.inputLayout = mapColorFormat(colorFormat);
        // Opaque value passed unchanged as the first argument of every nativeOnEncodedFrame call.
        this.nativeHandle = nativeHandle;
        // Unbinds the checker from the constructing thread so the first checked call binds it
        // instead.
        encoderThreadChecker.detachThread();
        // Encoded frames are later posted to this looper, so the constructing thread should be the
        // encode thread; without a looper the handler is null and every encoded frame is discarded
        // after being paired.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            callbackHandler = new Handler(looper);
        } else {
            callbackHandler = null;
            Trace.w("VideoHardwareEncoder", "encode thread no looper!!");
        }
    }

    // 尺寸或输入模式改变,重新起mediacodec
    private int reconfigure(int newWidth, int newHeight, boolean inputSurface) {
        // Full teardown and rebuild: if release fails its code is returned and the old size and
        // mode are kept, so the next frame with the new size tries again.
        encoderThreadChecker.checkIsOnValidThread();
        int result = release();
        if (result != 0) {
            return result;
        }
        this.width = newWidth;
        this.height = newHeight;
        this.surfaceMode = inputSurface;
        return initInternal();
    }

    // gpu加速进行编码
    private int encodeTexture(long timestampNs, VideoFrame srcFrame) {
        // Relies on initInternal having made the codec's input surface current on this thread, so
        // the draw below lands in the encoder.
        encoderThreadChecker.checkIsOnValidThread();
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Rewraps the buffer with rotation 0 so the texture is drawn unrotated; the real
            // rotation reaches native code through FrameInfo.
            VideoFrame videoFrame = new VideoFrame(srcFrame.getBuffer(), 0, TimeUnit.NANOSECONDS.toMillis(timestampNs));
            frameDrawer.drawFrame(videoFrame, glRectDrawer, null);
            // Passing the timestamp here sets the presentation time the codec sees for this
            // surface frame.
            eglBase.swapBuffers(timestampNs);
        } catch (RuntimeException e) {
            Trace.e("VideoHardwareEncoder", "encodeTexture failed" + e);
            return -1;
        }
        return 0;
    }

    // byteBuff模式进行编码
    private int encodeBuffer(long timestampUs, VideoFrame srcFrame, int byteSize) {
        encoderThreadChecker.checkIsOnValidThread();
        final int index;
        try {
            // Timeout 0 makes this non-blocking; when every input buffer is still busy the frame
            // is dropped with status 1 instead of stalling the encode thread.
            index = codec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            Trace.e("VideoHardwareEncoder", "dequeueInputBuffer failed:" + e);
            return -1;
        }
        if (index == -1) {
            Trace.d("VideoHardwareEncoder", "Dropped frame, no input buffers available");
            return 1;
        }
        ByteBuffer buffer;
        try {
            if (Compatibility.runningOnLollipopOrHigher()) {
                buffer = codec.getInputBuffer(index);
            } else {
                buffer = codec.getInputBuffers()[index];
            }
            if (buffer == null) {
                return -1;
            }
        } catch (IllegalStateException e) {
            Trace.e("VideoHardwareEncoder", "getInputBuffers failed:" + e);
            return -1;
        }
        // Converts any buffer type to I420; the result must be released on every path after this
        // point, including the capacity failure below.
        final VideoFrame.I420Buffer i420Buffer = srcFrame.getBuffer().toI420();
        // byteSize is width*height*3/2 from encode, e.g. 640x480 needs 460800 bytes; a smaller
        // codec buffer fails the frame with -1.
        if (buffer.capacity() < byteSize) {
            i420Buffer.release();
            return -1;
        }
        // 分layout进行拷贝
        if (inputLayout == 1)
            YuvHelper.I420Copy(i420Buffer.getDataY(), i420Buffer.getStrideY(),
                    i420Buffer.getDataU(), i420Buffer.getStrideU(), i420Buffer.getDataV(), i420Buffer.getStrideV(),
                    buffer, i420Buffer.getWidth(), i420Buffer.getHeight());
        else
            YuvHelper.I420ToNV12(i420Buffer.getDataY(), i420Buffer.getStrideY(),
                    i420Buffer.getDataU(), i420Buffer.getStrideU(), i420Buffer.getDataV(), i420Buffer.getStrideV(),
                    buffer, i420Buffer.getWidth(), i420Buffer.getHeight());
        i420Buffer.release();
        try {
            // The whole computed frame size is queued even though the copy uses the I420 buffer's
            // own size; the two match because encode rebuilt the codec for this frame's
            // dimensions.
            codec.queueInputBuffer(index, 0, byteSize /* size */, timestampUs, 0);
            return 0;
        } catch (IllegalStateException e) {
            Trace.e("VideoHardwareEncoder", "queueInputBuffer failed:" + e);
            return -1;
        }
    }

    // release 调用过来的在子线程释放MediaCodec
    private void releaseCodec(CountDownLatch releaseDone) {
        // Used only when no output thread exists, for example after a failed start; release blocks
        // on the latch while this runs on a temporary thread.
        Trace.i("VideoHardwareEncoder", "Releasing MediaCodec on release thread");
        try {
            // stop failures are logged only, so release still proceeds and only a release failure
            // is reported back.
            codec.stop();
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "Media encoder stop failed" + e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "Media encoder release failed" + e);
            releaseError = e;
        }
        configBuffer = null;
        Trace.i("VideoHardwareEncoder", "Release on release thread done");
        // 信号灯计数减一,减到0则发出信号,阻塞在ThreadUtils.awaitUninterruptibly的编码线程就有
        // 了进行后续操作的首肯
        releaseDone.countDown();
    }

    /**
     * Surface input needs both a shared EGL context and a surface color format; without either the
     * encoder stays in buffer mode.
     */
    private boolean canUseSurfaceInput() {
        return eglContext != null && surfaceColorFormat != null;
    }

    // 起MediaCodec编码器
    private int initInternal() {
        encoderThreadChecker.checkIsOnValidThread();
        try {
            codec = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "Cannot create media encoder " + codecName + " :" + e);
            return -13;
        }
        // Picks the format matching the current mode; the chosen Integer is unboxed here, so the
        // field for the active mode must be non-null.
        int colorFormat = surfaceMode ? this.surfaceColorFormat : this.colorFormat;
        try {
            // Size, bitrate and frame rate come from init or the latest reconfigure; bitrate is in
            // bps, e.g. 800 kbps gives 800000.
            MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // 设置码率模式为CBR模式（恒定码率）
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
            if (Compatibility.runningOnOreoOrHigher()) {
                // 编码输出延时设为1帧，降低延时
                format.setInteger(MediaFormat.KEY_LATENCY, 1);
            }
            if (Compatibility.runningOnMarshmallowOrHigher()) {
                format.setInteger(MediaFormat.KEY_PRIORITY, 0 /* realtime priority */);
            }
            // Only H.264 gets an explicit profile and a level chosen by VideoHardwareEncoderHelper
            // from size, frame rate, bitrate and that profile; other codec types use the codec
            // defaults.
            if (codecType == VideoCodecType.H264) {
                int maxLevel;
                if (highProfile) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    maxLevel = VideoHardwareEncoderHelper.findEncoderLevel(width, height, frameRate, bitrate,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                } else {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                    maxLevel = VideoHardwareEncoderHelper.findEncoderLevel(width, height, frameRate, bitrate,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                }
                format.setInteger(MediaFormat.KEY_LEVEL, maxLevel);
            }
            Trace.i("VideoHardwareEncoder", "Format: " + format);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start, so this
            // block must stay between the two calls.
            if (surfaceMode) {
                eglBase = new EglBase14(eglContext, EglBase.CONFIG_RECORDABLE);
                inputSurface = codec.createInputSurface();
                eglBase.createSurface(inputSurface);
                // Makes the EGL surface current on the encode thread, which is why encodeTexture
                // must run on the same thread.
                eglBase.makeCurrent();
            }
            codec.start();
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "initInternal failed:" + e);
            // Cleans up the partly built codec; with no output thread yet, release takes the
            // temporary-thread path.
            release();
            return -13;
        }
        // Set before start so the new thread's loop does not exit at once; outputError is reset
        // because a rebuilt codec starts healthy.
        running = true;
        outputError = false;
        outputThreadChecker.detachThread();
        outputThread = createOutputThread();
        // OutputThread为本类内部类
        outputThread.start();
        return 0;
    }

    private OutputThread createOutputThread() {
        return new OutputThread();
    }

    // 请求输出关键帧
    private void requestKeyFrame() {
        encoderThreadChecker.checkIsOnValidThread();
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, KEY_FRAME_REQUEST);
            // Asks the running codec to make the next output a sync frame; a failure is logged and
            // the frame is still encoded normally.
            codec.setParameters(params);
        } catch (IllegalStateException e) {
            Trace.e("VideoHardwareEncoder", "requestKeyFrame failed:" + e);
        }
    }

    // 编码入口
    @Keep
    private int encode(VideoFrame videoFrame, boolean requestKeyFrame) {
        // Returns -7 before init or after release, and -1 once the output thread has hit a codec
        // error.
        encoderThreadChecker.checkIsOnValidThread();
        if (codec == null) {
            return -7;
        }
        if (outputError) {
            return -1;
        }

        final boolean isTextureBuffer = videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer;

        // If input resolution changed, restart the codec with the new resolution.
        final int frameWidth = videoFrame.getBuffer().getWidth();
        final int frameHeight = videoFrame.getBuffer().getHeight();
        // Surface mode needs both surface support and a texture frame, e.g. an I420 frame arriving
        // while in surface mode switches the codec to buffer mode through reconfigure.
        final boolean useSurfaceMode = canUseSurfaceInput() && isTextureBuffer;
        if (frameWidth != width || frameHeight != height || useSurfaceMode != surfaceMode) {
            int status = reconfigure(frameWidth, frameHeight, useSurfaceMode);
            if (status != 0) {
                return status;
            }
        }
        final OutputThread outputThread = this.outputThread;

        // A stalled output thread (no output for 5 s) returns -13 per the fallback comment, while
        // a merely busy one just drops this frame with 1.
        if (pendingFrames.size() > MAX_OUTSTANDING_FRAMES) {
            // 超过10帧未处理则丢帧，输出线程长时间无输出则回退软编
            if (outputThread != null && !outputThread.isHealthy()) {
                outputThread.dumpStackTrace();
                Trace.e("VideoHardwareEncoder", "encode fallback to sw for long time.");
                return -13;
            } else {
                Trace.e("VideoHardwareEncoder", "Dropped frame, encoder queue full");
                return 1;
            }
        }

        long presentationTs = videoFrame.getTimestampMs();

        if (requestKeyFrame) {
            requestKeyFrame();
        }

        // 4:2:0 sampling: a full Y plane plus two quarter-size chroma planes, i.e. 1.5 bytes per
        // pixel.
        int pixelByteSize = width * height * 3 / 2;

        // 关键帧标识要等编码输出后再设置
        FrameInfo.Builder builder = FrameInfo.newBuilder()
                .setTimestampUs(TimeUnit.MILLISECONDS.toMicros(presentationTs))
                .setFlagged(true)
                .setHeight(height)
                .setWidth(width)
                .setRotation(videoFrame.getRotation());

        // Queued before the frame enters the codec so the output thread can never see an output
        // without a matching builder.
        pendingFrames.offer(builder);

        int encodeStatus;
        if (surfaceMode) {
            encodeStatus = encodeTexture(TimeUnit.MILLISECONDS.toNanos(presentationTs), videoFrame);
        } else {
            encodeStatus = encodeBuffer(TimeUnit.MILLISECONDS.toMicros(presentationTs), videoFrame, pixelByteSize);
        }
        if (encodeStatus != 0) {
            // On failure the builder just added is removed from the tail, so the queue stays
            // aligned with frames the codec actually accepted.
            pendingFrames.pollLast();
        }
        return encodeStatus;
    }

    // 在输出线程上释放MediaCodec
    private void releaseCodecOnOutputThread() {
        // Called from run after the loop ends, so the codec is freed on the thread that was
        // dequeuing from it.
        outputThreadChecker.checkIsOnValidThread();
        Trace.i("VideoHardwareEncoder", "Releasing MediaCodec on output thread");
        try {
            codec.stop();
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "Media encoder stop failed:" + e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Trace.e("VideoHardwareEncoder", "Media encoder release failed:" + e);
            // Propagate exceptions caught during release back to the main thread.
            releaseError = e;
        }
        configBuffer = null;
        Trace.i("VideoHardwareEncoder", "Release on output thread done");
    }

    // 回调给native层
    @Keep
    private static native void nativeOnEncodedFrame(long nativeEncoder,
                                                    ByteBuffer buffer, int width, int height,
                                                    long presentationTimestampUs, boolean isKeyFrame, int rotation, boolean flagged);

    // 释放编码器
    @Keep
    private int release() {
        encoderThreadChecker.checkIsOnValidThread();
        final int returnValue;
        if (outputThread == null) {
            if (codec == null) {
                returnValue = 0;
            } else {
                // 在新线程中释放
                final CountDownLatch releaseDone = new CountDownLatch(1);
                Runnable runnable = () -> releaseCodec(releaseDone);
                new Thread(runnable).start();
                if (!ThreadUtils.awaitUninterruptibly(releaseDone, RELEASE_TIMEOUT_MS)) {
                    Trace.e("VideoHardwareEncoder", "Media encoder release timeout");
                    returnValue = -6;
                } else if (releaseError != null) {
                    // There are some errors after release.
                    Trace.e("VideoHardwareEncoder", "Media encoder release exception:" + releaseError);
                    returnValue = -1;
                } else {
                    returnValue = 0;
                }
            }
        } else {
            // Stop async message processing and release the MediaCodec in the output thread.
            running = false;
            if (!ThreadUtils.joinUninterruptibly(outputThread, RELEASE_TIMEOUT_MS)) {
                Trace.e("VideoHardwareEncoder", "Media encoder release timeout");
                returnValue = -6;
            } else if (releaseError != null) {
                Trace.e("VideoHardwareEncoder", "Media encoder release exception:" + releaseError);
                returnValue = -1;
            } else {
                returnValue = 0;
            }
        }
        glRectDrawer.release();
        frameDrawer.release();
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        pendingFrames.clear();
        codec = null;
        outputThread = null;
        encoderThreadChecker.detachThread();
        return returnValue;
    }

    @Keep
    private void setBitrates(int bps) {
        // Only records the target; the output thread applies it to the codec on the next
        // non-config output.
        targetBitrate = bps;
    }

    @Keep
    private void setFramerate(int fps) {
        // Only stores the value; no code shown reads targetFrameRate.
        targetFrameRate = fps;
    }

    /**
     * Represents a MediaCodec output stage.
     */
    class OutputThread extends Thread {
        /**
         * Elapsed-realtime millis of the latest dequeued output, read by isHealthy from the encode
         * thread; 0 means no output yet.
         */
        private AtomicLong lastOutputTime;

        OutputThread() {
            super("nrtc_enc_out" + outputThreadCounter.incrementAndGet());
            lastOutputTime = new AtomicLong();
        }

        /**
         * Runs on the callback handler's thread; running is checked again because release may have
         * happened after the post.
         */
        private void deliverFrame(ByteBuffer buffer, FrameInfo frameInfo) {
            if (!running) {
                return;
            }
            // 调用native函数，抛回native层
            encoderThreadChecker.checkIsOnValidThread();
            nativeOnEncodedFrame(nativeHandle, buffer,
                    frameInfo.width, frameInfo.height, frameInfo.timestampUs, frameInfo.keyFrame, frameInfo.rotation, frameInfo.flagged);
        }

        private void deliverOutput() {
            outputThreadChecker.checkIsOnValidThread();
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Negative results such as a timeout or a format change are skipped without
                // touching lastOutputTime.
                int result = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                if (result < 0) {
                    return;
                }

                ByteBuffer outputBuffer;
                if (Compatibility.runningOnLollipopOrHigher()) {
                    outputBuffer = codec.getOutputBuffer(result);
                } else {
                    outputBuffer = codec.getOutputBuffers()[result];
                }
                if (outputBuffer == null) {
                    return;
                }
                ((Buffer) outputBuffer).position(bufferInfo.offset);
                ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                // Codec config output is saved instead of being delivered and does not consume a
                // pending builder.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Trace.d("VideoHardwareEncoder", "Config frame generated. Offset: " + bufferInfo.offset + ". Size: " + bufferInfo.size);
                    configBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                    configBuffer.put(outputBuffer);
                } else {
                    Bundle params = new Bundle();
                    // Bitrate changes are applied from here, on the thread that owns the codec
                    // loop, and bitrate is updated so the same target is sent once.
                    if (bitrate != targetBitrate) {
                        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBitrate);
                        bitrate = targetBitrate;
                    }
                    if (!params.isEmpty()) {
                        try {
                            codec.setParameters(params);
                        } catch (IllegalStateException e) {
                            Trace.e("VideoHardwareEncoder", "updateBitrate failed:" + e);
                        }
                    }
                    boolean isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    if (isKeyFrame) {
                        Trace.d("VideoHardwareEncoder", "Sync frame generated");
                    }

                    ByteBuffer frameBuffer;
                    // Key frames of H.264 and H.265 get the saved config data prepended, so each
                    // key frame carries what a decoder needs to start from it.
                    if (isKeyFrame && (codecType == VideoCodecType.H264 || codecType == VideoCodecType.H265)) {
                        Trace.d("VideoHardwareEncoder", "Prepending config frame of size " + configBuffer.capacity()
                                + " to output buffer with offset " + bufferInfo.offset + ", size " + bufferInfo.size);
                        frameBuffer = ByteBuffer.allocateDirect(bufferInfo.size + configBuffer.capacity());
                        ((Buffer) configBuffer).rewind();
                        frameBuffer.put(configBuffer);
                    } else {
                        frameBuffer = ByteBuffer.allocateDirect(bufferInfo.size);
                    }
                    frameBuffer.put(outputBuffer);
                    ((Buffer) frameBuffer).rewind();

                    // FIFO order pairs this output with the oldest submitted frame; if the queue
                    // is empty the output is dropped.
                    FrameInfo.Builder builder = (FrameInfo.Builder) (pendingFrames.poll());
                    if (builder != null) {
                        // 编码输出后才知道是否关键帧，所以将关键帧的填充推迟到这里
                        builder.setKeyFrame(isKeyFrame);
                        final FrameInfo frameInfo = builder.build();
                        if (running) {
                            if (callbackHandler != null) {
                                final OutputThread outputThread = this;
                                final ByteBuffer buffer = frameBuffer;
                                callbackHandler.post(() -> outputThread.deliverFrame(buffer, frameInfo));
                            }
                        }
                    }
                }
                // Marks progress for isHealthy, then returns the buffer to the codec after its
                // bytes have been copied.
                lastOutputTime.set(SystemClock.elapsedRealtime());
                codec.releaseOutputBuffer(result, false);
                return;
            } catch (IllegalStateException e) {
                Trace.e("VideoHardwareEncoder", "deliverOutput failed:" + e);
            }
            // Reached only after an exception; encode checks this and returns -1 from then on.
            outputError = true;
        }

        boolean isHealthy() {
            long lastOutput = lastOutputTime.get();
            // Healthy until the first output, then only while the last one is under 5 s old, e.g.
            // 6000 ms since the last output makes encode report -13 once its queue is full.
            return lastOutput == 0 || (SystemClock.elapsedRealtime() - lastOutput) < 5000;
        }

        void dumpStackTrace() {
            StackTraceElement[] elements = this.getStackTrace();
            if (elements.length > 0) {
                Trace.i("VideoHardwareEncoder", "OutputThread thread stacks trace:");
                for (StackTraceElement e : elements) {
                    Trace.i("VideoHardwareEncoder", e.toString());
                }
            }
        }

        @Override
        public void run() {
            // Each pass waits at most 100 ms, so release's join normally finishes soon after
            // running is cleared.
            while (running) {
                deliverOutput();
            }
            releaseCodecOnOutputThread();
        }
    }

    // 初始化编码器参数
    @Keep
    public int init(int width, int height, int bitrateKbps, int fps) {
        // Entry point from native code; it binds the thread checker to the calling thread, which
        // must also be the one that later calls encode and release.
        encoderThreadChecker.checkIsOnValidThread();
        this.width = width;
        this.height = height;
        // 能用surface输入时采用surface模式
        surfaceMode = canUseSurfaceInput();
        // Kbps转换bps
        bitrate = bitrateKbps * 1000;
        frameRate = fps;

        // Targets start equal to the configured values so the output thread sends no bitrate
        // update until setBitrates changes the target.
        targetBitrate = bitrate;
        targetFrameRate = frameRate;

        Trace.i("VideoHardwareEncoder", "init: " + width + " x " + height + ". @Fps:" + fps
                + "@" + bitrateKbps + "kbps. " + "surface mode: " + surfaceMode + ". high profile:" + highProfile);
        return initInternal();
    }
}
