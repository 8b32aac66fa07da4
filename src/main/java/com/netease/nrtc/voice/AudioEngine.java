/*
 * Drives voice capture, playback, effects and file mixing by forwarding each request to a
 * VoiceEngineNative instance and turning its native error codes into int or boolean results.
 * Captured PCM flows from an AudioDevice into the inner AudioSender, through an optional listener
 * filter, and into the native engine. Native callbacks flow the other way: frames are pulled from
 * the NativeFrameBridge, handed to per-user and playback callbacks, and status events are passed
 * on to the AudioEventListener. The sender and the external-source flag share senderLock; per-user
 * callbacks are guarded by their own map. Capture needs applyConfig, then startSend2, then device
 * recording, in that order.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.report.apm.ApmStatsEvent;
import com.netease.nrtc.firstsend.AudioStateEvent;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.encoder.AudioConfig;
import com.netease.nrtc.voice.device.AudioChannelGroups;
import com.netease.nrtc.voice.device.AudioDevice;
import com.netease.nrtc.voice.device.AudioDeviceFactory;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioEngine implements AudioDevice.RecorderListener, AudioNativeCallback {
    private final static String            TAG = "VoiceEngine";
    private final Context                appContext;
    /**
     * Every native call here is wrapped in acquire(false) and release(). When acquire fails, the
     * call is skipped and the method returns its fallback, which is usually -1, false or null.
     */
    private final VoiceEngineNative         engine;
    /**
     * May be null; onGetAudioFrame then returns null and onSendAudioFrame returns -1.
     */
    private final NativeFrameBridge          frameSource;
    /**
     * May be null; every notification below checks for null before calling it.
     */
    private       AudioEventListener              listener;
    private       IPlayAudioCallBack          playCallback;
    /**
     * Assigned only when applyConfig reaches the native engine, so it holds the last config that
     * was actually sent.
     */
    private       AudioConfig  currentConfig;
    /**
     * Keyed by remote uid and guarded by synchronizing on the map itself, because native frame
     * callbacks read it while setRemoteCallback writes it.
     */
    private LongSparseArray<IRemoteAudioCallBack> remoteCallbacks;
    /**
     * Mirrors native mixing state: startMixing and stopAudioMixing change it only after the native
     * call returns 0. setAudioMixingPosition checks it before seeking.
     */
    private AudioMixing                 audioMixing = new AudioMixing();
    @GuardedBy(value = "senderLock") private AudioSender sender      = null;
    private final Object senderLock                   = new Object();
    /**
     * Read when an AudioSender is constructed to choose its device, so changing it later does not
     * affect a sender that already exists.
     */
    @GuardedBy(value = "senderLock") private boolean                 externalAudioSource;
    private                                  String                  cacheDir;
    /**
     * Atomic because deliverFrame reads it for every captured frame while setAudioFrameFilter may
     * write it from another caller.
     */
    private AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);

    /**
     * Keeps the application context rather than the one passed in, and clears the device-level
     * microphone mute, so every new engine starts unmuted.
     */
    public AudioEngine(Context context, NativeFrameBridge frameSource, AudioEventListener listener, String cacheDir) {
        this.remoteCallbacks = new LongSparseArray<>();
        this.appContext = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.frameSource = frameSource;
        this.listener = listener;
        this.externalAudioSource = false;
        this.cacheDir = cacheDir;
        AudioDevice.setMicrophoneMute(false);
    }

    /**
     * isVoip comes from AudioSender.start as sourceType == 1. The result becomes the first
     * argument of device.startRecording.
     */
    private int queryAudioMode(boolean isVoip) {
        int audioMode;
        if (engine.acquire(false)) {
            audioMode = engine.setInputAudioSource(isVoip);
            engine.release();
        } else {
            // Fallback when the native engine is not available
            audioMode = 7;
        }
        return audioMode;
    }

    /**
     * Creates the directory before handing it to native, and appends a slash so the native side
     * receives a directory path. An empty or null cacheDir skips both steps.
     */
    private void applyCachePath() {
        if (TextUtils.isEmpty(cacheDir)) {
            return;
        }
        ensureCacheDir();
        if (engine.acquire(false)) {
            engine.setDumpLogPath2(cacheDir + "/");
            engine.release();
        }
    }

    private void ensureCacheDir() {
        if (TextUtils.isEmpty(cacheDir)) {
            return;
        }
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The result feeds device.startRecording. If the native engine cannot be acquired, capture
     * still opens at 16000 Hz.
     */
    private int getSampleRate() {
        int sampleRate;
        if (engine.acquire(false)) {
            sampleRate = engine.getInputSampleRate();
            engine.release();
        } else {
            sampleRate = 16000;
        }
        return sampleRate;
    }

    /**
     * Together with getSampleRate, this sets the device's capture format. The fallback is mono.
     */
    private int getChannelCount() {
        int channelCount;
        if (engine.acquire(false)) {
            channelCount = engine.getInputChannels();
            engine.release();
        } else {
            channelCount = 1;
        }
        return channelCount;
    }

    public int setAudioMixingSendVolume(float volume) {
        if (engine.acquire(false)) {
            engine.setMixingSendVolume(volume);
            engine.release();
        }
        return -1;
    }

    /**
     * Returns the native stopPlayEffect code, or -1 when the engine is unavailable.
     */
    public int setAudioMode(int audioMode) {
        int stopEffectError;
        if (engine.acquire(false)) {
            stopEffectError = engine.stopPlayEffect(audioMode);
            // Channel 0's playout stops only after the effect stopped. A failed call leaves the
            // channel untouched.
            if (stopEffectError == 0) {
                engine.stopChannelPlayout(0L);
            }
            engine.release();
        } else {
            stopEffectError = -1;
        }
        return stopEffectError;
    }

    /**
     * Returns the native playEffect code, or -1 when the engine is unavailable. Channel 0 is also
     * started by startMixing and enableAudioMixing, and stopped by setAudioMode, stopAudioMixing
     * and getMixingState, each only on its own native success.
     */
    public int playAudioEffect(int audioFilter, int aecLevel, boolean enableAgc, float gain) {
        int playEffectError;
        if (engine.acquire(false)) {
            playEffectError = engine.playEffect(audioFilter, aecLevel, enableAgc, gain);
            if (playEffectError == 0) {
                // Channel 0's playout starts only after the effect started.
                engine.startChannelPlayout(0L);
            }
            engine.release();
        } else {
            playEffectError = -1;
        }
        return playEffectError;
    }

    public int setAudioEffectLoader(AudioEffectLoader audioEffectLoader) {
        int setLoaderError;
        if (engine.acquire(false)) {
            setLoaderError = engine.createEffectPlayer(audioEffectLoader);
            engine.release();
        } else {
            setLoaderError = -1;
        }
        return  setLoaderError;
    }

    /**
     * Only a native result of 0 starts channel 0 playout and marks audioMixing as playing. Any
     * other code leaves both untouched and is returned as is.
     */
    public int startMixing(String filepath, boolean loop, boolean report, int playCount, float speed) {
        int audioMixError;
        if (engine.acquire(false)) {
            audioMixError = engine.startMixing(filepath, loop, report, playCount, speed);
            if (audioMixError == 0) {
                engine.startChannelPlayout(0L);
                audioMixing.start();
            }
            engine.release();
        } else {
            audioMixError = -1;
        }
        return audioMixError;
    }

    public int setVoiceProcessing(boolean voiceProcess, boolean vadDefaultResult) {
        int voiceProcessError;
        if (engine.acquire(false)) {
            voiceProcessError = engine.setExternalMixingStream(voiceProcess, vadDefaultResult);
            engine.release();
        } else {
            voiceProcessError = -1;
        }
        return voiceProcessError;
    }

    /**
     * Pushes PCM to the native external-mixing stream directly. Unlike sendAudioFrame, it needs no
     * running sender and ignores externalAudioSource.
     */
    public int sendRawAudio(byte[] pcmData, int sampleRate, int channelCount, int delayMs) {
        int sendError;
        if (engine.acquire(false)) {
            sendError = engine.pushExternalMixingData(pcmData, sampleRate, channelCount, delayMs);
            engine.release();
        } else {
            sendError = -1;
        }
        return sendError;
    }

    /**
     * Returns -700 when external input is off, -501 when no sender exists, and otherwise the
     * sender's result, which is -500 if the sender has not started.
     */
    public int sendAudioFrame(byte[] pcmBuffer, int pcmLength, int channelCount, int sampleRate, int bytesPerSample, boolean bigEndian) {
        synchronized (senderLock) {
            if (!externalAudioSource) {
                return -700;
            }
            if (sender != null) {
                return sender.sendFrame(pcmBuffer, pcmLength, channelCount, sampleRate, bytesPerSample, bigEndian);
            }
        }
        return -501;
    }

    /**
     * The native call fills the caller's array in place; the return value is the native code, or
     * -1.
     */
    public int fillActiveUids(long[] scalePctMap) {
        int adjustError;
        if (engine.acquire(false)) {
            adjustError = engine.getMixedChannelIds(scalePctMap);
            engine.release();
        } else {
            adjustError = -1;
        }
        return adjustError;
    }

    /**
     * The input device is restarted only when the old and new device types fall into different
     * channel groups. The native router is notified in every case, with deviceChange telling it
     * which case applies.
     */
    public void onDeviceChanged(int oldDeviceType, int newDeviceType) {
        boolean deviceChange = AudioChannelGroups.getGroupType(oldDeviceType) != AudioChannelGroups.getGroupType(newDeviceType);
        if (deviceChange) {
            synchronized (senderLock) {
                if (sender != null) {
                    if (sender.restart()) {
                        Trace.i(TAG, -99999L, "restart audio input device ok");
                    } else {
                        Trace.i(TAG, -99999L, "restart audio input device error");
                    }
                }
            }
        }
        if (engine.acquire(false)) {
            engine.notifyRouter(newDeviceType, deviceChange);
            engine.release();
        }
    }

    /**
     * Does nothing if the engine cannot be acquired, so currentConfig and the native codec stay as
     * they were.
     */
    public void applyConfig(AudioConfig config) {
        if (engine.acquire(false)) {
            this.currentConfig = config;
            engine.configureSendCodec(config.codecType, config.sampleRate, config.channelCount, config.frameSize, config.bitrate,
                    config.enableDtx, config.complexity, config.enableFec, config.enableCbr, config.maxBandwidth, config.stereoChannels);
            engine.release();
        }
    }

    /**
     * The recorder callbacks map to listener message codes: 1 opening, 2 error, 3 frozen, 4
     * closed, 5 opened.
     */
    @Override
    public void onRecordError(String info) {
        if (listener != null) {
            listener.onAudioMessage(2, info);
        }
    }

    /**
     * This is the only caller that passes true to acquire. The dump path is applied only once that
     * succeeds.
     */
    public boolean start() {
        if (engine.acquire(true)) {
            applyCachePath();
            return true;
        }
        return false;
    }

    /**
     * The whole sequence holds senderLock so a concurrent stop or sendAudioFrame cannot see a
     * half-built sender. The config is applied even when the call then fails because the sender is
     * already running.
     */
    public boolean startCapture(int sourceType, AudioConfig config) {
        synchronized (senderLock) {
            applyConfig(config);
            // A sender that exists but is not running is reused, so its device keeps the external
            // flag it was built with.
            if (sender == null) {
                sender = new AudioSender(externalAudioSource, sourceType);
            }
            boolean ret = false;
            if (!sender.isRunning()) {
                if (engine.acquire(false)) {
                    int error = engine.startSend2();
                    ret = (error == 0);
                    engine.release();
                }

                // Device recording starts only after native sending succeeded. If the device fails
                // to start, stop() resets the started flag, which AudioSender.start had already
                // set to true, so a later retry can start again.
                if (ret) {
                    ret = sender.start();
                    if (!ret) {
                        sender.stop();
                    }
                }
            } else {
                Trace.i(TAG, "sender is already running");
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Only a running sender is stopped and discarded. Native sending is stopped either way, and
     * the result reflects only stopSend2.
     */
    public boolean stop() {
        synchronized (senderLock) {
            if (sender != null && sender.isRunning()) {
                sender.stop();
                sender = null;
            }
        }
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = (engine.stopSend2() == 0);
            engine.release();
        }
        return ret;
    }

    /**
     * True only when native startChannelReceiving returns 0; removeRemoteUser is its counterpart.
     */
    public boolean unmuteRemoteUser(long uid) {
        boolean unmute = false;
        if (engine.acquire(false)) {
            if (engine.startChannelReceiving(uid) == 0) {
                unmute = true;
            }
            engine.release();
        }
        return unmute;
    }

    public boolean bindUserChannel(long uid, long channelID) {
        boolean bind = false;
        if (engine.acquire(false)) {
            bind = engine.enableAvRecording(uid, channelID);
            engine.release();
        }
        return bind;
    }

    /**
     * A null callback removes the uid's entry. The method always reports true.
     */
    public boolean setRemoteCallback(long uid, IRemoteAudioCallBack callback) {
        synchronized (remoteCallbacks) {
            if (callback != null) {
                remoteCallbacks.put(uid, callback);
            } else {
                remoteCallbacks.remove(uid);
            }
        }
        return true;
    }

    public boolean muteRemoteUser(long uid, boolean status) {
        boolean mute = false;
        if (engine.acquire(false)) {
            mute = engine.enableAudioRecording(uid, status);
            engine.release();
        }
        return mute;
    }

	/**
	 * The field is updated only if the native side accepted the change. A null callback therefore
	 * clears it only after native playback callbacks were disabled.
	 */
	public boolean setPlayCallback(IPlayAudioCallBack callback) {
        boolean success = false;
        if (engine.acquire(false)) {
            success = (engine.enablePlayCallback(callback != null) == 0);
            engine.release();
        }
        if (success) {
            this.playCallback = callback;
        }
        return success;
    }

    public boolean init(boolean speakerRoute) {
        boolean success = false;
        if (engine.acquire(false)) {
            success = (engine.initializeAudio(speakerRoute) == 0);
            engine.release();
        }
        return success;
    }

    public int setAudioMixingPlaybackVolume(float volume) {
        if (engine.acquire(false)) {
            engine.setMixingPlaybackVolume(volume);
            engine.release();
        }
        return -1;
    }

    /**
     * Returns the native code from the noise-gate call, or -1 when the engine is unavailable.
     */
    public int setPlayoutCompat(int type) {
        int volume;
        if (engine.acquire(false)) {
            volume = engine.setAgcFarNoiseGate2(type);
            engine.release();
        } else {
            volume = -1;
        }
        return volume;
    }

    /**
     * Stops capture, releases the engine and drops every callback, so later native frame callbacks
     * find no per-user or playback callback.
     */
    public void dispose() {
        Trace.i(TAG, "dispose start");
        if (sender != null) {
            sender.stop();
            Trace.i(TAG, "dispose sender done.");
        }
        engine.release();
        synchronized (remoteCallbacks) {
            remoteCallbacks.clear();
        }
        playCallback = null;
        Trace.i(TAG, "dispose engine done.");
    }

    @Override
    public void onRecordFrozen(String warning) {
        if (listener != null) {
            listener.onAudioMessage(3, warning);
        }
    }

    public boolean removeRemoteUser(long uid) {
        boolean remove = false;
        if (engine.acquire(false)) {
            if (engine.stopChannelReceiving(uid) == 0) {
                remove = true;
            }
            engine.release();
        }
        return remove;
    }

    /**
     * Takes effect for the next AudioSender built by startCapture. It always returns true.
     */
    public boolean setExternalAudioSource(boolean external) {
        Trace.i(TAG, "setExternalAudioSource: " + external);
        synchronized (senderLock) {
            this.externalAudioSource = external;
            return true;
        }
    }

    public boolean isExternalAudioSource() {
        synchronized (senderLock) {
            return externalAudioSource;
        }
    }

    public int setAudioMixingVolume(float volume) {
        int ret;
        if (engine.acquire(false)) {
            ret = engine.setPlayCapturedVolume(volume);
            engine.release();
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * The argument is passed straight to the native noise-gate setter; the result is its code, or
     * -1.
     */
    public int setCaptureCompat(int signedUid) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcNoiseGate2(signedUid);
            engine.release();
        }
        return ret;
    }

    public void setMute(boolean enable) {
        if (engine.acquire(false)) {
            engine.setMute2(enable);
            engine.release();
        }
    }

    public boolean startRecording() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isHighQualityAudioSupported();
            engine.release();
        }
        return ret;
    }

    public boolean isRemoteAudioActive(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isPlaying(uid);
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcCompressionGainDb(int sourceType) {
        int level = -1;
        if (engine.acquire(false)) {
            level = engine.setFarEndAgcCompressionGain(sourceType);
            engine.release();
        }
        return level;
    }

    /**
     * The engine is released before the report event is posted, so the event is not sent while the
     * engine is held. A null stats result is not reported.
     */
    public void reportApmStats() {
        if (engine.acquire(false)) {
            final ApmStats stats = engine.fetchApmStats();
            engine.release();
            if (stats != null) {
                NrtcReport.addEvent(new ApmStatsEvent(stats));
            }
        }
    }

    public void resetRemoteStream(long uid) {
        if (engine.acquire(false)) {
            engine.createChannel2(uid);
            engine.release();
        }
    }

    public void setReportSpeaker(boolean enabled) {
        if (engine.acquire(false)) {
            engine.setReportSpeaker2(enabled);
            engine.release();
        }
    }

    public int setAgcTargetLevelDbfs(int strength) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcTargetLevel(strength);
            engine.release();
        }
        return ret;
    }

    public int setAgcLimiterEnabled(boolean enabled) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcLimiterEnabled(enabled);
            engine.release();
        }
        return ret;
    }

    public void removeStream(long uid) {
        if (engine.acquire(false)) {
            engine.removeChannel(uid);
            engine.release();
        }
    }

    public int setAgcCompressionGainDb(int mode) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setAgcCompressionGain(mode);
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcLimiterEnabled(boolean enable) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setFarEndAgcLimiterEnabled(enable);
            engine.release();
        }
        return ret;
    }

    /**
     * Any non-negative native code counts as success here, whereas most other calls require
     * exactly 0.
     */
    public boolean enableRemoteStream(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startChannelPlayout(uid) >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean stopPlayout(long uid) {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.stopChannelPlayout(uid) >= 0;
            engine.release();
        }
        return ret;
    }

    public int setFarEndAgcTargetLevelDbfs(int level) {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setFarEndAgcTargetLevel(level);
            engine.release();
        }
        return ret;
    }

    public void setAudioFrameFilter(boolean enable) {
        Trace.i(TAG, "frame filter -> " + enable);
        frameFilterEnabled.set(enable);
    }

    public boolean isFrameFilterEnabled() {
        return frameFilterEnabled.get();
    }

    /**
     * Owns one AudioDevice from AudioDeviceFactory. It receives recorded or externally written PCM
     * through onAudioData and forwards it to the native engine. The started flag gates both frame
     * paths.
     */
    class AudioSender implements AudioDevice.AudioDataCallback {
        private AudioDevice     device;
        private AtomicBoolean         started    = new AtomicBoolean(false);
        private AudioFrame audioFrame = new AudioFrame();
        private boolean              firstFrameReported = false;
        private final int           sourceType;

        AudioSender(boolean externalAudioSource, int sourceType) {
            this.sourceType = sourceType;
            device = AudioDeviceFactory.create(appContext,
                    this,
                    AudioEngine.this,
                    externalAudioSource);
        }

        /**
         * Reuses one AudioFrame and its ByteBuffer for every frame, so the buffer's capacity must
         * be at least len or put throws BufferOverflowException. Example: 640 bytes of mono audio
         * gives 640 / 2 = 320 samples per channel, which is 20 ms at 16000 Hz.
         */
        private void deliverFrame(byte[] data, int len, int channels, int samplesPerSec) {
            // firstFrameReported is cleared by stop(), so the first frame after each restart is
            // logged again.
            if (!firstFrameReported) {
                Trace.i(TAG, -99998L, "onFirstAudioFrameCaptured: " + "len:" + len + ", sampleRate:"
                        + samplesPerSec + ", channels:" + channels);
                firstFrameReported = true;
            }
            ByteBuffer buffer = audioFrame.getData();
            buffer.clear();
            buffer.put(data, 0, len);
            audioFrame.setSamplesPerSec(samplesPerSec);
            // Assumes 16-bit samples: two bytes per sample, divided across all channels.
            audioFrame.setSamplesPerChannel(len / (2 * channels));
            audioFrame.setChannels(channels);
            // With the filter on, a listener returning false drops the frame before it reaches
            // native. The channel count and sample rate sent afterwards are read back from
            // audioFrame, so a listener that changes them changes what is recorded.
            if (frameFilterEnabled.get() && listener != null && !listener.onPlaybackFrame(audioFrame)) {
                return;
            }
            if (engine.acquire(false)) {
                // The byte count len is passed as received.
                try {
                    engine.recordData(buffer, len, 0, audioFrame.getChannels(), audioFrame.getSamplesPerSec(), 0);
                } finally {
                    engine.release();
                }
            }
        }

        /**
         * Writes caller PCM into the device, which may deliver it back through onAudioData.
         * Returns -500 before start and -501 without a device.
         */
        public int sendFrame(byte[] pcmBuffer, int pcmLength, int channelCount, int sampleRate, int bytesPerSample, boolean bigEndian) {
            if (!started.get()) {
                return -500;
            }
            if (device != null) {
                return device.write(pcmBuffer, pcmLength, channelCount, sampleRate, bytesPerSample, bigEndian);
            }
            return -501;
        }

        @Override
        public int onAudioData(byte[] pcmData, int pcmLength, int sampleRate, int channelCount, long delayMs) {
            if (!started.get()) {
                return -500;
            }
            // Reject buffers holding more than 100 ms of 16-bit audio
            int duration = (pcmLength * 1000) / (sampleRate * channelCount * 2);
            if (duration > 100) {
                return -600;
            }
            deliverFrame(pcmData, pcmLength, channelCount, sampleRate);
            return 0;
        }

        /**
         * The compareAndSet lets only the first caller open the device. A second call returns true
         * without reopening it. If startRecording fails, started stays true until stop() is
         * called.
         */
        public boolean start() {
            if (started.compareAndSet(false, true)) {
                return device != null
                        && device.startRecording(queryAudioMode(sourceType == 1), getSampleRate(), getChannelCount());
            }
            return true;
        }

        /**
         * Only a true-to-false transition stops the device, so repeated calls are harmless.
         */
        public void stop() {
            if (started.compareAndSet(true, false) && device != null) {
                device.stopRecording();
                firstFrameReported = false;
            }
        }

        /**
         * Returns false without touching the device when the sender is not running. Otherwise the
         * result is that of the fresh start.
         */
        public boolean restart() {
            Trace.i(TAG, -99999L, "restart audio input device");
            if (isRunning()) {
                stop();
                return start();
            }
            return false;
        }

        public boolean isRunning() {
            return started.get();
        }
    }

    @Override
    public void onRecordStarting() {
        if (listener != null) {
            listener.onAudioMessage(1, "opening");
        }
    }

    @Override
    public void onRecordStopped() {
        if (listener != null) {
            listener.onAudioMessage(4, "closed");
        }
    }

    @Override
    public void onRecordStarted() {
        if (listener != null) {
            listener.onAudioMessage(5, "opened");
        }
    }

    public int setMicrophoneMute(boolean mute) {
        Trace.i(TAG, "setMicrophoneMute(" + mute + ")");
        return AudioDevice.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return AudioDevice.isMicrophoneMuted();
    }

    public boolean stopAllPlayout() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.stopPlayout2() >= 0;
            engine.release();
        }
        return ret;
    }

    public boolean isReportSpeaker() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.isSpeakerReportEnabled();
            engine.release();
        }
        return ret;
    }

    public boolean startPlayout() {
        boolean ret = false;
        if (engine.acquire(false)) {
            ret = engine.startPlayout2() >= 0;
            engine.release();
        }
        return ret;
    }

    /**
     * The cache directory is created first so that native dump files have somewhere to go.
     */
    public int setProcessDumpFlag(int percent) {
        ensureCacheDir();
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.setApmDump(percent);
            engine.release();
        }
        return ret;
    }

    /**
     * Seeking is refused with -1 unless audioMixing says mixing is playing, even if the engine is
     * available.
     */
    public int setAudioMixingPosition(long position) {
        if (!audioMixing.isPlaying()) {
            return -1;
        }
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.seekMixing(position);
            engine.release();
        }
        return ret;
    }

    /**
     * Clamps the level to 0..32767 before sending it to native. For example, -5 becomes 0 and
     * 40000 becomes 32767. The capture variant below clamps the same way.
     */
    public int adjustPlaybackSignalVolume(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.adjustPlaybackVolume(level);
            engine.release();
        }
        return ret;
    }

    public int adjustCapturedSignalVolume(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 32767) {
            level = 32767;
        }
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.adjustCaptureVolume(level);
            engine.release();
        }
        return ret;
    }

    public boolean isLocalMuted() {
        boolean open = false;
        if (engine.acquire(false)) {
            open = engine.isMuted();
            engine.release();
        }
        return open;
    }

    public void pauseAudio() {
        if (engine.acquire(false)) {
            engine.pauseMixing();
            engine.release();
        }
    }

    public void resumeAudio() {
        if (engine.acquire(false)) {
            engine.resumeMixing();
            engine.release();
        }
    }

    public AudioConfigStats getAudioConfigStats() {
        AudioConfigStats stats = null;
        if (engine.acquire(false)) {
            stats = engine.fetchAudioConfigStats();
            engine.release();
        }
        return stats;
    }

    public AudioStats getAudioStats() {
        AudioStats stats = null;
        if (engine.acquire(false)) {
            stats = engine.fetchAudioStats();
            engine.release();
        }
        return stats;
    }

    /**
     * Native captured playback and channel 0 playout start together, and only on a result of 0.
     * getMixingState undoes both.
     */
    public int enableAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.startCapturedPlayback();
            if (ret == 0) {
                engine.startChannelPlayout(0L);
            }
            engine.release();
        }
        return ret;
    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int event) {
        if (listener != null) {
            listener.onAudioEvent(effectId, event);
        }
    }

    @Override
    public void onAudioMixingEvent(int event) {
        if (listener != null) {
            listener.onAudioStateChanged(event);
        }
    }

    @Override
    public void onDeviceModuleInitializeResult(boolean initialized) {
        if (listener != null) {
            listener.onDeviceModuleInitializeResult(initialized);
        }
    }

    /**
     * The listener hears about progress only when audioMixing.updatePosition reports a change
     * worth notifying.
     */
    @Override
    public void onAudioMixingProgress(long position, long duration) {
        boolean notify = audioMixing.updatePosition(position, duration);
        if (listener != null && notify) {
            listener.onMixingUpdated(audioMixing);
        }
    }

    /**
     * The same wrapped frame is returned to native after the per-user callback has seen it. Its
     * data position is reset to 0 so the callback reads from the start of the buffer.
     */
    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long uid, int channelCount) {
        WrappedNativeAudioFrame mix = null;
        if (frameSource != null) {
            mix = frameSource.obtainAudioFrame(uid, channelCount);
        }
        IRemoteAudioCallBack callback;
        synchronized (remoteCallbacks) {
            callback = remoteCallbacks.get(uid);
        }
        if (callback != null && mix != null) {
            AudioFrame mixedFrame = mix.getFrame();
            mixedFrame.getData().position(0);
            callback.onAudioFrame(uid, mixedFrame);
        }
        return mix;
    }

    /**
     * With no playback callback, the frame is not recycled here and true is returned. With one,
     * the frame is recycled after the callback returns, so the callback must not keep the
     * AudioFrame.
     */
    @Override
    public boolean onPlayAudioFrame(WrappedNativeAudioFrame frame) {
        IPlayAudioCallBack callback = playCallback;
        if (callback == null) {
            return true;
        }
        AudioFrame mixedFrame = frame.getFrame();
        mixedFrame.getData().position(0);
        boolean ret = callback.onPlayAudioFrame(mixedFrame);
        //frame已经推出到上层且释放,需要框架回收frame内存
        frame.recycle();
        return ret;
    }

    @Override
    public void onReportSpeaker(int reportType, long[] uids, int[] volumes, int totalSize) {
        if (listener != null) {
            listener.onChannelInfo(reportType, uids, volumes, totalSize);
        }
    }

    /**
     * Posts an AudioStateEvent each time the collector's trySetThirdFlag call returns true. The
     * result is the bridge's fill code, or -1 without a bridge.
     */
    @Override
    public int onSendAudioFrame(long uid, WrappedNativeAudioFrame frame) {
        int ret = -1;
        if (frameSource != null) {
            if (StatsCollector.getInstance().trySetThirdFlag(uid, 0)) {
                NrtcReport.addEvent(new AudioStateEvent(0));
            }
            ret = frameSource.fillAudioFrame(uid, frame);
        }
        return ret;
    }

    /**
     * Stops native captured playback and, on a result of 0, channel 0 playout, mirroring
     * enableAudioMixing.
     */
    public int getMixingState() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopCapturedPlayback();
            if (ret == 0) {
                engine.stopChannelPlayout(0L);
            }
            engine.release();
        }
        return ret;
    }

    /**
     * audioMixing is marked stopped only after native stopMixing returns 0, so a failed stop still
     * allows seeking.
     */
    public int stopAudioMixing() {
        int ret = -1;
        if (engine.acquire(false)) {
            ret = engine.stopMixing();
            if (ret == 0) {
                engine.stopChannelPlayout(0L);
                audioMixing.stop();
            }
            engine.release();
        }
        return ret;
    }
}
