package com.netease.nrtc.voice.device;

import com.netease.yunxin.base.trace.Trace;

abstract public class AudioDevice {

    public interface AudioDataCallback {
        int onAudioData(byte[] audioData, int sampleRate, int nChannels, int bytesPerSample, long timestamp);
    }

    public interface RecorderListener {
        void onStarted();
        void onStopped();
        void onReset();
        void onWarning(final String warning);
        void onError(final String error);
    }

    abstract public boolean configure(int sampleRate, int channels, int bytesPerSample);
    abstract public void startRecording();
    abstract public int readAudio(final byte[] bytes, final int offset, final int samples, int ctimeMS, int totalDelayMS, boolean bClockDrift);

    /**
     * One flag for the whole process. It is volatile, so a write on one thread is seen by reads on
     * others without a lock.
     */
    public static volatile boolean microphoneMuted = false;

    /**
     * Always returns 0.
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
