/*
 * Wraps the platform echo canceler, noise suppressor and gain control for one recording session.
 * Callers get an instance from create, set the wanted platform state per effect with
 * setPlatformAec, setPlatformNs and setPlatformAgc, then call enable with the session id. enable
 * creates each effect the OS supports and turns it on only if its wanted state is set and
 * AudioProcessingConfig still allows that hardware effect. release frees the effect objects; while
 * they exist, the setPlatform methods refuse to change the wanted state.
 */
package com.netease.nrtc.voice.device.capture;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.netease.nrtc.voice.device.AudioProcessingConfig;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;

/**
 * Creates the platform audio effects for AEC, NS and AGC on an audio session,
 * and enables or disables them.
 */
public class AudioEffects {

    /**
     * Non-null only between enable and release. The setPlatform methods treat a non-null effect as
     * recording and refuse changes.
     */
    private AcousticEchoCanceler aecEffect = null;
    private NoiseSuppressor nsEffect = null;
    private AutomaticGainControl agcEffect = null;

    /**
     * Wanted platform states, false until a setPlatform call succeeds. enable reads them, so they
     * only take effect if set before enable.
     */
    private boolean platformAecEnabled = false;
    private boolean platformNsEnabled = false;
    private boolean platformAgcEnabled = false;

    /**
     * Returns null below API 16, so callers must check the result before use.
     */
    public static AudioEffects create() {
        // This method requires API level 16 or higher.
        if (!Compatibility.runningOnJellyBeanOrHigher()) {
            Trace.e("AudioEffectsHardware", -99998, "API level 16 or higher is required!");
            return null;
        }
        return new AudioEffects();
    }

    public void enable(int audioSession) {
        Trace.d("AudioEffectsHardware", -99998, "enable(audioSession=" + audioSession + ")");
        // Reused for all three effects. Each block recomputes it, so one effect's value never
        // carries into the next.
        boolean enable = false;
        // Add an AcousticEchoCanceler, NoiseSuppressor and AutomaticGainControl to the
        // recording stream to take advantage of the effects that the OS provides.
        if (AudioProcessingConfig.isAecEffectSupported()) {
            // create can return null; the else branch logs an error and leaves the field null.
            aecEffect = AcousticEchoCanceler.create(audioSession);
            if (aecEffect != null) {
                final boolean was_enabled = aecEffect.getEnabled();
                // Example: platformAecEnabled true but canUseHardwareAec false gives enable =
                // false, so an effect the OS had already enabled is switched off. was_enabled lets
                // the log show that change.
                enable = platformAecEnabled && AudioProcessingConfig.canUseHardwareAec();
                // A failed setEnabled is only logged; the effect object is kept and later freed by
                // release.
                if (aecEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.e("AudioEffectsHardware", -99998, "Failed to set the AcousticEchoCanceler state");
                }
                Trace.i("AudioEffectsHardware", -99998,
                        "AcousticEchoCanceler: was " + (was_enabled ? "enabled" : "disabled") +
                                ", enable: " + enable + ", is now: " +
                                (aecEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                Trace.e("AudioEffectsHardware", -99998, "Failed to create the AcousticEchoCanceler instance");
            }
        }

        if (AudioProcessingConfig.isNsEffectSupported()) {
            nsEffect = NoiseSuppressor.create(audioSession);
            if (nsEffect != null) {
                final boolean was_enabled = nsEffect.getEnabled();
                enable = platformNsEnabled && AudioProcessingConfig.canUseHardwareNs();
                if (nsEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.e("AudioEffectsHardware", -99998, "Failed to set the NoiseSuppressor state");
                }
                Trace.i("AudioEffectsHardware", -99998,
                        "NoiseSuppressor: was " + (was_enabled ? "enabled" : "disabled") + ", enable: "
                                + enable + ", is now: " + (nsEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                Trace.e("AudioEffectsHardware", -99998, "Failed to create the NoiseSuppressor instance");
            }
        }

        if (AudioProcessingConfig.isAgcEffectSupported()) {
            agcEffect = AutomaticGainControl.create(audioSession);
            if (agcEffect != null) {
                final boolean was_enabled = agcEffect.getEnabled();
                enable = platformAgcEnabled && AudioProcessingConfig.canUseHardwareAgc();
                if (agcEffect.setEnabled(enable) != AudioEffect.SUCCESS) {
                    Trace.e("AudioEffectsHardware", -99998, "Failed to set the AutomaticGainControl state");
                }
                Trace.i("AudioEffectsHardware", -99998,
                        "AutomaticGainControl: was " + (was_enabled ? "enabled" : "disabled") + ", enable: "
                                + enable + ", is now: " + (agcEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                Trace.e("AudioEffectsHardware", -99998, "Failed to create the AutomaticGainControl instance");
            }
        }
    }

    /**
     * Private, so instances come only through create and its API level check.
     */
    private AudioEffects() {
        Trace.i("AudioEffectsHardware", "ctor");
    }

    boolean setPlatformAec(boolean enable) {
        Trace.d("AudioEffectsHardware", -99998, "setAEC(" + enable + ")");
        // Re-checks hardware usability on every call. When it fails, the wanted state is forced to
        // false even if it was true, and false is returned.
        if (!AudioProcessingConfig.canUseHardwareAec()) {
            Trace.e("AudioEffectsHardware", -99998, "Platform AEC is not supported");
            platformAecEnabled = false;
            return false;
        }
        // A change is refused only while an effect object exists. Repeating the current value
        // still succeeds: true followed by true returns true.
        if (aecEffect != null && (enable != platformAecEnabled)) {
            Trace.e("AudioEffectsHardware", -99998, "Platform AEC state can't be modified while recording");
            return false;
        }
        platformAecEnabled = enable;
        return true;
    }

    /**
     * Each field is set to null after its release. That lets the setPlatform methods change states
     * again, and makes a second release call do nothing but log.
     */
    public void release() {
        Trace.i("AudioEffectsHardware", -99998, "release");
        if (aecEffect != null) {
            aecEffect.release();
            aecEffect = null;
        }
        if (nsEffect != null) {
            nsEffect.release();
            nsEffect = null;
        }
        if (agcEffect != null) {
            agcEffect.release();
            agcEffect = null;
        }
    }

    boolean setPlatformNs(boolean enable) {
        Trace.d("AudioEffectsHardware", -99998, "setNS(" + enable + ")");
        if (!AudioProcessingConfig.canUseHardwareNs()) {
            Trace.e("AudioEffectsHardware", -99998, "Platform NS is not supported");
            platformNsEnabled = false;
            return false;
        }
        if (nsEffect != null && (enable != platformNsEnabled)) {
            Trace.e("AudioEffectsHardware", -99998, "Platform NS state can't be modified while recording");
            return false;
        }
        platformNsEnabled = enable;
        return true;
    }

    boolean setPlatformAgc(boolean enable) {
        Trace.d("AudioEffectsHardware", -99998, "setAGC(" + enable + ")");
        if (!AudioProcessingConfig.canUseHardwareAgc()) {
            Trace.e("AudioEffectsHardware", -99998, "Platform AGC is not supported");
            platformAgcEnabled = false;
            return false;
        }
        if (agcEffect != null && (enable != platformAgcEnabled)) {
            Trace.e("AudioEffectsHardware", -99998, "Platform AGC state can't be modified while recording");
            return false;
        }
        platformAgcEnabled = enable;
        return true;
    }
}
