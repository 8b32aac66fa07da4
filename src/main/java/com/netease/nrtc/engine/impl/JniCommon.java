/*
 * Declares native calls in pairs: AddRef and ReleaseRef act on a native handle, and
 * allocateNativeByteBuffer and freeNativeByteBuffer act on a ByteBuffer.
 */
package com.netease.nrtc.engine.impl;

import java.nio.ByteBuffer;

public class JniCommon {
    public static native void AddRef(long nativeRef);

    public static native void ReleaseRef(long nativeRef);

    public static native ByteBuffer allocateNativeByteBuffer(int size);

    public static native void freeNativeByteBuffer(ByteBuffer buffer);
}
