package com.netease.nrtc.video.gl;

/**
 * Draws a texture into the current viewport. texMatrix maps frame coordinates to texture
 * coordinates (column-major 4x4).
 */
public interface GlDrawer {
    /**
     * oesTextureId is an external OES texture, as filled by a SurfaceTexture.
     */
    void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                 int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                 int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    /**
     * yuvTextures holds one texture per plane; GlRectDrawer reads three, in Y, U, V order.
     */
    void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                 int viewportX, int viewportY, int viewportWidth, int viewportHeight);

    void release();
}
