package com.netease.nrtc.utility;

/**
 * Process-wide resources the engine's helpers share; released when an engine is disposed.
 */
public final class SharedResources {
    private SharedResources() {
    }

    /**
     * Stops the shared background threads; each starts again on its next use.
     */
    public static void release() {
        // A getter called here creates the holder if it was never used, but starts no thread, so
        // quit on it does nothing.
        SharedHandlerThread.getMiscThread().quit();
        SharedHandlerThread.getUploadThread().quit();
        SharedHandlerThread.getRoomThread().quit();
    }
}
