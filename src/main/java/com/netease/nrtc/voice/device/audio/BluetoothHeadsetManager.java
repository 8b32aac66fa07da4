/*
 * Tracks whether a Bluetooth headset is connected and drives its SCO audio link through a small
 * state machine. start gets the headset profile proxy and registers for headset broadcasts, moving
 * from UNINITIALIZED to HEADSET_UNAVAILABLE. updateDevice switches between HEADSET_UNAVAILABLE and
 * HEADSET_AVAILABLE, and startScoAudio and stopScoAudio move through SCO_CONNECTING, SCO_CONNECTED
 * and SCO_DISCONNECTING. Profile and broadcast callbacks update the state and call
 * deviceManager.updateAudioDeviceState, which is how routing learns of each change. A timeout
 * posted on the main-looper handler settles a link that is still connecting; stop returns to
 * UNINITIALIZED, after which all callbacks are ignored.
 */
package com.netease.nrtc.voice.device.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.yunxin.base.trace.Trace;

import java.util.List;

/**
 * Follows the Bluetooth headset and its SCO audio link for the device manager, which it asks to
 * re-route on each change. Runs on the UI thread.
 */
class BluetoothHeadsetManager {
    private static final String TAG = "BluetoothHeadsetManager";
    /**
     * How long SCO_CONNECTING may last before onScoTimeout checks the link itself.
     */
    private static final int SCO_TIMEOUT_MS = 4000;

    enum ConnectionState {
        UNINITIALIZED,
        ERROR,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_DISCONNECTING,
        SCO_CONNECTING,
        SCO_CONNECTED
    }

    private final Context context;
    private final AudioDeviceManager deviceManager;
    private final AudioManager audioManager;
    /**
     * Main-looper handler, so the timeout runs on the UI thread like the rest of this class.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionState state = ConnectionState.UNINITIALIZED;
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothDevice device;

    /**
     * One Runnable instance is kept so removeCallbacks can cancel exactly the timeout that was
     * posted.
     */
    private final Runnable scoTimeout = this::onScoTimeout;

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Events for other profiles, or arriving while UNINITIALIZED, are ignored.
            if (profile != BluetoothProfile.HEADSET || state == ConnectionState.UNINITIALIZED) {
                return;
            }
            // The proxy is what updateDevice queries; the device manager is then told to refresh
            // routing.
            headset = (BluetoothHeadset) proxy;
            deviceManager.updateAudioDeviceState();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == ConnectionState.UNINITIALIZED) {
                return;
            }
            // Losing the service ends any SCO link and forgets the device; the state is forced to
            // HEADSET_UNAVAILABLE rather than left at SCO_DISCONNECTING.
            stopScoAudio();
            headset = null;
            device = null;
            state = ConnectionState.HEADSET_UNAVAILABLE;
            deviceManager.updateAudioDeviceState();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == ConnectionState.UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to disconnected, so such an intent is handled like a
                // lost headset.
                int connection = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                Trace.i(TAG, "headset connection state: " + connection);
                // Only the fully connected and disconnected states act; connecting and
                // disconnecting states are only logged.
                if (connection == BluetoothHeadset.STATE_CONNECTED) {
                    deviceManager.updateAudioDeviceState();
                } else if (connection == BluetoothHeadset.STATE_DISCONNECTED) {
                    stopScoAudio();
                    deviceManager.updateAudioDeviceState();
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int audio = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                Trace.i(TAG, "headset audio state: " + audio);
                if (audio == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // Any audio-connected report cancels the timeout, but the state moves to
                    // SCO_CONNECTED only if a link was being started here.
                    handler.removeCallbacks(scoTimeout);
                    if (state == ConnectionState.SCO_CONNECTING) {
                        state = ConnectionState.SCO_CONNECTED;
                        deviceManager.updateAudioDeviceState();
                    }
                } else if (audio == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && !isInitialStickyBroadcast()) {
                    deviceManager.updateAudioDeviceState();
                }
            }
        }
    };

    private BluetoothHeadsetManager(Context context, AudioDeviceManager deviceManager) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static BluetoothHeadsetManager create(Context context, AudioDeviceManager deviceManager) {
        return new BluetoothHeadsetManager(context, deviceManager);
    }

    ConnectionState getState() {
        return state;
    }

    /**
     * Without an adapter or permission the state stays UNINITIALIZED and no headset is offered.
     */
    void start() {
        // A second start is ignored; after a failed one the state is still UNINITIALIZED, so start
        // can be tried again.
        if (state != ConnectionState.UNINITIALIZED) {
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Trace.w(TAG, "device has no bluetooth");
            return;
        }
        try {
            // The proxy arrives later through serviceListener; false here means it will not be
            // delivered.
            if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                Trace.e(TAG, "bluetooth headset profile is not there");
                return;
            }
        } catch (SecurityException e) {
            Trace.e(TAG, "no bluetooth permission: " + e.getMessage());
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        ReceiverUtil.registerReceiverSafely(context, receiver, filter);
        // Set last, so every early return above leaves the listeners ignoring events.
        state = ConnectionState.HEADSET_UNAVAILABLE;
    }

    void stop() {
        if (state == ConnectionState.UNINITIALIZED) {
            return;
        }
        // The receiver goes first so no broadcast can act while the link and proxy are being torn
        // down.
        ReceiverUtil.unregisterReceiverSafely(context, receiver);
        stopScoAudio();
        if (headset != null && adapter != null) {
            // The proxy is closed only if one arrived; a start whose service never connected has
            // none.
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;
        device = null;
        state = ConnectionState.UNINITIALIZED;
    }

    /**
     * Starts the SCO link to an available headset; false when there is none. The link counts as
     * up once the headset says so, or is given up after four seconds.
     */
    boolean startScoAudio() {
        // Only allowed from HEADSET_AVAILABLE, so a call while connecting or connected returns
        // false without restarting the link.
        if (state != ConnectionState.HEADSET_AVAILABLE) {
            return false;
        }
        state = ConnectionState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Cancelled by an audio-connected broadcast or by stopScoAudio; otherwise onScoTimeout
        // runs after 4000 ms.
        handler.postDelayed(scoTimeout, SCO_TIMEOUT_MS);
        return true;
    }

    void stopScoAudio() {
        // Does nothing unless a link was started, so stop and disconnect paths may call it at any
        // time.
        if (state != ConnectionState.SCO_CONNECTING && state != ConnectionState.SCO_CONNECTED) {
            return;
        }
        handler.removeCallbacks(scoTimeout);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Nothing here leaves SCO_DISCONNECTING; the next updateDevice, a lost service or stop
        // sets the following state.
        state = ConnectionState.SCO_DISCONNECTING;
    }

    /**
     * Reads whether a headset is connected now.
     */
    void updateDevice() {
        if (state == ConnectionState.UNINITIALIZED || headset == null) {
            return;
        }
        List<BluetoothDevice> devices;
        try {
            // A SecurityException, such as a missing Bluetooth permission, is treated as no
            // headset connected.
            devices = headset.getConnectedDevices();
        } catch (SecurityException e) {
            devices = null;
        }
        if (devices == null || devices.isEmpty()) {
            device = null;
            state = ConnectionState.HEADSET_UNAVAILABLE;
        } else {
            // With several headsets connected, only the first one listed is used.
            device = devices.get(0);
            state = ConnectionState.HEADSET_AVAILABLE;
        }
        Trace.i(TAG, "bluetooth headset: " + (device == null ? "none" : "connected") + ", state " + state);
    }

    private void onScoTimeout() {
        // A timeout arriving after the link came up or was stopped does nothing.
        if (state != ConnectionState.SCO_CONNECTING) {
            return;
        }
        // The headset is asked directly in case its audio-connected broadcast was missed.
        boolean connected = headset != null && device != null && headset.isAudioConnected(device);
        Trace.w(TAG, "SCO link " + (connected ? "connected late" : "timed out"));
        if (connected) {
            state = ConnectionState.SCO_CONNECTED;
        } else {
            // stopScoAudio leaves SCO_DISCONNECTING, and if the proxy is still held, updateDevice
            // then sets HEADSET_AVAILABLE or HEADSET_UNAVAILABLE from the devices connected now.
            stopScoAudio();
            updateDevice();
        }
        // The device manager is told in both cases, so routing follows the outcome.
        deviceManager.updateAudioDeviceState();
    }
}
