package com.netease.nimlib.avchat.config;

/**
 * Which call-layer features this SDK speaks: each feature is the protocol version that brought
 * it, up to 16, the signalling of call2, accept2 and joinRoom2.
 */
public class FeatureSupport {

    private static final int PROTOCOL_VERSION = 16;

    public static boolean isSupported(int feature) {
        // A feature is supported when its version is at most 16. For example, 16 passes and 17
        // fails.
        return feature <= PROTOCOL_VERSION;
    }
}
