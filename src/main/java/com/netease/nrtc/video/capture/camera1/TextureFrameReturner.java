/*
 * Runnable that hands a captured OES texture frame back to the capturer's SurfaceTextureHelper.
 */
package com.netease.nrtc.video.capture.camera1;

class TextureFrameReturner implements Runnable {
    final Camera1Capturer capturer;

    TextureFrameReturner(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run() {
        capturer.surfaceHelper.returnTextureFrame();
    }
}
