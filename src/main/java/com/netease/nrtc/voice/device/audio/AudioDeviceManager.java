/*
 * Routes call audio between the speakerphone, earpiece, wired headset and Bluetooth headset, and
 * puts the system audio settings back afterwards. start() saves the mode, speaker and mute flags,
 * requests transient audio focus, and registers playback, recording and device callbacks on a
 * private handler thread. It then sets the call mode and starts the Bluetooth headset manager, a
 * wired-headset broadcast receiver, an optional proximity sensor and a periodic volume logger;
 * stop() undoes these and restores the saved flags. updateAudioDeviceState rebuilds the
 * available-device set, reconciles the user's choice with what is connected, starts or stops
 * Bluetooth SCO, applies the route and notifies the listener. It runs from start,
 * setDefaultAudioDevice, selectAudioDevice and the headset receiver, and each of these that checks
 * its thread expects the UI thread.
 */
package com.netease.nrtc.voice.device.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.nrtc.voice.device.AudioChannelGroups;
import com.netease.nrtc.voice.device.AudioDeviceHelper;
import com.netease.nrtc.voice.device.stream.AudioStreamPolicy;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.LooperUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioDeviceManager {
    /**
     * UNINITIALIZED until start() succeeds and again after stop(); start and stop both check it so
     * that repeated calls do nothing.
     */
    private State state;
    private Context context;
    private AudioManager audioManager;
    private BluetoothHeadsetManager bluetoothManager;
    private Handler handler;
    private AudioDeviceListener eventCallback;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private AudioManager.AudioRecordingCallback recordingCallback;
    private AudioManager.AudioPlaybackCallback playbackCallback;
    private AudioDeviceCallback deviceCallback;
    private WiredHeadsetReceiver wiredHeadsetReceiver;
    private ProximitySensor proximitySensor;
    private final VolumeLogger volumeLogger;
    /**
     * The three saved values are captured by saveAudioState in start() and written back by
     * restoreAudioState in stop(); before the first start the mode holds MODE_INVALID.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    /**
     * Seeded from AudioManager in start() and afterwards overwritten by WiredHeadsetReceiver on
     * every plug broadcast.
     */
    private boolean wiredHeadsetOn;
    /**
     * Fallback route used when no headset route wins. start() only sets it while it is still NONE,
     * so a value given earlier through setDefaultAudioDevice takes precedence over start's
     * argument.
     */
    private int defaultAudioDevice;
    /**
     * The route most recently applied through setAudioDeviceInternal; NONE until the first update
     * after start().
     */
    private int selectedAudioDevice;
    /**
     * The explicit choice made through selectAudioDevice, where NONE means automatic.
     * updateAudioDeviceState works on a local copy and never clears this field itself.
     */
    private int userSelectedAudioDevice;
    private boolean proximityEnabled;
    /**
     * Replaced by a freshly built set on each update rather than edited, so comparing the old and
     * new sets tells whether the device list changed.
     */
    private Set<Integer> availableDevices;

    public interface AudioDeviceListener {
        /**
         * forced is the needNotifyDueToBluetooth value computed in updateAudioDeviceState;
         * availableDevices arrives as a read-only view.
         */
        void onAudioDeviceChanged(int selectedDevice, int previousDevice, Set<Integer> availableDevices, boolean forced);
    }

    /**
     * Must run on the UI thread. The order matters: the handler must exist before the callbacks
     * are registered on it, and the audio state must be saved before the mode or speaker are
     * changed.
     */
    public final void start(int defaultAudioDevice, boolean proximityEnabled, AudioDeviceListener eventCallback) {
        Checker.checkNotNull(defaultAudioDevice, "RtcAudioDeviceManager start error, default audio device is null");
        Checker.checkNotNull(eventCallback, "RtcAudioDeviceManager start error, event callback is null");
        Trace.i(TAG, "start");
        ThreadUtils.checkIsOnUiThread();
        // A second start while running returns early, so the saved system state is not overwritten
        // with values this class already changed.
        if (state == State.RUNNING) {
            Trace.e(TAG, "AudioManager is already active");
            return;
        }
        if (Compatibility.runningOnOreoOrHigher()) {
            // Log the currently active playback configurations.
            final List<AudioPlaybackConfiguration> configs =
                    audioManager.getActivePlaybackConfigurations();
            for (final AudioPlaybackConfiguration config : configs) {
                Trace.i(TAG, -99999L, "Active Playback: "
                        + AudioDeviceHelper.playbackConfigToString(config));
            }
        }
        if (Compatibility.runningOnNougatOrHigher()) {
            // Log the currently active recording configurations.
            final List<AudioRecordingConfiguration> configs =
                    audioManager.getActiveRecordingConfigurations();
            for (final AudioRecordingConfiguration config : configs) {
                Trace.i(TAG, -99999L, "Active Recording: "
                        + AudioDeviceHelper.recordingConfigToString(config));
            }
        }
        Trace.d(TAG, "AudioManager starts...");
        this.eventCallback = eventCallback;

        state = State.RUNNING;

        // A handler left over from an earlier run is quit first, so each run owns exactly one
        // callback thread.
        if (handler != null) {
            LooperUtils.quitSafely(handler);
            handler = null;
        }

        // initialize a handler for the audio callbacks
        final HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The playback, recording and device callbacks are registered with this handler, so they
        // run on this background thread and not on the UI thread.
        handler = new Handler(handlerThread.getLooper());

        // Store current audio state so it can be restored when stop() is called.
        saveAudioState();

        // Initial value only; from here on the sticky plug broadcast delivered on registration
        // keeps it current.
        wiredHeadsetOn = isWiredHeadsetConnected();

        // determine audio stream and audio source
        final int streamType = AudioStreamPolicy.getPlayoutStreamType();
        final int audioSource = AudioStreamPolicy.getRecordAudioSource();

        // request audio focus and register related callback
        updateAudioFocus(true, streamType);
        // The three callbacks only log; none of them feeds into device selection.
        setDeviceCallbackEnabled(true);
        setPlaybackCallbackEnabled(true);
        setRecordingCallbackEnabled(true);

        // change audio mode
        final int audioMode = AudioStreamPolicy.getAudioMode();
        Trace.i(TAG, -99999L, "set audio mode: " + AudioDeviceHelper.audioModeToString(audioMode));
        // Set after saveAudioState so that stop() can restore the mode the system had before.
        audioManager.setMode(audioMode);

        // log current volume info: call volume, music volume, ring volume
        volumeLogger.start();
        // set initial device states
        setMicrophoneMute(false);
        // Resetting both to NONE means the first update sees a change whenever the default is a
        // real device, so the listener hears the initial route.
        userSelectedAudioDevice = AUDIO_DEVICE_NONE;
        selectedAudioDevice = AUDIO_DEVICE_NONE;
        if (this.defaultAudioDevice == AUDIO_DEVICE_NONE) {
            this.defaultAudioDevice = defaultAudioDevice;
        }
        // Emptied so the first updateAudioDeviceState finds a difference from the newly built set.
        availableDevices.clear();

        // start the bluetooth headset manager
        bluetoothManager.start();
        // The Bluetooth manager is started first so that its state is current when the device set
        // is built here.
        updateAudioDeviceState();

        // register a receiver for broadcasts related to headset plugged and unplugged.
        ReceiverUtil.registerReceiverSafely(
                context, wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // The sensor is created once and reused by later runs; its listener forwards readings to
        // onProximityChanged and asks isProximityEnabled whether to act.
        if (proximityEnabled) {
            // create the sensor instance if it does not exist yet.
            if (proximitySensor == null) {
                proximitySensor = new ProximitySensor(context, new ProximitySensor.Listener() {
                    @Override
                    public void onSensorChanged(boolean near) {
                        onProximityChanged(near);
                    }

                    @Override
                    public boolean isEnabled() {
                        return isProximityEnabled();
                    }
                });
            }
            // start observing the proximity sensor.
            proximitySensor.start();
        }
        Trace.d(TAG, "AudioManager started");

        logAudioProfile(audioMode, streamType, audioSource);

        AudioDeviceHelper.logAudioEnvironment(TAG);
    }

    enum State {
        /* Audio manager's initial state. */
        UNINITIALIZED,
        /* Audio manager is active. */
        RUNNING,
    }

    /**
     * Logs the media state from EngineConfig2 together with the mode, stream type and source
     * chosen by AudioStreamPolicy.
     */
    private void logAudioProfile(int audioMode, int streamType, int audioSource) {
        Trace.i(TAG, -99999L, "Audio Profile: profile:" + EngineConfig2.mediaState
                + ", audio mode:" + AudioDeviceHelper.audioModeToString(audioMode)
                + ", stream type:" + AudioDeviceHelper.streamTypeToString(streamType)
                + ", audio source:" + AudioDeviceHelper.audioSourceToString(audioSource)
        );
    }

    /**
     * The listener field doubles as the requested flag. It is set before the request, so a failed
     * request is not retried by later calls until focus has been abandoned.
     */
    private void updateAudioFocus(boolean focused, int streamType) {
        // request or abandon the audio focus
        if (focused) {
            if (audioFocusListener == null) {
                audioFocusListener = focusChange -> onAudioFocusChange(focusChange);
                int result = audioManager.requestAudioFocus(
                        audioFocusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Trace.i(TAG, -99999L, "Audio focus request granted for " + AudioDeviceHelper.streamTypeToString(streamType));
                } else {
                    Trace.e(TAG, -99999L, "Audio focus request failed");
                }
            }
        } else {
            if (audioFocusListener != null) {
                // The stream type argument is not used on this path, which is why stop() passes 0.
                audioManager.abandonAudioFocus(audioFocusListener);
                audioFocusListener = null;
                Trace.i(TAG, -99999L, "Abandoned audio focus for VOICE_CALL streams");
            }
        }
    }

    /**
     * Only logs; focus loss or gain does not change routing or mute state.
     */
    private static void onAudioFocusChange(int focusChange) {
        Trace.i(TAG, -99999L, "onAudioFocusChange: " + AudioDeviceHelper.audioFocusChangeToString(focusChange));
    }

    /**
     * Does nothing below Nougat. The null check makes repeated enable or disable calls harmless,
     * and the callback is delivered on the handler created in start().
     */
    @SuppressLint("NewApi")
    private void setRecordingCallbackEnabled(boolean enabled) {
        if (Compatibility.runningOnNougatOrHigher()) {
            if (enabled) {
                if (recordingCallback == null) {
                    recordingCallback = new AudioManager.AudioRecordingCallback() {
                        @Override
                        public void onRecordingConfigChanged(
                                List<AudioRecordingConfiguration> configs) {
                            Trace.i(TAG, -99999L, "Recording Config Changed: ");
                            for (final AudioRecordingConfiguration config : configs) {
                                Trace.i(TAG, "  "
                                        + AudioDeviceHelper.recordingConfigToString(config));
                            }
                        }
                    };
                    audioManager.registerAudioRecordingCallback(recordingCallback, handler);
                }
            } else {
                if (recordingCallback != null) {
                    audioManager.unregisterAudioRecordingCallback(recordingCallback);
                    recordingCallback = null;
                }
            }
        }
    }

    /**
     * Same pattern as the recording callback, but only from Oreo on; it only logs each changed
     * playback configuration.
     */
    @SuppressLint("NewApi")
    private void setPlaybackCallbackEnabled(boolean enabled) {
        if (Compatibility.runningOnOreoOrHigher()) {
            if (enabled) {
                if (playbackCallback == null) {
                    playbackCallback = new AudioManager.AudioPlaybackCallback() {
                        @Override
                        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                            Trace.i(TAG, -99999L, "Playback Config Changed: ");
                            for (final AudioPlaybackConfiguration config : configs) {
                                Trace.i(TAG, "  "
                                        + AudioDeviceHelper.playbackConfigToString(config));
                            }
                        }
                    };
                    audioManager.registerAudioPlaybackCallback(playbackCallback, handler);
                }
            } else {
                if (playbackCallback != null) {
                    audioManager.unregisterAudioPlaybackCallback(playbackCallback);
                    playbackCallback = null;
                }
            }
        }
    }

    /**
     * Same pattern from Marshmallow on; added and removed devices are logged, and null or empty
     * arrays get a marker line.
     */
    @SuppressLint("NewApi")
    private void setDeviceCallbackEnabled(boolean enabled) {
        if (Compatibility.runningOnMarshmallowOrHigher()) {
            if (enabled) {
                if (deviceCallback == null) {
                    deviceCallback = new AudioDeviceCallback() {
                        @Override
                        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                            Trace.i(TAG, -99999L, "Audio Devices Added: ");
                            if (null != addedDevices && addedDevices.length != 0) {
                                for (AudioDeviceInfo deviceInfo : addedDevices) {
                                    Trace.i(TAG, -99999L, "  "
                                            + AudioDeviceHelper.deviceInfoToString(deviceInfo));
                                }
                            } else {
                                Trace.i(TAG, -99999L, "    Devices info is null!!");
                            }
                        }

                        @Override
                        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                            Trace.i(TAG, -99999L, "Audio Devices Removed: ");
                            if (null != removedDevices && removedDevices.length != 0) {
                                for (AudioDeviceInfo deviceInfo : removedDevices) {
                                    Trace.i(TAG, -99999L, "    "
                                            + AudioDeviceHelper.deviceInfoToString(deviceInfo));
                                }
                            } else {
                                Trace.i(TAG, -99999L, "    Devices info is null!!");
                            }
                        }
                    };
                    audioManager.registerAudioDeviceCallback(deviceCallback, handler);
                }
            } else {
                if (deviceCallback != null) {
                    audioManager.unregisterAudioDeviceCallback(deviceCallback);
                    deviceCallback = null;
                }
            }
        }
    }

    /**
     * Read by the proximity sensor listener through isEnabled, so toggling the flag takes effect
     * without restarting the sensor.
     */
    final boolean isProximityEnabled() {
        return proximityEnabled;
    }

    /**
     * Acts only when exactly one route is available and it is the earpiece or the speaker, meaning
     * no headset is present. For example, with available {speaker}, no user choice and speaker as
     * default, near switches to the earpiece and far switches back to the speaker. It calls
     * setAudioDeviceInternal directly, so the listener is not notified.
     */
    final void onProximityChanged(boolean near) {
        if (availableDevices.size() == 1
                && (availableDevices.contains(AUDIO_DEVICE_EARPIECE)
                || availableDevices.contains(AUDIO_DEVICE_SPEAKER_PHONE))) {
            Trace.i(TAG, -99999L, "onProximitySensorChangedState -> near: " + near);
            if (!near) {
                // Far: the user's choice is restored only while it is still available; otherwise
                // the default is used.
                int preferredDevice = availableDevices.contains(userSelectedAudioDevice)
                        ? userSelectedAudioDevice
                        : AUDIO_DEVICE_NONE;
                if (preferredDevice == AUDIO_DEVICE_NONE) {
                    preferredDevice = defaultAudioDevice;
                }
                if (preferredDevice != selectedAudioDevice) {
                    setAudioDeviceInternal(preferredDevice);
                }
            } else {
                if (selectedAudioDevice != AUDIO_DEVICE_EARPIECE) {
                    setAudioDeviceInternal(AUDIO_DEVICE_EARPIECE);
                }
            }
        } else {
            Trace.i(TAG, -99999L, "onProximitySensorChangedState -> ignore");
        }
    }

    private boolean isWiredHeadsetConnected() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Calls AudioManager only when the requested state differs from the current one, and reads the
     * flag back afterwards to log whether the change took effect.
     */
    private void setSpeakerphoneOn(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        String message;
        if (wasOn == on) {
            message = "setSpeakerphoneOn, Speaker is already " + on;
        } else {
            audioManager.setSpeakerphoneOn(on);
            message = "setSpeakerphoneOn " + on + " ,result -> " + audioManager.isSpeakerphoneOn();
        }
        Trace.i(TAG, -99999L, message);
    }

    private boolean hasTelephonyFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Called from start() before anything is changed; these values are what restoreAudioState
     * writes back.
     */
    private void saveAudioState() {
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        Trace.i(TAG, -99999L, "save system audio state[audio mode:" + AudioDeviceHelper.audioModeToString(savedAudioMode)
                + ", microphone mute:" + savedMicrophoneMute
                + ", speakerphone on:" + savedSpeakerphoneOn + "]");
    }

    /**
     * Skips the system call when the mute flag already matches.
     */
    private void setMicrophoneMute(boolean mute) {
        if (audioManager.isMicrophoneMute() == mute) {
            return;
        }
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Restores mute and speaker first and the mode last, undoing start() in reverse order.
     */
    private void restoreAudioState() {
        Trace.i(TAG, -99999L, "restore audio status");

        this.setMicrophoneMute(savedMicrophoneMute);
        Trace.i(TAG, -99999L, "restore setMicrophoneMute done");
        this.setSpeakerphoneOn(savedSpeakerphoneOn);
        Trace.i(TAG, -99999L, "restore setSpeakerphoneOn done");
        audioManager.setMode(savedAudioMode);
        Trace.i(TAG, -99999L, "restore system audio state[audio mode:" + AudioDeviceHelper.audioModeToString(savedAudioMode) + ", microphone mute:" + savedMicrophoneMute + ", speakerphone on:" + savedSpeakerphoneOn + "]");
    }

    /**
     * State is set to UNINITIALIZED first, so a repeated stop is ignored. The callbacks are
     * unregistered before the handler thread they run on is quit, and the saved audio state is
     * restored last.
     */
    public final void stop() {
        Trace.i(TAG, "stop");
        ThreadUtils.checkIsOnUiThread();
        if (state != State.RUNNING) {
            Trace.i(TAG, -99999L, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        state = State.UNINITIALIZED;
        volumeLogger.stop();
        Trace.i(TAG, "stop volume logger done");

        ReceiverUtil.unregisterReceiverSafely(context, wiredHeadsetReceiver);
        Trace.i(TAG, "stop unregister receiver done");
        bluetoothManager.stop();
        Trace.i(TAG, "stop bluetooth done");

        // The stream type is ignored when abandoning focus.
        updateAudioFocus(false, 0);
        setDeviceCallbackEnabled(false);
        setPlaybackCallbackEnabled(false);
        setRecordingCallbackEnabled(false);

        if (proximitySensor != null) {
            proximitySensor.stop();
        }
        Trace.i(TAG, -99999L, "stop call proximity done");
        if (handler != null) {
            LooperUtils.quitSafely(handler);
            handler = null;
        }
        restoreAudioState();

        // Cleared so that updates triggered after stop, such as a later setDefaultAudioDevice, do
        // not reach the old listener.
        eventCallback = null;
        Trace.i(TAG, "AudioManager stopped");
    }

    /**
     * Only the speaker and earpiece are accepted. Any other value logs an error, keeps the
     * previous default and still runs an update.
     */
    public final void setDefaultAudioDevice(int defaultAudioDevice) {
        ThreadUtils.checkIsOnUiThread();
        switch (defaultAudioDevice) {
            case AUDIO_DEVICE_SPEAKER_PHONE:
                this.defaultAudioDevice = defaultAudioDevice;
                break;
            case AUDIO_DEVICE_EARPIECE:
                // On a device without the telephony feature an earpiece request becomes the
                // speaker; for example, EARPIECE on such a device stores SPEAKER_PHONE.
                this.defaultAudioDevice = hasTelephonyFeature()
                        ? defaultAudioDevice
                        : AUDIO_DEVICE_SPEAKER_PHONE;
                break;
            default:
                Trace.e(TAG, -99999L, "Invalid default audio device selection");
                break;
        }
        Trace.i(TAG, -99999L, "setDefaultAudioDevice(device=" + AudioDeviceHelper.deviceToString(this.defaultAudioDevice) + ")");
        updateAudioDeviceState();
    }

    /**
     * Has no thread check and neither starts nor stops the sensor; it only changes the flag that
     * the sensor listener reads.
     */
    public final void setProximityEnabled(boolean enabled) {
        Trace.i(TAG, -99999L, "activate proximity :" + enabled);
        this.proximityEnabled = enabled;
    }

    public final int getSelectedAudioDevice() {
        ThreadUtils.checkIsOnUiThread();
        return selectedAudioDevice;
    }

    /**
     * NONE switches back to automatic routing. Any other device is accepted only if it is in the
     * current available set, and a rejected choice leaves the previous selection untouched.
     */
    public final void selectAudioDevice(int device) {
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, -99999L, "select audio device:" + AudioDeviceHelper.deviceToString(device));
        if (device == AUDIO_DEVICE_NONE || availableDevices.contains(device)) {
            userSelectedAudioDevice = device;
            updateAudioDeviceState();
        } else {
            Trace.e(TAG, -99999L, "Can not select " + AudioDeviceHelper.deviceToString(device)
                    + " from available " + AudioDeviceHelper.devicesToString(ArrayUtils.toPrimitive(availableDevices.toArray(new Integer[0]))));
        }
    }

    /**
     * Steps run in order: refresh the Bluetooth state, build the new device set, clear user
     * choices that no longer apply, start or stop SCO, pick a route by priority, then apply it and
     * notify. Must run on the UI thread.
     */
    final void updateAudioDeviceState() {
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, -99999L, "updateAudioDeviceState: wired headset=" + wiredHeadsetOn + ", "
                + "BT state=" + bluetoothManager.getState());
        Trace.i(TAG, -99999L, "Current device status: "
                + "available=" + AudioDeviceHelper.devicesToString(ArrayUtils.toPrimitive(availableDevices.toArray(new Integer[0]))) + ", "
                + "selected=" + AudioDeviceHelper.deviceToString(selectedAudioDevice) + ", "
                + "user selected=" + AudioDeviceHelper.deviceToString(userSelectedAudioDevice));

        // Refresh the Bluetooth headset state while no SCO link is up.
        if (bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_AVAILABLE
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_UNAVAILABLE
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_DISCONNECTING) {
            // Only refreshed while no SCO link is up or connecting, so an active link is not
            // disturbed.
            bluetoothManager.updateDevice();
        }

        // Update the set of available audio devices.
        final Set<Integer> newAudioDevices = new HashSet<>();
        // Bluetooth counts as present when a headset is available or SCO is connecting or
        // connected, and then the first device group is offered.
        final boolean isBluetoothGroup = bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTED
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTING
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_AVAILABLE;
        if (isBluetoothGroup) {
            // A Bluetooth headset is available or its SCO link is (being) connected.
            AudioChannelGroups.addFirstGroup(newAudioDevices);
        }
        if (wiredHeadsetOn) {
            // A wired headset is connected.
            AudioChannelGroups.addSecondGroup(newAudioDevices);
        }
        // The default is always added, and the earpiece is then removed whenever a headset is
        // present, even if the earpiece is the default. For example, with default earpiece, a
        // wired headset and no Bluetooth, the set becomes just the second group's devices.
        newAudioDevices.add(defaultAudioDevice);
        if (isBluetoothGroup || wiredHeadsetOn) {
            // Remove earpiece if BT or wired headset is available.
            newAudioDevices.remove(AUDIO_DEVICE_EARPIECE);
        }

        // Store state which is set to true if the device list has changed.
        boolean isAudioDevicesChanged = !availableDevices.equals(newAudioDevices);
        // From here on newAudioDevices and availableDevices are the same object, so edits to one
        // below also change the other.
        availableDevices = newAudioDevices;

        // Reset the user selection when the selected device is no longer usable.
        int userSelectDevice = userSelectedAudioDevice;
        // A first-group choice is dropped once Bluetooth is unavailable, and a second-group choice
        // is dropped once the wired headset is gone, so routing falls back to automatic for this
        // pass.
        if (bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_UNAVAILABLE
                && AudioChannelGroups.isFirstGroup(userSelectedAudioDevice)) {
            userSelectDevice = AUDIO_DEVICE_NONE;
        }
        if (!wiredHeadsetOn && AudioChannelGroups.isSecondGroup(userSelectedAudioDevice)) {
            userSelectDevice = AUDIO_DEVICE_NONE;
        }
        // When the device list changed and a grouped device appeared, a manual earpiece or speaker
        // choice is dropped so the new headset takes over. For example, if the user picked the
        // speaker and then plugs in a wired headset, the choice becomes NONE and the wired headset
        // is selected.
        if (isAudioDevicesChanged && AudioChannelGroups.containsAnyGroup(availableDevices)) {
            if (userSelectedAudioDevice == AUDIO_DEVICE_EARPIECE || userSelectedAudioDevice == AUDIO_DEVICE_SPEAKER_PHONE) {
                userSelectDevice = AUDIO_DEVICE_NONE;
            }
        }

        // Decide whether Bluetooth SCO audio has to be started or stopped.
        final boolean needStartBluetooth = bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_AVAILABLE
                && (userSelectDevice == AUDIO_DEVICE_NONE || AudioChannelGroups.isFirstGroup(userSelectDevice));
        // SCO is started only when a headset is available and the user has no choice or chose a
        // first-group device. It is stopped only when SCO is up or coming up and the user
        // explicitly chose a device outside the first group.
        final boolean needStopBluetooth = (bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTED
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTING)
                && userSelectDevice != AUDIO_DEVICE_NONE
                && !AudioChannelGroups.isFirstGroup(userSelectDevice);

        if (bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.HEADSET_AVAILABLE
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTING
                || bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTED) {
            Trace.d(TAG, -99999L, "Need BT audio: start=" + needStartBluetooth
                    + ", stop=" + needStopBluetooth
                    + ", BT state=" + bluetoothManager.getState());
        }

        // Update the current BT state and start an audio session if needed.
        if (needStopBluetooth) {
            // Stop SCO audio and refresh the headset state.
            bluetoothManager.stopScoAudio();
            // The state is refreshed after stopping so that the selection below sees the link as
            // gone.
            bluetoothManager.updateDevice();
        }

        boolean bluetoothStarting = false;
        // If SCO fails to start, the first-group devices are removed from the shared set and the
        // list is marked changed, so the listener is told Bluetooth is not usable.
        if (needStartBluetooth) {
            // Attempt to start Bluetooth SCO audio.
            if (!bluetoothManager.startScoAudio()) {
                // Remove Bluetooth devices since SCO audio could not be started.
                AudioChannelGroups.removeFirstGroup(newAudioDevices);
                isAudioDevicesChanged = true;
            } else {
                // Remembered so that the forced flag is not raised while SCO is still connecting.
                bluetoothStarting = true;
            }
        }
        // Update selected audio by selecting a new audio device based on current states of audio
        // devices (from highest to lowest priority).
        int newAudioDevice = defaultAudioDevice;
        // Priority is a connected SCO link, then a wired headset, then the default. A user choice
        // other than NONE or earpiece overrides the headset; for example, with SCO connected and
        // the speaker chosen, the speaker wins. While the headset is only available or connecting,
        // the default is used.
        if (bluetoothManager.getState() == BluetoothHeadsetManager.ConnectionState.SCO_CONNECTED) {
            newAudioDevice = (userSelectDevice == AUDIO_DEVICE_NONE || userSelectDevice == AUDIO_DEVICE_EARPIECE) ? AUDIO_DEVICE_BLUETOOTH_HEADSET : userSelectDevice;
        } else if (wiredHeadsetOn) {
            newAudioDevice = (userSelectDevice == AUDIO_DEVICE_NONE || userSelectDevice == AUDIO_DEVICE_EARPIECE) ? AUDIO_DEVICE_WIRED_HEADSET : userSelectDevice;
        }

        // Switch to new device but only if there has been any changes.
        if (newAudioDevice != selectedAudioDevice || isAudioDevicesChanged) {
            // The previous route is captured before setAudioDeviceInternal overwrites
            // selectedAudioDevice.
            int previousSelectedAudioDevice = selectedAudioDevice;
            setAudioDeviceInternal(newAudioDevice);
            Trace.i(TAG, -99999L, "New device status: " + "available=" + AudioDeviceHelper.devicesToString(ArrayUtils.toPrimitive(availableDevices.toArray(new Integer[0]))) + ", "
                    + "selected=" + AudioDeviceHelper.deviceToString(newAudioDevice));
            // Notify the listener about the new device state.
            if (eventCallback != null) {
                // Forced only when grouped devices exist, the result differs from the user's
                // choice or the list changed, SCO is not still starting, and the selected route is
                // actually in the available set.
                final boolean needNotifyDueToBluetooth =
                        AudioChannelGroups.containsAnyGroup(availableDevices)
                                && (userSelectDevice != newAudioDevice || isAudioDevicesChanged)
                                && !bluetoothStarting
                                && availableDevices.contains(selectedAudioDevice);
                eventCallback.onAudioDeviceChanged(selectedAudioDevice,
                        previousSelectedAudioDevice, Collections.unmodifiableSet(availableDevices),
                        needNotifyDueToBluetooth);
            }
        }
        Trace.d(TAG, "updateAudioDeviceState done");
    }

    /**
     * Only the speaker turns the speakerphone on; earpiece, both headsets and the bare values 4
     * and 5 turn it off and leave the rest of the routing to the system. Every value, including an
     * invalid one, is stored as the selection.
     */
    private void setAudioDeviceInternal(int device) {
        Trace.i(TAG, -99999L, "setAudioDeviceInternal(device=" + AudioDeviceHelper.deviceToString(device) + ")");
        switch (device) {
            case AUDIO_DEVICE_SPEAKER_PHONE:
                setSpeakerphoneOn(true);
                break;
            case AUDIO_DEVICE_EARPIECE:
                setSpeakerphoneOn(false);
                break;
            case AUDIO_DEVICE_WIRED_HEADSET:
                setSpeakerphoneOn(false);
                break;
            case AUDIO_DEVICE_BLUETOOTH_HEADSET:
                setSpeakerphoneOn(false);
                break;
            case 4:
            case 5:
                setSpeakerphoneOn(false);
                break;
            default:
                Trace.e(TAG, -99999L, "Invalid audio device selection");
                break;
        }
        selectedAudioDevice = device;
    }

    /**
     * Polls the mode and volumes on its own Timer thread. The first run comes 5000 ms after start
     * and then every 5000 ms, and only values that changed are logged.
     */
    static class VolumeLogger {
        private Timer timer;
        private final AudioManager audioManager;

        VolumeLogger(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * The maximum volumes are read once here and only reported alongside changes. A new Timer
         * is made on each call, and AudioDeviceManager.start() calls this once per running period.
         */
        public void start() {
            timer = new Timer("VolumeLogger");
            timer.schedule(new VolumeLogTask(
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                            audioManager.getStreamMaxVolume(
                                    AudioManager.STREAM_VOICE_CALL),
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    5000, 5000);
        }

        /**
         * Cancelling the timer also stops its thread; the null check makes a repeated stop
         * harmless.
         */
        private void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * The last-seen fields start at 0, so the first run logs every volume that is not 0 and
         * any mode other than 0.
         */
        class VolumeLogTask extends TimerTask {
            private final int maxRingVolume;
            private final int maxVoiceCallVolume;
            private final int maxMusicVolume;
            private int lastRingVolume;
            private int lastVoiceCallVolume;
            private int lastMusicVolume;
            private int lastMode;

            VolumeLogTask(int maxRingVolume, int maxVoiceCallVolume, int maxMusicVolume) {
                this.maxRingVolume = maxRingVolume;
                this.maxVoiceCallVolume = maxVoiceCallVolume;
                this.maxMusicVolume = maxMusicVolume;
            }

            @Override
            public void run() {
                final int mode = audioManager.getMode();
                final int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                final int voiceCallVolume =
                        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                final int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Each value is compared with the previous poll and only logged on a difference,
                // which keeps the trace short when nothing changes.
                if (mode != lastMode) {
                    lastMode = mode;
                    Trace.i(TAG, -99999L, "audio mode: " + AudioDeviceHelper.audioModeToString(mode));
                }
                if (ringVolume != lastRingVolume) {
                    Trace.i(TAG, -99999L, "STREAM_RING stream volume: " + ringVolume + " (max=" + maxRingVolume + ")");
                    lastRingVolume = ringVolume;
                }
                if (voiceCallVolume != lastVoiceCallVolume) {
                    Trace.i(TAG, -99999L, "VOICE_CALL stream volume: " + voiceCallVolume + " (max=" + maxVoiceCallVolume + ")");
                    lastVoiceCallVolume = voiceCallVolume;
                }
                if (musicVolume != lastMusicVolume) {
                    Trace.i(TAG, -99999L, "STREAM_MUSIC stream volume: " + musicVolume + " (max=" + maxMusicVolume + ")");
                    lastMusicVolume = musicVolume;
                }
            }
        }
    }

    /**
     * Registered in start() for ACTION_HEADSET_PLUG. Because that broadcast is sticky,
     * registration delivers the current plug state at once, and every broadcast triggers a full
     * device update.
     */
    class WiredHeadsetReceiver extends BroadcastReceiver {
        private WiredHeadsetReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra("state", 0);
            final int microphone = intent.getIntExtra("microphone", 0);
            final String name = intent.getStringExtra("name");

            Trace.i(TAG, "WiredHeadsetReceiver.onReceive: "
                    + "a=" + intent.getAction()
                    + ", s=" + (state == 0 ? "unplugged" : "plugged")
                    + ", m=" + (microphone == 1 ? "mic" : "no mic")
                    + ", n=" + name
                    + ", sb=" + isInitialStickyBroadcast());
            // Only a state of 1 counts as plugged; any other value, including a missing extra read
            // as 0, counts as unplugged.
            wiredHeadsetOn = state == 1;
            if (wiredHeadsetOn) {
                // Set to 1 only when a headset is plugged; nothing here resets it on unplug.
                EngineConfig2.connectionState = 1;
            }
            updateAudioDeviceState();
        }
    }

    /* --------------------------------- private member func define --------------------------------- */
    private AudioDeviceManager(Context context) {
        // Defaults before anything else: no devices selected, proximity handling on, and an empty
        // device set.
        this.savedAudioMode = AudioManager.MODE_INVALID;
        this.savedSpeakerphoneOn = false;
        this.savedMicrophoneMute = false;
        this.wiredHeadsetOn = false;
        this.defaultAudioDevice = AUDIO_DEVICE_NONE;
        this.selectedAudioDevice = AUDIO_DEVICE_NONE;
        this.userSelectedAudioDevice = AUDIO_DEVICE_NONE;
        this.proximityEnabled = true;
        this.availableDevices = new HashSet<>();

        // The constructor must run on the UI thread with a non-null context, like the public
        // methods that check their thread.
        Checker.checkNotNull(context, "RtcAudioDeviceManager ctor error, context is null");
        ThreadUtils.checkIsOnUiThread();

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The Bluetooth manager receives this instance at creation.
        bluetoothManager = BluetoothHeadsetManager.create(context, this);
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        // The volume logger is built here but only started and stopped together with the manager.
        state = State.UNINITIALIZED;
        volumeLogger = new VolumeLogger(audioManager);

        Trace.d(TAG, -99999L, "defaultAudioDevice: " + defaultAudioDevice);
    }

    /**
     * The only way to get an instance; it inherits the constructor's UI-thread and non-null
     * context checks.
     */
    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManager(context);
    }

    /* --------------------------------- private static member --------------------------------- */
    private static final String TAG = "AudioDevice";

    /**
     * NONE (-1) means no device: an unset default, nothing selected yet, or automatic routing when
     * used as the user's choice.
     */
    private static final int AUDIO_DEVICE_NONE = -1;
    private static final int AUDIO_DEVICE_SPEAKER_PHONE = 0;
    private static final int AUDIO_DEVICE_WIRED_HEADSET = 1;
    private static final int AUDIO_DEVICE_EARPIECE = 2;
    private static final int AUDIO_DEVICE_BLUETOOTH_HEADSET = 3;
}
