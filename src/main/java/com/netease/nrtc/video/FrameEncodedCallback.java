/*
 * Receives each encoded frame's bytes and metadata; VideoNative.setEncodedCallback registers an
 * instance with the native engine.
 */
package com.netease.nrtc.video;

import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public interface FrameEncodedCallback {
    @Keep
    int onEncoded(ByteBuffer b, int size, int width, int height, byte codec, byte frameType, long renderTimeMs, int rotation, int layerId);
}
