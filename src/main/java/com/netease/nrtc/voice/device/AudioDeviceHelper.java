package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio device facts the engine reports. Only the output latency estimate is here so far; the
 * voice engine's helpers join it.
 */
public final class AudioDeviceHelper {
    private AudioDeviceHelper() {
    }

    /**
     * Delay of one native output buffer in ms (frames per buffer over the output sample rate), or
     * 0 when the device does not say.
     */
    public static int getPerfDelay(Context context) {
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return 0;
        }
        try {
            int frames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            int rate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            return rate > 0 ? frames * 1000 / rate : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
