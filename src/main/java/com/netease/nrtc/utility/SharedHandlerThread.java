package com.netease.nrtc.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Process-wide background threads shared by the engine's helpers; each starts on first use.
 */
public final class SharedHandlerThread {
    private static SharedHandlerThread miscThread;
    private static SharedHandlerThread uploadThread;
    private static SharedHandlerThread roomThread;

    private final String name;
    private HandlerThread thread;
    private Handler handler;

    private SharedHandlerThread(String name) {
        this.name = name;
    }

    /**
     * The getters are synchronized so two first callers cannot create two holders with the same
     * name.
     */
    public static synchronized SharedHandlerThread getMiscThread() {
        if (miscThread == null) {
            miscThread = new SharedHandlerThread("nrtc_misc");
        }
        return miscThread;
    }

    public static synchronized SharedHandlerThread getUploadThread() {
        if (uploadThread == null) {
            uploadThread = new SharedHandlerThread("nrtc_upload");
        }
        return uploadThread;
    }

    public static synchronized SharedHandlerThread getRoomThread() {
        if (roomThread == null) {
            roomThread = new SharedHandlerThread("nrtc_room");
        }
        return roomThread;
    }

    /**
     * Starts the thread again if its looper was quit.
     */
    public synchronized Handler getHandler() {
        // A holder whose thread was quit, or never started, gets a fresh thread here.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(name);
            thread.start();
            // Handlers fetched before a quit still point at the old looper, and posts to them are
            // not run.
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * Lets the thread finish the work already queued, then end.
     */
    public synchronized void quit() {
        if (thread != null) {
            thread.quitSafely();
            // Clearing thread makes the next getHandler start a new one.
            thread = null;
        }
    }
}
