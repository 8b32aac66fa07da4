/*
 * Builds audio codec configs and forwards audio-processing switches to AudioProcessingConfig
 * through static methods. createCodec starts from an AudioConfig factory, or from createFallback
 * when the factory returns null. It then overwrites bitrate, DTX and FEC, and sets encoder
 * complexity from the device memory level. getCodecIndex and getCodecIndexLegacy pick a codec
 * index. A compat-config override wins; otherwise the index depends on the profile flag and the
 * memory level.
 */
package com.netease.nrtc.voice.audio;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.utility.MemoryLevelUtil;
import com.netease.nrtc.voice.encoder.AudioConfig;
import com.netease.nrtc.voice.device.AudioProcessingConfig;

public class VoiceSettings {

    public static final int[] sampleRates = {8000, 16000, 32000, 44100, 48000};
    public static final int[] channelCounts = {1, 2};

    /**
     * maxRate only chooses the factory: when it is positive it goes to AudioConfig.create,
     * otherwise the default-frame factory is used. The bitrate field always ends up as minRate,
     * replacing whatever the factory set.
     */
    public static AudioConfig createCodec(int codecType, int maxRate, int minRate, boolean needFullband, boolean highQuality, boolean dtx, boolean fec) {
        AudioConfig instance;
        if (maxRate > 0) {
            instance = AudioConfig.create(codecType, maxRate, needFullband, highQuality);
        } else {
            instance = AudioConfig.createWithDefaultFrame(codecType, needFullband, highQuality);
        }
        // Both factories may return null; createFallback then supplies the config that the field
        // writes below modify.
        if (instance == null) {
            instance = AudioConfig.createFallback();
        }
        instance.bitrate = minRate;
        instance.enableDtx = dtx;
        instance.enableFec = fec;
        // Memory level 1 gives complexity 0, level 2 gives 3, and any other level gives 5.
        switch (MemoryLevelUtil.getMemoryLevel()) {
            case 1: {
                instance.complexity = 0;
                break;
            }
            case 2: {
                instance.complexity = 3;
                break;
            }
            default: {
                instance.complexity = 5;
                break;
            }
        }
        // This check runs after the memory switch, so while EngineConfig2.lowEnergy holds,
        // complexity is always 0 whatever the memory level.
        if (EngineConfig2.lowEnergy) {
            instance.complexity = 0;
        }
        return instance;
    }

    /**
     * This setter and every getter or setter below forwards straight to AudioProcessingConfig, so
     * this class keeps none of that state itself.
     */
    public static void setRecordVolume(int level) {
        AudioProcessingConfig.setRecordVolume(level);
    }

    public static void setAgcEnabled(boolean enabled) {
        AudioProcessingConfig.setAgcEnabled(enabled);

    }

    public static boolean isAgcEnabled() {
        return AudioProcessingConfig.isAgcEnabled();
    }

    public static void setPlayoutVolume(int volume) {
        AudioProcessingConfig.setPlayoutVolume(volume);
    }

    public static void setNsEnabled(boolean enabled) {
        AudioProcessingConfig.setNsEnabled(enabled);
    }

    public static boolean isNsEnabled() {
        return AudioProcessingConfig.isNsEnabled();
    }

    public static void setAecEnabled(boolean enabled) {
        AudioProcessingConfig.setAecEnabled(enabled);
    }

    public static boolean isAecEnabled() {
        return AudioProcessingConfig.isAecEnabled();
    }

    public static void setMuteEnabled(boolean enabled) {
        AudioProcessingConfig.setMuteEnabled(enabled);
    }

    public static boolean isMuteEnabled() {
        return AudioProcessingConfig.isMuteEnabled();
    }

    public static void setVadEnabled(boolean enabled) {
        AudioProcessingConfig.setVadEnabled(enabled);
    }

    public static boolean isVadEnabled() {
        return AudioProcessingConfig.isVadEnabled();
    }

    public static void setHeadsetMonitor(boolean enabled) {
        AudioProcessingConfig.setHeadsetMonitor(enabled);
    }

    public static boolean isHeadsetMonitor() {
        return AudioProcessingConfig.isHeadsetMonitor();
    }

    public static void setSpeakerphoneOn(boolean enabled) {
        AudioProcessingConfig.setSpeakerphoneOn(enabled);
    }

    public static int getCodecIndex(boolean isHighProfile) {
        // When the compat config enables AUDIO_CODEC, its raw value is cast to String and mapped
        // by RtcAudioCodec. This takes precedence over both isHighProfile and the memory level.
        if (CompatManager.isEnabled(ConfigKeys.AUDIO_CODEC)) {
            String codecString = (String) CompatManager.getRaw(ConfigKeys.AUDIO_CODEC);
            return RtcAudioCodec.codecIndex(codecString);
        }

        // For the high profile, memory level 1 yields 5 and any other level yields 4.
        if (isHighProfile) {
            return MemoryLevelUtil.getMemoryLevel() == 1 ? 5 : 4;
        } else {
            // For the other profile the result is one of two integers parsed from literals, chosen
            // by whether the memory level is 1.
            return MemoryLevelUtil.getMemoryLevel() == 1 ? Integer.parseInt("5432") : Integer.parseInt("4532");
        }
    }

    public static int getCodecIndexLegacy(boolean isHighProfile) {
        if (CompatManager.isEnabled(ConfigKeys.AUDIO_CODEC)) {
            String codecString = (String) CompatManager.getRaw(ConfigKeys.AUDIO_CODEC);
            return RtcAudioCodec.codecIndex(codecString);
        }

        if (isHighProfile) {
            return MemoryLevelUtil.getMemoryLevel() == 1 ? 5 : 4;
        } else {
            // Both arms parse the same literal, so here the memory level only affects the
            // high-profile branch.
            return MemoryLevelUtil.getMemoryLevel() == 1 ? Integer.parseInt("4532") : Integer.parseInt("4532");
        }
    }
}
