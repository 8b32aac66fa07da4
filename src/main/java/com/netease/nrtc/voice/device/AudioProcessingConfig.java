/*
 * Holds process-wide audio processing settings in static fields and decides, per effect, whether
 * platform (hardware) or software AEC, NS and AGC may be used. Each canUseHardware check combines
 * five tests: the OS release, an effect of that type among the queried descriptors, the user's
 * force-software switch, a compat blacklist entry, the implementation UUID match and the compat
 * type bits. Each canUseSoftware check reuses that answer to choose which compat rule applies. The
 * effect descriptor list is read from the OS on first use and then cached. Every setter, and every
 * field accessor except getAgcMode and getFarAgcMode, is static synchronized, so they all share
 * the class lock.
 */
package com.netease.nrtc.voice.device;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;

import java.util.UUID;

/**
 * Decides which audio effects (AEC, NS, AGC) may be used, in hardware or in software.
 */
public class AudioProcessingConfig {
    /**
     * These implementation UUIDs are compared against each descriptor's uuid by the hasHardware
     * helpers, in addition to its effect type.
     */
    private static final UUID aecUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID nsUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    private static final UUID agcUuid = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");

    /**
     * Filled by queryDescriptors on first use and reused afterwards; nothing resets it.
     */
    private static AudioEffect.Descriptor[] descriptors = null;

    /**
     * Set by setAecEnabled, setNsEnabled and setAgcEnabled, and true until then. They are read
     * back only through the is*Enabled getters; the canUse checks do not consult them.
     */
    private static boolean aecAllowed = true;
    private static boolean nsAllowed = true;
    private static boolean agcAllowed = true;

    /**
     * farAgcOverridden becomes true on the first setFarAgcEnabled call and nothing clears it. This
     * lets callers tell a user choice apart from the initial false in farAgcEnabled.
     */
    private static boolean farAgcEnabled = false;
    private static boolean farAgcOverridden = false;

    /**
     * Both modes start at -1 and getAgcMode and getFarAgcMode return them unchanged. The
     * compat-derived modes come from separate getters instead.
     */
    private static int agcMode = -1;
    private static int farAgcMode = -1;
    private static boolean recordingFlag = false;

    /**
     * When one of these is true, the matching canUseHardware check fails. That in turn switches
     * the matching canUseSoftware check to its looser rule.
     */
    private static boolean softwareAecForced = false;
    private static boolean softwareNsForced = false;
    private static boolean softwareAgcForced = false;

    // True if the device offers the effect implementation with the given UUID.
    @TargetApi(18)
    private static boolean hasHardwareAgc() {
        for (AudioEffect.Descriptor d : queryDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC) && d.uuid.equals(agcUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(18)
    private static boolean hasHardwareAec() {
        for (AudioEffect.Descriptor d : queryDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) && d.uuid.equals(aecUuid)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(18)
    private static boolean hasHardwareNs() {
        for (AudioEffect.Descriptor d : queryDescriptors()) {
            if (d.type.equals(AudioEffect.EFFECT_TYPE_NS) && d.uuid.equals(nsUuid)) {
                return true;
            }
        }
        return false;
    }

    // The compat type values are bit flags; 0 turns the effect off.
    private static boolean isHwAgcConfigDenied() {
        // Example: AGC_TYPE 5 gives 5 & 4 = 4, so hardware AGC is not denied, while 1 gives 1 & 4
        // = 0, so it is denied. Here the second argument is 0, which on its own is denied; the AEC
        // and NS variants pass 4.
        int type = CompatManager.getInt(ConfigKeys.AGC_TYPE, 0);
        return type == 0 || (type & 4) == 0;
    }

    private static boolean isHwAecConfigDenied() {
        int type = CompatManager.getInt(ConfigKeys.AEC_TYPE, 4);
        return type == 0 || (type & 4) == 0;
    }

    private static boolean isHwNsConfigDenied() {
        int type = CompatManager.getInt(ConfigKeys.NS_TYPE, 4);
        return type == 0 || (type & 4) == 0;
    }

    private static boolean isSwAgcConfigDenied() {
        int type = CompatManager.getInt(ConfigKeys.AGC_TYPE, 1);
        return type == 0 || (type & 1) == 0;
    }

    private static boolean isSwAecConfigDenied() {
        // Tests two bits at once. AEC_TYPE 2 gives 2 & 3 = 2, which is allowed; 4 gives 4 & 3 = 0,
        // which is denied.
        int type = CompatManager.getInt(ConfigKeys.AEC_TYPE, 3);
        return type == 0 || (type & 3) == 0;
    }

    private static boolean isSwNsConfigDenied() {
        int type = CompatManager.getInt(ConfigKeys.NS_TYPE, 1);
        return type == 0 || (type & 1) == 0;
    }

    /**
     * Only an exact 0 counts as disabled. The canUseSoftware checks use these variants when
     * hardware is not usable, so any nonzero type, such as 4, still allows software processing.
     */
    private static boolean isSwAgcConfigDisabled() {
        return CompatManager.getInt(ConfigKeys.AGC_TYPE, 5) == 0;
    }

    private static boolean isSwAecConfigDisabled() {
        return CompatManager.getInt(ConfigKeys.AEC_TYPE, 7) == 0;
    }

    private static boolean isSwNsConfigDisabled() {
        return CompatManager.getInt(ConfigKeys.NS_TYPE, 5) == 0;
    }

    @TargetApi(18)
    private static boolean hasAecEffect() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AEC);
    }

    @TargetApi(18)
    private static boolean hasNsEffect() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_NS);
    }

    @TargetApi(18)
    private static boolean hasAgcEffect() {
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AGC);
    }

    /**
     * Stores the first queryEffects result in descriptors; every later call returns that same
     * cached array.
     */
    private static AudioEffect.Descriptor[] queryDescriptors() {
        return descriptors != null
                ? descriptors : (descriptors = AudioEffect.queryEffects());
    }

    /**
     * Stores the mode as given, with no range check.
     */
    public static synchronized void setAgcMode(int agcMode) {
        AudioProcessingConfig.agcMode = agcMode;
        //-1代表默认值
        Trace.i("AudioEffectsPolicy", "user override agc mode , mode = " + agcMode);
    }

    public static synchronized void setAecEnabled(boolean enable) {
        aecAllowed = enable;
    }

    /**
     * Logs at debug level on every call while AEC is disallowed, so polling this getter repeats
     * the message.
     */
    public static synchronized boolean isAecEnabled() {
        if (!aecAllowed) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable AEC!");
        }
        return aecAllowed;
    }

    /**
     * Matches on effect type only, whereas the hasHardware helpers also require a specific
     * implementation UUID. An empty descriptor array gives false.
     */
    private static boolean hasEffectOfType(UUID type) {
        AudioEffect.Descriptor[] all = queryDescriptors();
        if (ArrayUtils.isEmpty(all)) {
            return false;
        }
        for (AudioEffect.Descriptor d : all) {
            if (d.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void setFarAgcMode(int farAgcMode) {
        AudioProcessingConfig.farAgcMode = farAgcMode;
        //-1代表默认值
        Trace.i("AudioEffectsPolicy", "user override far agc mode , mode = " + farAgcMode);
    }

    public static synchronized void setNsEnabled(boolean enable) {
        nsAllowed = enable;
    }

    public static synchronized boolean isNsEnabled() {
        if (!nsAllowed) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable NS!");
        }
        return nsAllowed;
    }

    public static synchronized void setAgcEnabled(boolean enable) {
        agcAllowed = enable;
    }

    public static synchronized boolean isAgcEnabled() {
        if (!agcAllowed) {
            Trace.d("AudioEffectsPolicy", "Overriding default behavior; now disable AGC!");
        }
        return agcAllowed;
    }

    public static synchronized void setFarAgcEnabled(boolean enable) {
        farAgcOverridden = true;
        farAgcEnabled = enable;
        Trace.i("AudioEffectsPolicy", "user override far agc  , enable = " + enable);
    }

    static synchronized boolean isFarAgcEnabled() {
        return farAgcEnabled;
    }

    public static synchronized void setSoftwareAgcForced(boolean enable) {
        softwareAgcForced = enable;
    }

    static synchronized boolean isFarAgcOverridden() {
        return farAgcOverridden;
    }

    /**
     * Not synchronized, unlike setAgcMode, so it reads the field without taking the class lock.
     */
    public static int getAgcMode() {
        return agcMode;
    }

    public static synchronized void setSoftwareAecForced(boolean enable) {
        softwareAecForced = enable;
    }

    public static int getFarAgcMode() {
        return farAgcMode;
    }

    public static synchronized void setSoftwareNsForced(boolean enable) {
        softwareNsForced = enable;
    }

    public static synchronized boolean isRecordingFlag() {
        return recordingFlag;
    }

    public static synchronized boolean isSoftwareAecForced() {
        if (softwareAecForced) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software AEC!");
        }
        return softwareAecForced;
    }

    public static synchronized boolean isSoftwareNsForced() {
        if (softwareNsForced) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software NS!");
        }
        return softwareNsForced;
    }

    public static synchronized boolean isSoftwareAgcForced() {
        if (softwareAgcForced) {
            Trace.i("AudioEffectsPolicy", "Overriding default behavior; now using Software AGC!");
        }
        return softwareAgcForced;
    }

    /**
     * Checks the release first; the short-circuit means queryEffects is never called below API 18.
     */
    public static boolean isAecEffectSupported() {
        return Compatibility.runningOnJellyBeanMR2OrHigher() && hasAecEffect();
    }

    public static boolean isNsEffectSupported() {
        return Compatibility.runningOnJellyBeanMR2OrHigher() && hasNsEffect();
    }

    public static boolean isAgcEffectSupported() {
        return Compatibility.runningOnJellyBeanMR2OrHigher() && hasAgcEffect();
    }

    /**
     * Any nonzero AGC_FAR_TYPE counts as true, and the value is logged on each call.
     */
    public static boolean isFarGainControlByCompat() {
        int agcFarType = CompatManager.getInt(ConfigKeys.AGC_FAR_TYPE, 0);
        Trace.i("AudioEffectsPolicy", "Far Gain Control By Compat , Type = " + agcFarType);
        return agcFarType != 0;
    }

    /**
     * Returns the compat value as is, with no range check; 2 is the second argument passed to
     * CompatManager.
     */
    public static int getAgcModeByCompat() {
        int agcNearMode = CompatManager.getInt(ConfigKeys.AGC_NEAR_MODE, 2);
        Trace.i("AudioEffectsPolicy", "Automatic Gain Control Mode By Compat , Mode = " + agcNearMode);
        return agcNearMode;
    }

    public static int getFarAgcModeByCompat() {
        int agcFarMode = CompatManager.getInt(ConfigKeys.AGC_FAR_MODE, 2);
        Trace.i("AudioEffectsPolicy", "Automatic Gain Control  Far Mode By Compat , Mode = " + agcFarMode);
        return agcFarMode;
    }

    public static boolean canUseHardwareAec() {
        // All five checks must pass, and they run left to right with short-circuiting. When the OS
        // check fails, the force-software, blacklist and compat checks do not run, so none of
        // their log lines appear.
        final boolean isUsable = isAecEffectSupported() && !isSoftwareAecForced()
                && !isAecBlacklisted() && !hasHardwareAec() && !isHwAecConfigDenied();
        Trace.d("AudioEffectsPolicy", "canUseHardwareAcousticEchoCanceler: " + isUsable);
        return isUsable;
    }

    public static boolean canUseHardwareAgc() {
        final boolean isUsable = isAgcEffectSupported() && !isSoftwareAgcForced()
                && !isAgcBlacklisted() && !hasHardwareAgc() && !isHwAgcConfigDenied();
        Trace.d("AudioEffectsPolicy", "canUseHardwareAutomaticGainControl: " + isUsable);
        return isUsable;
    }

    public static boolean canUseHardwareNs() {
        final boolean isUsable = isNsEffectSupported() && !isSoftwareNsForced()
                && !isNsBlacklisted() && !hasHardwareNs() && !isHwNsConfigDenied();
        Trace.d("AudioEffectsPolicy", "canUseHardwareNoiseSuppressor: " + isUsable);
        return isUsable;
    }

    static boolean canUseSoftwareAec() {
        // Hardware usability picks the rule. With AEC_TYPE 4 and hardware usable, 4 & 3 = 0, so
        // software AEC is refused. With hardware unusable, the same 4 is nonzero, so software AEC
        // is allowed. Calling this also runs and logs canUseHardwareAec.
        final boolean isUsable = canUseHardwareAec() ? !isSwAecConfigDenied() : !isSwAecConfigDisabled();
        Trace.d("AudioEffectsPolicy", "canUseSoftwareAcousticEchoCanceler: " + isUsable);
        return isUsable;
    }

    static boolean canUseSoftwareAgc() {
        // Same scheme as AEC, with a single bit: with AGC_TYPE 4 and hardware usable, 4 & 1 = 0,
        // so software AGC is refused.
        final boolean isUsable = canUseHardwareAgc() ? !isSwAgcConfigDenied() : !isSwAgcConfigDisabled();
        Trace.d("AudioEffectsPolicy", "canUseSoftwareAutomaticGainControl: " + isUsable);
        return isUsable;
    }

    static boolean canUseSoftwareNs() {
        final boolean isUsable = canUseHardwareNs() ? !isSwNsConfigDenied() : !isSwNsConfigDisabled();
        Trace.d("AudioEffectsPolicy", "canUseSoftwareNoiseSuppressor: " + isUsable);
        return isUsable;
    }

    // HW AEC will not be used on devices that are blacklisted for usage.
    private static boolean isAecBlacklisted() {
        // Both conditions must hold: the key is enabled in the compat config and its boolean value
        // is true. A match is logged at error level with the device model.
        boolean blackListed = CompatManager.isEnabled(ConfigKeys.HW_AEC_BLACKLIST) && CompatManager.getBoolean(ConfigKeys.HW_AEC_BLACKLIST, false);
        if (blackListed) {
            Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AEC usage!");
        }
        return blackListed;
    }

    private static boolean isNsBlacklisted() {
        boolean blackListed = CompatManager.isEnabled(ConfigKeys.HW_NS_BLACKLIST) && CompatManager.getBoolean(ConfigKeys.HW_NS_BLACKLIST, false);
        if (blackListed) {
            Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW NS usage!");
        }
        return blackListed;
    }

    private static boolean isAgcBlacklisted() {
        boolean blackListed = CompatManager.isEnabled(ConfigKeys.HW_AGC_BLACKLIST) && CompatManager.getBoolean(ConfigKeys.HW_AGC_BLACKLIST, false);
        if (blackListed) {
            Trace.e("AudioEffectsPolicy", Build.MODEL + " is blacklisted for HW AGC usage!");
        }
        return blackListed;
    }

    private static boolean muteEnabled = false;
    private static boolean vadEnabled = false;
    /**
     * headsetMonitor and speakerphoneOn together drive isHowlingSuppressEnabled.
     */
    private static boolean headsetMonitor = false;
    private static boolean speakerphoneOn = false;
    private static int recordVolume = 100;
    private static int playoutVolume = 100;

    /**
     * Howling is suppressed while the loudspeaker plays and no headset monitor loops the capture
     * back.
     */
    public static synchronized boolean isHowlingSuppressEnabled() {
        return speakerphoneOn && !headsetMonitor;
    }

    public static synchronized void setMuteEnabled(boolean enable) {
        muteEnabled = enable;
    }

    public static synchronized boolean isMuteEnabled() {
        return muteEnabled;
    }

    public static synchronized void setVadEnabled(boolean enable) {
        vadEnabled = enable;
    }

    public static synchronized boolean isVadEnabled() {
        return vadEnabled;
    }

    public static synchronized void setHeadsetMonitor(boolean enable) {
        headsetMonitor = enable;
    }

    public static synchronized boolean isHeadsetMonitor() {
        return headsetMonitor;
    }

    public static synchronized void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
    }

    public static synchronized void setRecordVolume(int volume) {
        recordVolume = volume;
    }

    public static synchronized void setPlayoutVolume(int volume) {
        playoutVolume = volume;
    }
}
