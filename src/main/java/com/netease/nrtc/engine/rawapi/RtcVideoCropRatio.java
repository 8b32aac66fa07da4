/*
 * Integer codes for video crop aspect ratios: 0 means no cropping, and 1 through 6 name fixed
 * ratios.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 视频画面裁剪比例
 *
 */
public interface RtcVideoCropRatio {
    int CROP_RATIO_NONE = 0;
    int CROP_RATIO_16_9 = 1;
    int CROP_RATIO_4_3 = 2;
    int CROP_RATIO_3_2 = 3;
    int CROP_RATIO_1_1 = 4;
    int CROP_RATIO_16_10 = 5;
    int CROP_RATIO_9_8 = 6;
}
