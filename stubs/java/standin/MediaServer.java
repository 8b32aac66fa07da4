package standin;

import com.netease.yunxin.base.utils.jni.LibraryUtils;

/**
 * Stand-in for the media server's own requests to its clients, which the native stand-in
 * (stubs/native/NEMediaEngine.c) plays in this process: a test asks the users of a channel to
 * fetch a new login config, as the server does when their TURN servers are to change, or tells
 * them that it reset its statistics of them.
 */
public final class MediaServer {
    static {
        LibraryUtils.loadLibrary("nrtc_sdk");
    }

    private MediaServer() {
    }

    /**
     * Sends onReloginCallback(reason) to each user logged in to the channel; returns how many.
     */
    public static native int requestRelogin(long channelId, int reason);

    /**
     * Sends onServerResetStats() to each user logged in to the channel; returns how many.
     */
    public static native int resetStats(long channelId);
}
