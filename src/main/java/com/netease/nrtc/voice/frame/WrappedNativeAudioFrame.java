/*
 * Wraps an AudioFrame with a flag and a timestamp so native code can fill and read audio frames
 * through JNI, reusing instances from a static pool. obtain takes a pooled instance or creates one
 * and resets its AudioFrame, and recycle returns the instance to the pool.
 */
package com.netease.nrtc.voice.frame;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

@Keep
public class WrappedNativeAudioFrame {

    /**
     * Shared by all threads. Soft references let the garbage collector reclaim idle frames, and at
     * most 10 are kept.
     */
    private static ArrayBlockingQueue<SoftReference<WrappedNativeAudioFrame>> framePool = new ArrayBlockingQueue<>(10);
    private final AudioFrame frame = new AudioFrame();
    private boolean normal;
    private long timeStamp;

    private WrappedNativeAudioFrame() {
    }

    private void resetFrame() {
        frame.reset();
    }

    @CalledByNative
    @Keep
    public static WrappedNativeAudioFrame obtain() {
        SoftReference<WrappedNativeAudioFrame> ref = framePool.poll();
        // Falls back to a new instance when the pool is empty or the referent was collected.
        WrappedNativeAudioFrame af = ref == null ? null : ref.get();
        if (af == null) {
            af = new WrappedNativeAudioFrame();
        }
        // Only the AudioFrame is reset; normal and timeStamp keep whatever the last user set until
        // setters run.
        af.resetFrame();
        return af;
    }

    public boolean isNormal() {
        return normal;
    }

    public AudioFrame getFrame() {
        return frame;
    }

    @CalledByNative
    @Keep
    public ByteBuffer getData() {
        return frame.getData();
    }

    @CalledByNative
    @Keep
    public int getNumChannels() {
        return frame.getChannels();
    }

    @CalledByNative
    @Keep
    public int getSampleRateHz() {
        return frame.getSamplesPerSec();
    }

    @CalledByNative
    @Keep
    public int getSamplesPerChannel() {
        return frame.getSamplesPerChannel();
    }

    @CalledByNative
    @Keep
    public long getTimeStamp() {
        return timeStamp;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        // offer does not block: when 10 references are already queued, this frame is simply not
        // pooled.
        framePool.offer(new SoftReference<>(this));
    }

    @CalledByNative
    @Keep
    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    @CalledByNative
    @Keep
    public void setNumChannels(int numChannels) {
        frame.setChannels(numChannels);
    }

    @CalledByNative
    @Keep
    public void setSampleRateHz(int sampleRateHz) {
        frame.setSamplesPerSec(sampleRateHz);
    }

    @CalledByNative
    @Keep
    public void setSamplesPerChannel(int samplesPerChannel) {
        frame.setSamplesPerChannel(samplesPerChannel);
    }

    @CalledByNative
    @Keep
    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }
}
