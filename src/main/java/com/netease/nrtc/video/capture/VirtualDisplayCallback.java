/*
 * Receives pause, resume and stop notifications for the virtual displays that ScreenVideoCapturer2
 * creates. It calls the base implementation first and then logs each event at debug level under
 * the capturer's tag.
 */
package com.netease.nrtc.video.capture;

import android.hardware.display.VirtualDisplay;

import com.netease.yunxin.base.trace.Trace;

class VirtualDisplayCallback extends VirtualDisplay.Callback {
    /**
     * Capturer whose createVirtualDisplay registered this callback.
     */
    final ScreenVideoCapturer2 screenCapturer;

    VirtualDisplayCallback(ScreenVideoCapturer2 capturer) {
        this.screenCapturer = capturer;
    }

    @Override
    public void onPaused() {
        super.onPaused();
        Trace.d("ScreenVideoCapturer", "VirtualDisplay.Callback->onPaused");
    }

    @Override
    public void onResumed() {
        super.onResumed();
        Trace.d("ScreenVideoCapturer", "VirtualDisplay.Callback->onResumed");
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Trace.d("ScreenVideoCapturer", "VirtualDisplay.Callback->onStopped");
    }
}
