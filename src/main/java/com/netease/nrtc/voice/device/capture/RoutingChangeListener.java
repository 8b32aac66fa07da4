package com.netease.nrtc.voice.device.capture;

import android.annotation.TargetApi;
import android.media.AudioRouting;

import com.netease.nrtc.voice.device.AudioDeviceHelper;
import com.netease.yunxin.base.trace.Trace;

/**
 * Logs where an AudioRecord or AudioTrack is routed each time the route changes.
 */
@TargetApi(24)
public class RoutingChangeListener implements AudioRouting.OnRoutingChangedListener {
    /**
     * Log tag, so that separate listeners for record and track show apart in the log.
     */
    private final String tag;

    public RoutingChangeListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onRoutingChanged(AudioRouting router) {
        // The id appears in the line as "[-99998] ", through Trace.i.
        Trace.i(tag, -99998L, "Routing changed to: " + AudioDeviceHelper.deviceInfoToString(router.getRoutedDevice()));
    }
}
