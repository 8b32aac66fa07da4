/*
 * Screen capturer that passes the MediaProjection permission result Intent and callback straight
 * to ScreenVideoCapturer and returns itself as the IVideoCapturer. @TargetApi(21) matches the API
 * level at which Android added MediaProjection.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.ScreenVideoCapturer;

@TargetApi(21)
public class AVChatScreenCapturer extends ScreenVideoCapturer implements AVChatVideoCapturer {
    public AVChatScreenCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }

    @Override
    public IVideoCapturer asVideoCapturer(){
        return this;
    }
}
