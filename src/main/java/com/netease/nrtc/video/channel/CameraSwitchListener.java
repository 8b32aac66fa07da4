/*
 * Relays camera-switch outcomes to the owning manager's listener with that manager's native
 * handle: code 10 for a finished switch, 11 for a failed one, and nothing is sent when config is
 * null.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

class CameraSwitchListener implements BaseVideoCapturer.StatusCallback {

    final CaptureManager owner;

    CameraSwitchListener(CaptureManager manager) {
        owner = manager;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        Trace.i("CaptureManager", "onCameraSwitchDone :front=" + isFrontCamera);
        if (owner.config != null) {
            // The facing flag travels as the text "true" or "false".
            owner.config.notifyEvent(owner.getNativeHandle(), 10, Boolean.toString(isFrontCamera));
        }
    }

    @Override
    public void onCameraSwitchError(String message) {
        Trace.i("CaptureManager", "onCameraSwitchError :" + message);
        if (owner.config != null) {
            owner.config.notifyEvent(owner.getNativeHandle(), 11, message);
        }
    }
}
