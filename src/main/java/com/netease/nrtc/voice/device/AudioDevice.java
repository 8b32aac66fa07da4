/*
 * Defines the abstract contract for a recording device: subclasses start and stop capture and
 * accept written sample buffers, while audio and lifecycle events go out through the two callback
 * interfaces. The mute state is one static volatile field, so every instance and thread sees the
 * same value without locking.
 */
package com.netease.nrtc.voice.device;

import com.netease.yunxin.base.trace.Trace;

abstract public class AudioDevice {

    public interface AudioDataCallback {
        int onAudioData(byte[] audioData, int sampleRate, int nChannels, int bytesPerSample, long timestamp);
    }

    public interface RecorderListener {
        void onRecordStarting();
        void onRecordStarted();
        void onRecordStopped();
        void onRecordFrozen(final String warning);
        void onRecordError(final String error);
    }

    abstract public boolean startRecording(int source, int sampleRate, int channels);
    abstract public void stopRecording();
    abstract public int write(final byte[] bytes, final int offset, final int samples, int ctimeMS, int totalDelayMS, boolean bClockDrift);

    public static volatile boolean microphoneMuted = false;

    /**
     * Always returns 0. The flag is only stored here; code that reads isMicrophoneMuted decides
     * what muting does.
     */
    public static int setMicrophoneMute(boolean mute) {
        Trace.i("IAudioRecorder", "setMicrophoneMute(" + mute + ")");
        microphoneMuted = mute;
        return 0;
    }

    public static boolean isMicrophoneMuted() {
        return microphoneMuted;
    }
}
