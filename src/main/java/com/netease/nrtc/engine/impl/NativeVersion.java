/*
 * Declares one native method that returns an int build version code.
 */
package com.netease.nrtc.engine.impl;

public class NativeVersion {
    public static native int nativeBuildVersionCode();
}
