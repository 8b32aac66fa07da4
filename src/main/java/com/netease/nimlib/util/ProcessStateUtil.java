package com.netease.nimlib.util;

/**
 * State of the link between the UI side and the push side of the SDK. Both sides run in the app's
 * one process here, so the push side is always bound.
 */
public final class ProcessStateUtil {

    public static boolean isPushProcessBound() {
        // Callers never see the unbound case in this setup.
        return true;
    }
}
