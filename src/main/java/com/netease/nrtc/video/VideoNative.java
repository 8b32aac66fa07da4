/*
 * Wraps a native video engine behind a handle: create obtains the handle from createNative and
 * dispose frees it. In between, each public method forwards the handle and its arguments to one
 * native method for codec setup, encoding, decoding, recording or statistics. create and dispose
 * also bracket the Trace facility. create, dispose and the two stats getters are synchronized on
 * the instance; the other wrappers are not, and they pass nativeHandle unchecked.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.yunxin.base.trace.Trace;

public class VideoNative {
    /**
     * The handle is zero before create, after a failed create and after dispose.
     */
    private long nativeHandle;

    private native long createNative(long contextRef);//创建

    private native void disposeNative(long handle);

    //视频信息部分
    private native int requestKeyFrame(long handle);

    private native int setBitrate(long handle, int rate);

    private native int setFrameRate(long handle, float fps);

    /**
     * encoder related
     */
    private native int registerReceiveCodec(long handle, int plType, int width, int height);

    private native int registerSendCodec(long handle, int plType, int maxRate, int bitrate, float fps, int width,
                                         int height, int keyFrameInterval, boolean enabledHwAcceleration, String codecProfile, int tempLayers);

    private native int onFrameEncode(long handle, VideoFrame.Buffer frame, long timestampMs, int rotation, int format);

    private native void setVideoHwAcceleration(long handle, Object egl_context);

    private native void registerSender(long handle, FrameEncodedCallback sender);

    /**
     * decoder related
     */
    private native int onRemoteFrameRending(long handle, byte[] encodedData, int length, boolean complete, int frameType, int width, int height, long renderTimeMs, boolean keepDimension);

    private native void registerRender(long handle, long render);

    /**
     * record related
     */
    private native boolean registerAVRecording(long handle, long recorder);

    /**
     * statistics related
     */
    private native DecodeStatInfo getDecodeStat(long handle);

    private native EncodeStatInfo getEncodeStat(long handle);


    /**
     * The int-returning wrappers pass the native result through unchanged.
     */
    public int setTargetFrameRate(float fps) {
        return setFrameRate(nativeHandle, fps);
    }

    public int setBitrate2(int rate) {
        return setBitrate(nativeHandle, rate);
    }

    public int registerReceiveCodec2(int plType, int width, int height) {
        return registerReceiveCodec(nativeHandle, plType, width, height);
    }

    /**
     * Arguments keep the native order: payload type, max and start rate, fps, size, key-frame
     * interval, hardware flag, profile and temporal layers.
     */
    public int registerSendCodec2(int plType, int maxRate, int startRate, float fps, int width, int height, int startKeyFrameInterval, boolean hwAcc, String codecProfile, int maxTempLayers) {
        return registerSendCodec(nativeHandle, plType, maxRate, startRate, fps, width, height, startKeyFrameInterval, hwAcc, codecProfile, maxTempLayers);
    }

    public int encodeFrame(VideoFrame videoFrame) {
        // getBuffer() is read twice, once for the buffer itself and once for its format argument;
        // the timestamp and rotation come from the frame.
        return onFrameEncode(nativeHandle, videoFrame.getBuffer(), videoFrame.getTimestampMs(), videoFrame.getRotation(), videoFrame.getBuffer().getFormat());
    }

    public int renderRemoteFrame(byte[] encodedData, int length, boolean completeFrame, int frameType, int width, int height, long renderTimeMs, boolean keepDimension) {
        return onRemoteFrameRending(nativeHandle, encodedData, length, completeFrame, frameType, width, height, renderTimeMs, keepDimension);
    }

    public synchronized void dispose() {
        disposeNative(nativeHandle);
        // Zeroing the handle lets the stats getters detect disposal and skip the native call.
        nativeHandle = 0;

        Trace.i("VideoNative", "video engine dispose");
        // Closes the trace that Trace.CreateTrace opened in create.
        Trace.ReturnTrace();
    }

    public void setEncodedCallback(FrameEncodedCallback sender) {
        registerSender(nativeHandle, sender);
    }

    public void setHwAcceleration(Object egl_context) {
        setVideoHwAcceleration(nativeHandle, egl_context);
    }

    public synchronized boolean create(long contextRef) {
        Trace.CreateTrace();
        Trace.i("VideoNative", "video engine create");

        nativeHandle = createNative(contextRef);

        // Returns false when createNative returned zero; the handle then stays zero.
        return (nativeHandle != 0);
    }

    public int requestKeyFrame2() {
        return requestKeyFrame(nativeHandle);
    }

    public boolean registerAvRecording(long recorder) {
        return (registerAVRecording(nativeHandle, recorder));
    }

    public synchronized EncodeStatInfo getEncodeStats() {
        // Before create or after dispose, this returns an EncodeStatInfo from obtain() instead of
        // calling native code.
        if (nativeHandle == 0)
            return EncodeStatInfo.obtain();
        return getEncodeStat(nativeHandle);
    }

    public void setRender(long render) {
        registerRender(nativeHandle, render);
    }

    public synchronized DecodeStatInfo getDecodeStats() {
        // The same zero-handle fallback applies to decode stats.
        if (nativeHandle == 0)
            return DecodeStatInfo.obtain();
        return getDecodeStat(nativeHandle);
    }
}
