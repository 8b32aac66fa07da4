package com.netease.nrtc.voice.device.stream;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;

/**
 * The playout stream type, record source and audio mode the audio device uses: the compat
 * config's values where it has them, else voice-call playout, voice-communication capture and
 * communication mode.
 */
public final class AudioStreamPolicy {
    /**
     * Only static lookups, so the class is never instantiated.
     */
    private AudioStreamPolicy() {
    }

    public static int getPlayoutStreamType() {
        return CompatManager.getInt(ConfigKeys.PLAYOUT_STREAM_TYPE, AudioManager.STREAM_VOICE_CALL);
    }

    public static int getRecordAudioSource() {
        return CompatManager.getInt(ConfigKeys.RECORDER_SOURCE, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    public static int getAudioMode() {
        return CompatManager.getInt(ConfigKeys.AUDIO_MODE, AudioManager.MODE_IN_COMMUNICATION);
    }
}
