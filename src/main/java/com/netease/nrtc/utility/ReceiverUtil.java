/*
 * Wraps Context receiver registration so that failures are logged through Trace and never thrown
 * to the caller.
 */
package com.netease.nrtc.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.yunxin.base.trace.Trace;

/**
 * Registers and unregisters broadcast receivers, logging instead of throwing when the system
 * refuses or the receiver is not registered.
 */
public final class ReceiverUtil {
    private ReceiverUtil() {
    }

    public static Intent registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null context or receiver returns null without calling the system, the same result as a
        // refused registration, so callers cannot tell these cases apart.
        if (context == null || receiver == null) {
            return null;
        }
        try {
            // Returns whatever registerReceiver returns: a matching sticky intent, or null.
            return context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Trace.e("ReceiverUtil", "register receiver failed: " + e.getMessage());
            return null;
        }
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here and only logged.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Trace.e("ReceiverUtil", "unregister receiver failed: " + e.getMessage());
        }
    }
}
