/*
 * Exposes ScreenVideoCapturer2 under a public name, passing the screen-capture request intent and
 * the MediaProjection stop callback straight through; MediaProjection first appeared in API 21,
 * which the annotation marks.
 */
package com.netease.nrtc.sdk.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.video.capture.ScreenVideoCapturer2;

@TargetApi(21)
public class ScreenVideoCapturer extends ScreenVideoCapturer2 {

    /**
     * @param requestIntent 采集屏幕请求
     * @param stopCallback  屏幕采集停止回调
     */
    public ScreenVideoCapturer(Intent requestIntent, MediaProjection.Callback stopCallback) {
        super(requestIntent, stopCallback);
    }
}
