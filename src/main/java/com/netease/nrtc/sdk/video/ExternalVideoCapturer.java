/*
 * Declares ExternalCapturer's capture lifecycle methods abstract again, so every subclass has to
 * implement start, stop, format change and dispose itself.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capture.ExternalCapturer;

public abstract class ExternalVideoCapturer extends ExternalCapturer {

    @Override
    public abstract void startCapture(int width, int height, int framerate);

    @Override
    public abstract void stopCapture();

    @Override
    public abstract void changeCaptureFormat(int width, int height, int framerate);

    @Override
    public abstract void dispose();

}
