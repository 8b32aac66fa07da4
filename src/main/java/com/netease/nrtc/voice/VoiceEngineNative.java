/*
 * Wraps one native voice engine handle behind package-private methods. Each method passes
 * nativeHandle and its arguments to a JNI method and returns the result unchanged. Creation and
 * disposal are reference counted under a ReentrantLock: the first acquire(true) creates the engine
 * with the stored callback, and the release that brings the count to zero disposes it and zeroes
 * the handle. Trace.CreateTrace and Trace.ReturnTrace are paired with engine creation and
 * disposal. Only acquire and release take the lock; the forwarding methods read nativeHandle
 * without it.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.internal.AudioNativeCallback;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class VoiceEngineNative {
    /**
     * Zero before the first successful create and after the last release. It is the first argument
     * to every native method except create.
     */
    private long nativeHandle;
    /**
     * Counts successful acquires minus releases; a failed acquire rolls back its own increment.
     */
    private int refCount = 0;
    /**
     * Serializes the count changes together with the create and dispose calls they trigger.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Handed to native create, through which the native side reports back.
     */
    private AudioNativeCallback callback;

    VoiceEngineNative(AudioNativeCallback callback) {
        this.callback = callback;
    }

    /**
     * Tracing is started before the engine is created, and the start timestamp and OS type are
     * passed along with the callback.
     */
    private long createEngine(long tsCreate) {
        Trace.CreateTrace();
        return create(this.callback, tsCreate, EngineConfig2.osType);
    }

    /**
     * Reverses createEngine: the native engine is disposed first, then the trace is returned.
     */
    private void disposeEngine() {
        dispose(nativeHandle);
        Trace.ReturnTrace();
    }

    int setMixingPlaybackVolume(float volume) {
        return setMixingStreamPlaybackVolume(nativeHandle, volume);
    }

    int adjustPlaybackVolume(int volume) {
        return adjustPlaybackSignalVolume(nativeHandle, volume);
    }

    /**
     * Arguments are passed by position, so the native side receives loopCount,
     * stopLastLoopAtSecond and rightVolume in the parameters it names time, local and mixer.
     */
    int playEffect(int effectId, int loopCount, boolean stopLastLoopAtSecond, float rightVolume) {
        return playAudioEffect(nativeHandle, effectId, loopCount, stopLastLoopAtSecond, rightVolume);
    }

    /**
     * The loader object is passed to native as is.
     */
    int createEffectPlayer(AudioEffectLoader loader) {
        return createAudioEffectPlayer(nativeHandle, loader);
    }

    int setDumpLogPath2(String path) {
        return setDumpLogPath(nativeHandle, path);
    }

    /**
     * loopcount and mixer arrive in the native parameters named cycle and mixer.
     */
    int startMixing(String path, boolean loopback, boolean replace, int loopcount, float mixer) {
        return startAudioMixing(nativeHandle, path, loopback, replace, loopcount, mixer);
    }

    /**
     * Passes the caller's buffer with its byte length and sample format (bytes per sample,
     * channels, rate, sample count) to native in one call.
     */
    int recordData(ByteBuffer buffer, int lengthInBytes, int bytesPerSample, int channels,
                   int samplesPerSec, int samples) {
        return recordDataIsAvailable(nativeHandle, buffer, lengthInBytes, bytesPerSample,
                channels, samplesPerSec, samples);
    }

    int setExternalMixingStream(boolean send, boolean mix) {
        return setExternalAudioMixingStream(nativeHandle, send, mix);
    }

    /**
     * length, sampleRate and channelCount describe the data array and are passed through
     * unchanged.
     */
    int pushExternalMixingData(byte[] data, int length, int sampleRate, int channelCount) {
        return pushExternalAudioMixingStreamData(nativeHandle, data, length, sampleRate,
                channelCount);
    }

    /**
     * The caller's array goes to native as is; the int result comes straight from native.
     */
    int getMixedChannelIds(long[] ids) {
        return getMixedChannels(nativeHandle, ids);
    }

    void release() {
        try {
            lock.lock();
            refCount--;
            // The last outstanding reference disposes the engine.
            if (refCount == 0) {
                Trace.i("VoiceEngineNative", "dispose voe");
                // Used to log how long disposal took, in milliseconds.
                long ts = System.currentTimeMillis();
                disposeEngine();
                // Cleared after dispose so later forwarding calls pass 0 rather than the disposed
                // handle.
                nativeHandle = 0;
                Trace.i("VoiceEngineNative", "dispose voe done (" + (System.currentTimeMillis() - ts) + ")");
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    void notifyRouter(int route, boolean available) {
        notifyAudioRouter(nativeHandle, route, available);
    }

    void createChannel2(long sessionId) {
        createChannel(nativeHandle, sessionId);
    }

    /**
     * Arguments go by position, so the native parameters named bitsPerSec, frames, useFec and the
     * rest receive samplerate, framelen, bitrate and the following values in this order.
     */
    void configureSendCodec(short codec, long samplerate, short channel, short framelen, long bitrate, boolean dtx, int size, boolean hd, boolean vad, int volume, int track) {
        setSendCodec(nativeHandle, codec, samplerate, channel, framelen, bitrate, dtx, size, hd, vad, volume, track);
    }

    boolean enableAvRecording(long sessionId, long mode) {
        return registerAVRecording(nativeHandle, sessionId, mode);
    }

    boolean enableAudioRecording(long sessionId, boolean mode) {
        return registerAudioRecording(nativeHandle, sessionId, mode);
    }

    // Reference counted: the native engine is created only on the first acquire.
    boolean acquire(boolean create) {
        // Example: acquire(true) makes the count 1 and creates the engine; acquire(false) makes it
        // 2 and returns true; two releases bring it back to 0 and dispose the engine.
        try {
            lock.lock();
            refCount++;
            if (refCount == 1) {
                // With create false, the first reference does not create an engine: the count is
                // rolled back and false is returned, so callers passing false only join an engine
                // that already exists.
                if (create) {
                    Trace.i("VoiceEngineNative", "create voe start");
                    nativeHandle = createEngine(EngineConfig2.startTimestamp);
                    // A zero handle means native creation failed; rolling back the count lets the
                    // next acquire(true) try again.
                    if (nativeHandle == 0) {
                        Trace.i("VoiceEngineNative", "create voe error");
                        refCount--;
                        return false;
                    } else {
                        Trace.i("VoiceEngineNative", "create voe done");
                        return true;
                    }
                } else {
                    refCount--;
                    return false;
                }
            } else if (refCount > 1) {
                return true;
            } else {
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    int setMixingSendVolume(float volume) {
        return setMixingStreamSendVolume(nativeHandle, volume);
    }

    int adjustCaptureVolume(int volume) {
        return adjustCapturedSignalVolume(nativeHandle, volume);
    }

    int initializeAudio(boolean speakerEnabled) {
        return initialize(nativeHandle, speakerEnabled);
    }

    void removeChannel(long sessionId) {
        deleteChannel(nativeHandle, sessionId);
    }

    boolean isHighQualityAudioSupported() {
        return isDeviceHighQualityAudioSupported(nativeHandle);
    }

    int getInputSampleRate() {
        return inputSampleRate(nativeHandle);
    }

    int setPlayCapturedVolume(float volume) {
        return setPlayCapturedAudioVolume(nativeHandle, volume);
    }

    int setAgcTargetLevel(int level) {
        return setAgcTargetLeveldBFs(nativeHandle, level);
    }

    int startChannelReceiving(long sessionId) {
        return startReceiving(nativeHandle, sessionId);
    }

    int setInputAudioSource(boolean audioSource) {
        return inputAudioSource(nativeHandle, audioSource);
    }

    int getInputChannels() {
        return inputChannels(nativeHandle);
    }

    int setAgcCompressionGain(int level) {
        return setAgcCompressionGainDb(nativeHandle, level);
    }

    int stopChannelReceiving(long sessionId) {
        return stopReceiving(nativeHandle, sessionId);
    }

    void setMute2(boolean mute) {
        setMute(nativeHandle, mute);
    }

    int stopSend2() {
        return stopSend(nativeHandle);
    }

    int setFarEndAgcTargetLevel(int level) {
        return setFarEndAgcTargetLeveldBFs(nativeHandle, level);
    }

    void setReportSpeaker2(boolean reportSpeaker) {
        setReportSpeaker(nativeHandle, reportSpeaker);
    }

    boolean isPlaying(long sessionId) {
        return playing(nativeHandle, sessionId);
    }

    int startSend2() {
        return startSend(nativeHandle);
    }

    int setAgcLimiterEnabled(boolean enable) {
        return setAgcLimiter(nativeHandle, enable);
    }

    int setFarEndAgcCompressionGain(int gain) {
        return setFarEndAgcCompressionGainDb(nativeHandle, gain);
    }

    int stopChannelPlayout(long sessionId) {
        return stopPlayoutOnChannel(nativeHandle, sessionId);
    }

    int startPlayout2() {
        return startPlayout(nativeHandle);
    }

    int setFarEndAgcLimiterEnabled(boolean enable) {
        return setFarEndAgcLimiter(nativeHandle, enable);
    }

    /**
     * maxSize is passed into the native parameter named enabled.
     */
    int setApmDump(int maxSize) {
        return setApmDumpFlag(nativeHandle, maxSize);
    }

    int startChannelPlayout(long sessionId) {
        return startPlayoutOnChannel(nativeHandle, sessionId);
    }

    int stopPlayout2() {
        return stopPlayout(nativeHandle);
    }

    int enablePlayCallback(boolean enabled) {
        return enablePlayAudioCallback(nativeHandle, enabled);
    }

    int stopPlayEffect(int effectId) {
        return stopPlayAudioEffect(nativeHandle, effectId);
    }

    int seekMixing(long position) {
        return seekAudioMixing(nativeHandle, position);
    }

    boolean isMuted() {
        return isMute(nativeHandle);
    }

    int setAgcNoiseGate2(int level) {
        return setAgcNoiseGate(nativeHandle, level);
    }

    int setAgcFarNoiseGate2(int level) {
        return setAgcFarNoiseGate(nativeHandle, level);
    }

    AudioConfigStats fetchAudioConfigStats() {
        return getAudioConfigStats(nativeHandle);
    }

    AudioStats fetchAudioStats() {
        return getAudioStats(nativeHandle);
    }

    ApmStats fetchApmStats() {
        return getApmStats(nativeHandle);
    }

    boolean isSpeakerReportEnabled() {
        return isReportSpeakerEnabled(nativeHandle);
    }

    int stopMixing() {
        return stopAudioMixing(nativeHandle);
    }

    void resumeMixing() {
        resumeAudioMixing(nativeHandle);
    }

    void pauseMixing() {
        pauseAudioMixing(nativeHandle);
    }

    int startCapturedPlayback() {
        return startPlayCapturedAudio(nativeHandle);
    }

    int stopCapturedPlayback() {
        return stopPlayCapturedAudio(nativeHandle);
    }

    /**
     * The third argument, named level here, receives EngineConfig2.osType from createEngine.
     */
    private native long create(AudioNativeCallback reporter, long startTime, int level);
    private native void dispose(long handle);
    private native int setApmDumpFlag(long handle, int enabled);
    private native int setDumpLogPath(long handle, String path);
    private native void createChannel(long handle, long session);
    private native void setSendCodec(long handle, short codec, long bitsPerSec, short channel,
                                     short frames, long useFec, boolean enc, int internalFec, boolean autoSelect,
                                     boolean autoWifi, int audioTypeChangeThreshold, int threeGpp);
    private native void deleteChannel(long handle, long session);
    private native int inputSampleRate(long handle);
    private native int inputChannels(long handle);
    private native boolean isDeviceHighQualityAudioSupported(long handle);
    private native int startReceiving(long handle, long session);
    private native int stopReceiving(long handle, long session);
    private native int startPlayout(long handle);
    private native int stopPlayout(long handle);
    private native boolean playing(long handle, long session);
    private native int startSend(long handle);
    private native int stopSend(long handle);
    private native boolean isMute(long handle);
    private native int adjustCapturedSignalVolume(long handle, int volume);
    private native int adjustPlaybackSignalVolume(long handle, int volume);
    private native boolean registerAVRecording(long handle, long session, long type);
    private native boolean registerAudioRecording(long handle, long session, boolean type);
    private native int inputAudioSource(long handle, boolean enabled);
    private native int stopPlayoutOnChannel(long handle, long sessionId);
    private native int startPlayoutOnChannel(long handle, long sessionId);
    private native int enablePlayAudioCallback(long handle, boolean enabled);
    private native int initialize(long handle, boolean enabled);
    private native int setAgcCompressionGainDb(long handle, int gain);
    private native int setAgcTargetLeveldBFs(long handle, int level);
    private native int setAgcLimiter(long handle, boolean enabled);
    private native int setAgcNoiseGate(long handle, int level);
    private native int setAgcFarNoiseGate(long handle, int level);
    private native void setReportSpeaker(long handle, boolean report);
    private native int pushExternalAudioMixingStreamData(long handle, byte[] data, int length,
                                                         int sampleRate, int channelCount);
    private native int setExternalAudioMixingStream(long handle, boolean send, boolean playback);
    private native int startAudioMixing(long handle, String path, boolean loopback, boolean replace,
                                        int cycle, float mixer);
    private native int stopAudioMixing(long handle);
    private native int resumeAudioMixing(long handle);
    private native int pauseAudioMixing(long handle);
    private native int seekAudioMixing(long handle, long offset);
    private native int playAudioEffect(long handle, int effectId, int time, boolean local,
                                       float mixer);
    private native int stopPlayAudioEffect(long handle, int id);
    private native int createAudioEffectPlayer(long handle, AudioEffectLoader loader);
    private native int setPlayCapturedAudioVolume(long handle, float volume);
    private native int startPlayCapturedAudio(long handle);
    private native int stopPlayCapturedAudio(long handle);
    private native void notifyAudioRouter(long handle, int route, boolean availability);
    private native boolean isReportSpeakerEnabled(long handle);
    private native int getMixedChannels(long handle, long[] ids);
    private native int recordDataIsAvailable(long handle, ByteBuffer buffer, int size, int bytesPerSample,
                                             int channels,
                                             int samplesPerSec, int samples);
    private native AudioConfigStats getAudioConfigStats(long handle);
    private native AudioStats getAudioStats(long handle);
    private native ApmStats getApmStats(long handle);
    private native int setFarEndAgcTargetLeveldBFs(long handle, int level);
    private native int setFarEndAgcCompressionGainDb(long handle, int level);
    private native int setFarEndAgcLimiter(long handle, boolean enabled);
    private native int setMixingStreamSendVolume(long nativeVoeHandle, float vol);
    private native int setMixingStreamPlaybackVolume(long nativeVoeHandle, float vol);

    private native void setMute(long handle, boolean mute);

}
