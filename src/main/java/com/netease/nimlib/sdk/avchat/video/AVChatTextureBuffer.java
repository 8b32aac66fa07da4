/*
 * Wraps an engine texture buffer and keeps it typed, so the texture getters delegate to it while
 * the base class gets the same buffer.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.graphics.Matrix;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * A frame kept as a GL texture: its type, id and transform.
 */
public class AVChatTextureBuffer extends AVChatBuffer {

    private final VideoFrame.TextureBuffer buffer;

    /**
     * Package-private, so only code in this package wraps texture buffers.
     */
    AVChatTextureBuffer(VideoFrame.TextureBuffer buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    public VideoFrame.TextureBuffer.Type getType() {
        return buffer.getType();
    }

    public int getTextureId() {
        return buffer.getTextureId();
    }

    public Matrix getTransformMatrix() {
        return buffer.getTransformMatrix();
    }
}
