package com.netease.nimlib.push;

import android.content.Context;
import android.os.Process;

/**
 * Controls the process that runs the push side of the SDK.
 */
public final class PushProcessHelper {

    public static void killSelf(Context context) {
        // Kills the calling process; the context argument is not used.
        Process.killProcess(Process.myPid());
    }
}
