/*
 * Integer codes naming pixel layouts, a texture kind and an H264 stream; the frame buffers in this
 * package report and request formats by the same numbers, 1 for I420 and 13 for NV21.
 */
package com.netease.nrtc.video.coding;

public interface VideoFrameFormat {
    int
            kVideoUnknown = 0,
            kVideoI420 = 1,
            kVideoIYUV = 2,
            kVideoRGB24 = 3,
            kVideoABGR = 4,
            kVideoARGB = 5,
            kVideoARGB4444 = 6,
            kVideoRGB565 = 7,
            kVideoARGB1555 = 8,
            kVideoYUY2 = 9,
            kVideoYV12 = 10,
            kVideoUYVY = 11,
            kVideoMJPG = 12,
            kVideoNV21 = 13,
            kVideoNV12 = 14,
            kVideoBGRA = 15,
            kVideoTexture = 16,
            kVideoI420888 = 35,

            /**
             * H264 码流
             */
            kVideoH264 = 999;
}
