/*
 * Collects the Android audio device settings once, at construction, and hands them to native code
 * in a single nativeCacheAudioParameters call, together with the native module handle. Those
 * settings are the channel counts, sample rates, low-latency and pro-audio flags, buffer sizes,
 * and values read from CompatManager. Process-wide static fields hold the default sample rates,
 * their override flags and the stereo flags. The synchronized static setters must run before an
 * instance is built, because initParameters reads these fields only then. The @Keep private
 * methods have no callers in this class. Each returns one audio-processing setting from
 * CompatManager or AudioProcessingConfig, with a fixed fallback.
 */
package com.netease.nrtc.voice.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.MemoryLevelUtil;
import com.netease.nrtc.voice.device.stream.AudioStreamPolicy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;

@Keep
public class AudioDeviceParameters {

    private static final String TAG = "AudioDeviceParameters";

    /**
     * These are the only rates that the setters accept and that the detected system rate may take.
     * Any other rate falls back to the default.
     */
    private static final int[] SUPPORTED_SAMPLE_RATES = {8000, 16000, 32000, 44100, 48000};
    /**
     * Set to true only by a successful setDefaultInputSampleRate. It makes getInputSampleRate skip
     * system detection.
     */
    private static boolean inputSampleRateOverridden = false;
    private static boolean outputSampleRateOverridden = false;
    private static boolean stereoOutput = false;
    private static boolean stereoInput = false;
    /**
     * This starts at 16000. It is used as the fallback whenever the system rate is missing or
     * unsupported.
     */
    private static int defaultInputSampleRate = 16000;
    private static int defaultOutputSampleRate = 16000;

    // openSl blacklisted
    private static boolean blacklistOverridden = false;
    private static boolean openSlBlacklisted = false;
    /**
     * Taken from EngineConfig2.appContext. That must be set before construction, or the
     * getSystemService call on the next line throws NullPointerException.
     */
    private final Context context;
    private final AudioManager audioManager;
    private boolean lowLatencyOutput;
    private boolean lowLatencyInput;
    private boolean proAudio;
    private int sampleRateOutput;
    private int sampleRateInput;
    private int channelsOutput;
    private int channelsInput;
    private int bufferSizeOutput;
    private int bufferSizeInput;
    private boolean openSlEsEnabled;
    private int echoCancellerMode;
    private int channelMode;

    @Keep
    public AudioDeviceParameters(long nativeAudioDeviceModuleAndroid) {
        Trace.i(TAG, "ctor");
        this.context = EngineConfig2.appContext;
        this.audioManager = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE));
        initParameters();
        nativeCacheAudioParameters(sampleRateOutput, sampleRateInput, channelsOutput,
                channelsInput, lowLatencyOutput, lowLatencyInput, proAudio, bufferSizeOutput, bufferSizeInput,
                openSlEsEnabled, echoCancellerMode, channelMode, nativeAudioDeviceModuleAndroid);
        Trace.i(TAG, toString());
    }


    /**
     * This is synchronized with the setter, so a value written on another thread is seen here.
     */
    public synchronized static int getDefaultInputSampleRate() {
        return defaultInputSampleRate;
    }

    /**
     * The result is in frames, not bytes; see getMinOutputBufferSize.
     */
    private int getOutputBufferSize(int sampleRate, int channels) {
        return getMinOutputBufferSize(sampleRate, channels);
    }

    @Keep
    private int aecFilterLen() {
        // The config value is read only when its key is enabled. The same default of 12 is passed
        // to getInt as its fallback. Each of the tuning getters below follows this pattern with
        // its own default.
        if (CompatManager.isEnabled(ConfigKeys.AEC_FILTERLEN)) {
            return CompatManager.getInt(ConfigKeys.AEC_FILTERLEN, 12);
        }else {
            return 12;
        }
    }

    @Keep
    private int aecModeType() {
        if (CompatManager.isEnabled(ConfigKeys.AEC_MODE)) {
            return CompatManager.getInt(ConfigKeys.AEC_MODE, 0);
        }else {
            return 0;
        }
    }

    @Keep
    private float aecNonlinearLevel() {
        if (CompatManager.isEnabled(ConfigKeys.AEC_NONLINEAR)) {
            return CompatManager.getFloat(ConfigKeys.AEC_NONLINEAR, 2.0f);
        }else {
            return 2.0f;
        }
    }

    @Keep
    private int aecSuppressionLevel() {
        if (CompatManager.isEnabled(ConfigKeys.AEC_SUPPRESSION)) {
            return CompatManager.getInt(ConfigKeys.AEC_SUPPRESSION, 2);
        }else {
            return 2;
        }
    }

    @Keep
    private float apmFixGain1() {
        if (CompatManager.isEnabled(ConfigKeys.APM_FIXGAIN1)) {
            return CompatManager.getFloat(ConfigKeys.APM_FIXGAIN1, 1.0f);
        }else {
            return 1.0f;
        }
    }

    @Keep
    private float apmFixGain2() {
        if (CompatManager.isEnabled(ConfigKeys.APM_FIXGAIN2)) {
            return CompatManager.getFloat(ConfigKeys.APM_FIXGAIN2, 1.0f);
        }else {
            return 1.0f;
        }
    }

    @Keep
    private int automaticGainControlFarMode() {
        // A value of -1 means there is no explicit setting in AudioProcessingConfig, so the
        // compat-derived mode is used instead.
        int mode = AudioProcessingConfig.getFarAgcMode();
        if (mode == -1) {
            mode = AudioProcessingConfig.getFarAgcModeByCompat();
        }
        return mode;
    }

    @Keep
    private int automaticGainControlMode() {
        // Same fallback rule as automaticGainControlFarMode: -1 defers to the compat-derived mode.
        int mode = AudioProcessingConfig.getAgcMode();
        if (mode == -1) {
            mode = AudioProcessingConfig.getAgcModeByCompat();
        }
        return mode;
    }

    public synchronized static int getDefaultOutputSampleRate() {
        return defaultOutputSampleRate;
    }

    private static int getMinOutputBufferSize(int sampleRate, int channels) {
        // 16-bit PCM takes 2 bytes per sample, so a frame is channels × 2 bytes. If AudioTrack
        // reports 3840 bytes for stereo, the result is 3840 / 4 = 960 frames.
        int bytesPerFrame = channels * (16 / 8);
        int minBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate,
                (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO),
                AudioFormat.ENCODING_PCM_16BIT);
        return minBufferSizeInBytes / bytesPerFrame;
    }

    public synchronized static void setDefaultInputSampleRate(int rate) {
        // A rate that is not supported is only logged. The previous default and the override flag
        // stay unchanged. For example, 22050 is rejected, while 44100 is stored and marks the
        // input rate as overridden.
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, rate)) {
            Log.e(TAG, "set default input sample rate error:(sample rate unsupported!!)");
            return;
        }
        inputSampleRateOverridden = true;
        defaultInputSampleRate = rate;
    }

    public synchronized static void setDefaultOutputSampleRate(int rate) {
        // Works the same as setDefaultInputSampleRate, but for the output default and its override
        // flag.
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, rate)) {
            Log.e(TAG, "set default output sample rate error:(sample rate unsupported!!)");
            return;
        }
        outputSampleRateOverridden = true;
        defaultOutputSampleRate = rate;
    }

    /**
     * Returns frames, computed from AudioRecord's minimum byte size; see getMinInputBufferSize.
     */
    private int getInputBufferSize(int sampleRate, int channels) {
        return getMinInputBufferSize(sampleRate, channels);
    }

    @Keep
    private boolean isAecSupported() {
        // Default AEC type flags, used when no configured value exists
        int level = EngineConfig2.osType != 256
                && MemoryLevelUtil.getMemoryLevel() >= 2 ? 2 : 1;
        if (EngineConfig2.mediaState == 1) {
            level = 2;
        }
        // Only bit value 2 of the AEC_TYPE result counts. A fallback of 2 gives true and 1 gives
        // false, and a configured 3 also gives true.
        return (CompatManager.getInt(ConfigKeys.AEC_TYPE, level) & 2) != 0;
    }

    @Keep
    private boolean isFarAutomaticGainControlSupported() {
        // An explicit override in AudioProcessingConfig takes priority over the compat-derived
        // value.
        if (AudioProcessingConfig.isFarAgcOverridden()) {
            return AudioProcessingConfig.isFarAgcEnabled();
        } else {
            return AudioProcessingConfig.isFarGainControlByCompat();
        }
    }

    @Keep
    private boolean isHardwareAcousticEchoCancelerSupported() {
        // Both conditions must hold: the feature must be enabled and hardware AEC must be usable.
        // The other hardware and software checks below follow this same pattern.
        return AudioProcessingConfig.isAecEnabled() && AudioProcessingConfig.canUseHardwareAec();
    }

    @Keep
    private boolean isHardwareAutomaticGainControlSupported() {
        return AudioProcessingConfig.isAgcEnabled() && AudioProcessingConfig.canUseHardwareAgc();
    }

    @Keep
    private boolean isHardwareNoiseSuppressorSupported() {
        return AudioProcessingConfig.isNsEnabled() && AudioProcessingConfig.canUseHardwareNs();
    }

    @Keep
    private boolean isHowlingSuppressSupported() {
        return AudioProcessingConfig.isHowlingSuppressEnabled();
    }

    @Keep
    private boolean isSoftwareAcousticEchoCancelerSupported() {
        return AudioProcessingConfig.isAecEnabled() && AudioProcessingConfig.canUseSoftwareAec();
    }

    @Keep
    private boolean isSoftwareAutomaticGainControlSupported() {
        return AudioProcessingConfig.isAgcEnabled() && AudioProcessingConfig.canUseSoftwareAgc();
    }

    @Keep
    private boolean isSoftwareNoiseSuppressorSupported() {
        return AudioProcessingConfig.isNsEnabled() && AudioProcessingConfig.canUseSoftwareNs();
    }

    private boolean isLowLatencyOutputSupported() {
        return AudioDeviceHelper.isLowLatencyOutputSupported(context);
    }

    private boolean isLowLatencyInputSupported() {
        return AudioDeviceHelper.isLowLatencyInputSupported(context);
    }

    @SuppressLint("InlinedApi")
    private boolean isProAudioSupported() {
        return AudioDeviceHelper.isProAudioSupported(context);
    }

    /**
     * Priority runs from top to bottom: emulator (8000), then an explicit override, then the
     * system property on Jelly Bean MR1 or newer, otherwise the default. For example, a system
     * rate of 96000 is not in the list, so the default (16000 unless set) is used.
     */
    private int getOutputSampleRate() {
        if (Compatibility.runningOnEmulator()) {
            Trace.i(TAG, "Running emulator, overriding output sample rate to 8 kHz.");
            return 8000;
        }
        if (isOutputSampleRateOverridden()) {
            Trace.d(TAG, "Default output sample rate is overridden to " + getDefaultOutputSampleRate() + " Hz");
            return getDefaultOutputSampleRate();
        }
        int rate = Compatibility.runningOnJellyBeanMR1OrHigher() ? getSystemOutputSampleRate() : getDefaultOutputSampleRate();
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, rate)) {
            Trace.e(TAG, "Output sample rate is " + rate + " Hz, Unsupported!!!");
            rate = getDefaultOutputSampleRate();
        }
        Trace.d(TAG, "Output sample rate is set to " + rate + " Hz");
        return rate;
    }

    /**
     * Same priority chain as the output rate. On Jelly Bean MR1 or newer, the value read is the
     * system output sample rate property.
     */
    private int getInputSampleRate() {
        if (Compatibility.runningOnEmulator()) {
            Trace.i(TAG, "Running emulator, overriding input sample rate to 8 kHz.");
            return 8000;
        }
        if (isInputSampleRateOverridden()) {
            Trace.d(TAG, "Default input sample rate is overridden to " + getDefaultInputSampleRate() + " Hz");
            return getDefaultInputSampleRate();
        }
        int rate = Compatibility.runningOnJellyBeanMR1OrHigher() ? getSystemOutputSampleRate() : getDefaultInputSampleRate();
        if (!ArrayUtils.contains(SUPPORTED_SAMPLE_RATES, rate)) {
            Trace.e(TAG, "Input sample rate is " + rate + " Hz, Unsupported!!!");
            rate = getDefaultInputSampleRate();
        }
        Trace.d(TAG, "Input sample rate is set to " + rate + " Hz");
        return rate;
    }

    private native void nativeCacheAudioParameters(int outputSampleRate, int inputSampleRate,
                                                   int outputChannels, int inputChannels,
                                                   boolean lowLatencyOutput,
                                                   boolean lowLatencyInput,
                                                   boolean proAudio,
                                                   int bufferSizeO,
                                                   int bufferSizeI,
                                                   boolean openSlEs,
                                                   int echoCancellerMode,
                                                   int channelMode,
                                                   long nativeAudioDeviceModuleAndroid);


    @Keep
    private int nsLevel() {
        if (CompatManager.isEnabled(ConfigKeys.NS_LEVEL)) {
            return CompatManager.getInt(ConfigKeys.NS_LEVEL, 2);
        }else {
            return 2;
        }

    }

    @Keep
    private int playoutStreamType() {
        return AudioStreamPolicy.getPlayoutStreamType();
    }

    @Keep
    private int recordAudioSource(boolean enableAEC) {
        return AudioStreamPolicy.getRecordAudioSource();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getSystemOutputSampleRate() {
        // A null property falls back to the default output rate. Integer.parseInt throws
        // NumberFormatException on a non-numeric string.
        String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return sampleRateString == null ? getDefaultOutputSampleRate() : Integer.parseInt(sampleRateString);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getOutputFramesPerBuffer() {
        // Precondition: only called when low-latency output is supported, as initParameters
        // ensures.
        Checker.assertTrue(isLowLatencyOutputSupported());
        if (!Compatibility.runningOnJellyBeanMR1OrHigher()) {
            return 256;
        }
        String framesPerBuffer =
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // 256 frames is used when the platform reports no value.
        return framesPerBuffer == null ? 256 : Integer.parseInt(framesPerBuffer);
    }

    private static synchronized boolean isOutputSampleRateOverridden() {
        return outputSampleRateOverridden;
    }

    private static int getMinInputBufferSize(int sampleRate, int channels) {
        // Same bytes-to-frames conversion as the output side. For example, 640 bytes mono gives
        // 320 frames.
        int bytesPerFrame = channels * (16 / 8);
        int minBufferSizeInBytes =
                AudioRecord.getMinBufferSize(sampleRate,
                        (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO),
                        AudioFormat.ENCODING_PCM_16BIT);

        return minBufferSizeInBytes / bytesPerFrame;
    }

    private int getInputFramesPerBuffer() {
        // The input side reuses the output frames-per-buffer value, so the low-latency buffer
        // sizes match.
        Checker.assertTrue(isLowLatencyInputSupported());
        return getOutputFramesPerBuffer();
    }

    private int readEchoCancellerMode() {
        // Returns 0 unless the AEC_DELAY key is enabled.
        if (CompatManager.isEnabled(ConfigKeys.AEC_DELAY)) {
            return CompatManager.getInt(ConfigKeys.AEC_DELAY, 0);
        }
        return 0;
    }

    private static synchronized boolean isInputSampleRateOverridden() {
        return inputSampleRateOverridden;
    }

    private static boolean isBlacklistConfigured() {
        return CompatManager.getBoolean(ConfigKeys.OPENSLES_BLACKLIST, false);
    }

    private static synchronized boolean isStereoOutput() {
        return stereoOutput;
    }

    private static synchronized boolean isStereoInput() {
        // Input is stereo if the static flag is set or the CAPTURE_CHANNEL config equals 2. The
        // config value defaults to 1, which means mono.
        return stereoInput
                || ((Integer) CompatManager.getValue(ConfigKeys.CAPTURE_CHANNEL, Integer.valueOf(1))).intValue() == 2;
    }

    private int readChannelMode() {
        // Returns 2 unless the APM_CHANNEL2ONE_MODE key is enabled and configures another value.
        if (CompatManager.isEnabled(ConfigKeys.APM_CHANNEL2ONE_MODE)) {
            return CompatManager.getInt(ConfigKeys.APM_CHANNEL2ONE_MODE, 2);
        }
        return 2;
    }

    private boolean isOpenSlBlacklisted() {
        // When blacklistOverridden is set, the static openSlBlacklisted value replaces the
        // OPENSLES_BLACKLIST config, which defaults to false.
        boolean blacklisted = blacklistOverridden ? openSlBlacklisted : isBlacklistConfigured();
        if (blacklisted) {
            Trace.e(TAG, Build.MODEL + " is blacklisted for OpenSL ES usage!");
        }
        return blacklisted;
    }

    private void initParameters() {
        // Order matters here. Channel counts and sample rates must be set before the buffer sizes
        // that are computed from them.
        channelsOutput = isStereoOutput() ? 2 : 1;
        channelsInput = isStereoInput() ? 2 : 1;
        sampleRateOutput = getOutputSampleRate();
        sampleRateInput = getInputSampleRate();
        lowLatencyOutput = isLowLatencyOutputSupported();
        lowLatencyInput = isLowLatencyInputSupported();
        proAudio = isProAudioSupported();
        // With low latency, the platform frames-per-buffer value is used. Otherwise the minimum
        // AudioTrack or AudioRecord buffer, converted to frames, is used.
        bufferSizeOutput = lowLatencyOutput ? getOutputFramesPerBuffer()
                : getOutputBufferSize(sampleRateOutput, channelsOutput);
        bufferSizeInput = lowLatencyInput ? getInputFramesPerBuffer()
                : getInputBufferSize(sampleRateInput, channelsInput);
        openSlEsEnabled = isOpenSlBlacklisted();
        echoCancellerMode = readEchoCancellerMode();
        channelMode = readChannelMode();
    }

    @Override
    public String toString() {
        return "lowLatencyO:" + lowLatencyOutput + ", " + "lowLatencyI:" + lowLatencyInput + ", "
                + "proAudio:" + proAudio + ", " + "sampleRateO:" + sampleRateOutput + ", "
                + "sampleRateI:" + sampleRateInput + ", " + "channelsO:" + channelsOutput + ", "
                + "channelsI:" + channelsInput + ", " + "bufferSizeO:" + bufferSizeOutput + ", "
                + "bufferSizeI:" + bufferSizeInput + ", " + "opensles:" + openSlEsEnabled + ", "
                + "channelMode:" + channelMode;
    }
}
