/*
 * Static helpers that turn Android audio constants and objects into readable strings for logging.
 * They also work out output buffer delay and low-latency support from the platform, and log the
 * device's audio environment when a device fails. No state is kept; each method reads only its
 * arguments and platform APIs. The methods for newer platform types are marked with the API level
 * they need, so callers must check that level themselves.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MicrophoneInfo;
import android.os.Build;

import com.netease.yunxin.base.trace.Trace;

/**
 * Audio device facts for the logs and the native engine: names of modes, sources, streams and
 * devices, the device's low-latency features, and the environment logged when a device fails.
 */
public final class AudioDeviceHelper {
    /**
     * Private so the class is never instantiated.
     */
    private AudioDeviceHelper() {
    }

    /**
     * Delay of one native output buffer in ms (frames per buffer over the output sample rate), or
     * 0 when the device does not say.
     */
    public static int getPerfDelay(Context context) {
        // A null context or a missing audio service yields 0 rather than an exception.
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return 0;
        }
        try {
            // A missing property makes parseInt throw, which lands in the catch and returns 0.
            int frames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            int rate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            // Integer maths truncates: 192 frames at 48000 Hz gives 192000 / 48000 = 4 ms, and 240
            // frames gives 5 ms; a rate of 0 returns 0 instead of dividing.
            return rate > 0 ? frames * 1000 / rate : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isLowLatencyOutputSupported(Context context) {
        // Reports the platform's low-latency audio feature flag; unlike getPerfDelay, this needs a
        // non-null context.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean isLowLatencyInputSupported(Context context) {
        // Input counts as low latency only from API 21 on, and then only when the output feature
        // is present.
        return Build.VERSION.SDK_INT >= 21 && isLowLatencyOutputSupported(context);
    }

    public static boolean isProAudioSupported(Context context) {
        // The version check comes first, so the pro-audio feature is not queried on releases
        // before 23.
        return Build.VERSION.SDK_INT >= 23 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    public static String audioModeToString(int mode) {
        // Unknown values keep their number in the text; for example 99 prints MODE_INVALID(99).
        switch (mode) {
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            default:
                return "MODE_INVALID(" + mode + ")";
        }
    }

    public static String audioSourceToString(int source) {
        // Sources not listed here fall into INVALID with their number.
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "DEFAULT";
            case MediaRecorder.AudioSource.MIC:
                return "MIC";
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                return "VOICE_UPLINK";
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                return "VOICE_DOWNLINK";
            case MediaRecorder.AudioSource.VOICE_CALL:
                return "VOICE_CALL";
            case MediaRecorder.AudioSource.CAMCORDER:
                return "CAMCORDER";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return "VOICE_RECOGNITION";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.UNPROCESSED:
                return "UNPROCESSED";
            default:
                return "INVALID(" + source + ")";
        }
    }

    public static String streamTypeToString(int streamType) {
        // Only six stream types are named; others, such as STREAM_DTMF, print as STREAM_INVALID
        // with their value.
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                return "STREAM_VOICE_CALL";
            case AudioManager.STREAM_MUSIC:
                return "STREAM_MUSIC";
            case AudioManager.STREAM_RING:
                return "STREAM_RING";
            case AudioManager.STREAM_ALARM:
                return "STREAM_ALARM";
            case AudioManager.STREAM_NOTIFICATION:
                return "STREAM_NOTIFICATION";
            case AudioManager.STREAM_SYSTEM:
                return "STREAM_SYSTEM";
            default:
                return "STREAM_INVALID(" + streamType + ")";
        }
    }

    public static String audioFocusChangeToString(int focusChange) {
        // Covers the gain and loss values that focus listeners receive; anything else keeps its
        // number.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                return "AUDIOFOCUS_GAIN_TRANSIENT";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                return "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            default:
                return "AUDIOFOCUS_INVALID(" + focusChange + ")";
        }
    }

    /**
     * The routing values of RtcAudioDevice; -1 is none.
     */
    public static String deviceToString(int device) {
        // Values 0 to 5 map in order; anything else, including values below -1, prints as INVALID
        // with the number.
        switch (device) {
            case -1:
                return "NONE";
            case 0:
                return "SPEAKER_PHONE";
            case 1:
                return "WIRED_HEADSET";
            case 2:
                return "EARPIECE";
            case 3:
                return "BLUETOOTH_HEADSET";
            case 4:
                return "WIRED_SPEAKER";
            case 5:
                return "BLUETOOTH_SPEAKER";
            default:
                return "INVALID(" + device + ")";
        }
    }

    public static String devicesToString(int[] devices) {
        // Entries are comma separated inside brackets: {0, 2} gives [SPEAKER_PHONE, EARPIECE], and
        // an empty array gives [].
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < devices.length; i++) {
            builder.append(i == 0 ? "" : ", ").append(deviceToString(devices[i]));
        }
        return builder.append(']').toString();
    }

    @TargetApi(23)
    public static String deviceInfoToString(AudioDeviceInfo info) {
        // A null device prints as the word null instead of throwing.
        if (info == null) {
            return "null";
        }
        // Type is the raw AudioDeviceInfo type number; isSource tells input devices from output
        // ones.
        return "{id=" + info.getId() + ", type=" + info.getType() + ", name=" + info.getProductName()
                + ", " + (info.isSource() ? "source" : "sink") + "}";
    }

    @TargetApi(28)
    public static String describeMicrophone(MicrophoneInfo info) {
        // Location and directionality are printed as their raw int codes.
        return "{id=" + info.getId() + ", description=" + info.getDescription()
                + ", location=" + info.getLocation() + ", directionality=" + info.getDirectionality() + "}";
    }

    @TargetApi(26)
    public static String playbackConfigToString(AudioPlaybackConfiguration config) {
        // Only usage and content type are logged, both as raw numbers from the attributes.
        return "{usage=" + config.getAudioAttributes().getUsage()
                + ", content=" + config.getAudioAttributes().getContentType() + "}";
    }

    @TargetApi(24)
    public static String recordingConfigToString(AudioRecordingConfiguration config) {
        // The source goes through audioSourceToString so it reads the same as other logs; format
        // prints the AudioFormat's own toString.
        return "{source=" + audioSourceToString(config.getClientAudioSource())
                + ", session=" + config.getClientAudioSessionId()
                + ", format=" + config.getFormat() + "}";
    }

    /**
     * Logs the device and the buffer sizes its audio system asks for.
     */
    public static void logAudioEnvironment(String tag) {
        // Buffer sizes are asked for 16 kHz mono 16-bit PCM in both directions; a negative value
        // is the platform's error code instead of a size.
        Trace.i(tag, "Audio environment: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT
                + ", native output rate " + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL)
                + ", min record buffer(16k mono) " + AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                + ", min playout buffer(16k mono) " + AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
    }

    /**
     * Called when an audio device fails: logs the environment for the report.
     */
    public static void reportError(String tag) {
        Trace.e(tag, "audio device error");
        // Logged at error level first, so the environment line follows it in the trace.
        logAudioEnvironment(tag);
    }
}
