/*
 * Passed to each TextureFrameBuffer built in onTextureFrame; running it returns the texture frame
 * to the capturer's SurfaceTextureHelper.
 */
package com.netease.nrtc.video.capture.camera1;

class TextureReturnRunnable implements Runnable {
    final Camera2Capturer capturer;

    TextureReturnRunnable(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run() {
        this.capturer.surfaceHelper.returnTextureFrame();
    }
}
