/*
 * Orders video frames by the length of their data arrays, ascending; the subtraction cannot
 * overflow because array lengths are never negative.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.sdk.common.VideoFrame;

import java.util.Comparator;

final class FrameSizeComparator implements Comparator {
    public final int compareSize(VideoFrame first, VideoFrame second) {
        return first.data.length - second.data.length;
    }

    @Override
    public final int compare(Object first, Object second) {
        return this.compareSize((VideoFrame) first, (VideoFrame) second);
    }
}
