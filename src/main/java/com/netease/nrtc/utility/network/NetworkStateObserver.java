/*
 * A lazily created singleton that caches the current connection type. Two locks are used: the
 * instance's monitor guards context, receiver and networkType across start, stop and update, and
 * the listener list has its own lock. start stores the first type without telling anyone, then
 * registers a connectivity receiver. Each broadcast reads the type again through NetworkInfo2 and
 * passes it to update, which records a change under the monitor and then calls a copy of the
 * listener list outside both locks. stop unregisters the receiver and clears the stored type.
 */
package com.netease.nrtc.utility.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide watcher of the connection type: after start it listens for connectivity broadcasts
 * and tells each NetworkListener when the type (an RtcConnectionType code) changes.
 */
public class NetworkStateObserver {
    /**
     * getInstance creates this under the class lock; nothing here resets it, so one observer
     * serves the whole process.
     */
    private static NetworkStateObserver instance;

    private final List<NetworkListener> listeners = new ArrayList<>();
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * -1 marks "no type read yet", used before start and after stop.
     */
    private int networkType = -1;

    public interface NetworkListener {
        void onNetworkTypeChanged(int type);
    }

    private NetworkStateObserver() {
    }

    public static synchronized NetworkStateObserver getInstance() {
        if (instance == null) {
            instance = new NetworkStateObserver();
        }
        return instance;
    }

    public void addListener(NetworkListener listener) {
        synchronized (listeners) {
            // Null and repeated listeners are ignored, so each listener hears a change only once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Reads the current type and registers for changes; a second start is ignored until stop.
     */
    public synchronized void start(Context context) {
        // A non-null receiver means the observer has started; a second start returns without
        // reading the new context.
        if (receiver != null || context == null) {
            return;
        }
        // Keeping the application context means the registration holds no Activity. The given
        // context is used only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The starting type is stored without notifying anyone, so listeners hear only later
        // changes.
        networkType = NetworkInfo2.getNetworkType(this.context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // The type is read fresh from ConnectivityManager rather than from the
                    // intent's extras. A broadcast that arrives right after registration and
                    // repeats the start type is dropped by update.
                    update(NetworkInfo2.getNetworkType(ctx));
                }
            }
        };
        ReceiverUtil.registerReceiverSafely(this.context, receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Trace.i("NetworkStateObserver", "start, type: " + NetworkInfo2.getNetworkTypeName(networkType));
    }

    public synchronized void stop() {
        if (receiver != null) {
            ReceiverUtil.unregisterReceiverSafely(context, receiver);
            receiver = null;
        }
        // The next start reads the type again, so a value from before stop is never compared with
        // later broadcasts.
        networkType = -1;
    }

    /**
     * Listeners are told only when the type differs from the last one seen.
     */
    private void update(int type) {
        synchronized (this) {
            // The compare and store happen under the monitor, so two broadcasts carrying the same
            // new type notify only once.
            if (type == networkType) {
                return;
            }
            Trace.i("NetworkStateObserver", "network type " + NetworkInfo2.getNetworkTypeName(networkType)
                    + " -> " + NetworkInfo2.getNetworkTypeName(type));
            networkType = type;
        }
        List<NetworkListener> copy;
        synchronized (listeners) {
            // Callbacks run on a copy, outside both locks, so a listener may add or remove
            // listeners, or call start or stop, without deadlock or concurrent modification of the
            // list.
            copy = new ArrayList<>(listeners);
        }
        for (NetworkListener listener : copy) {
            listener.onNetworkTypeChanged(type);
        }
    }
}
