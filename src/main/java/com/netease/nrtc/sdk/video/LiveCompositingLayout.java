/*
 * Public layout type for live compositing that adds getters and setters for the inherited mode
 * code and extra-info string. The Mode constants list the integer layout codes that mode is meant
 * to hold. toString reports the mode and only whether extra info is present.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.yunxin.base.utils.StringUtils;

public class LiveCompositingLayout extends RtcLiveCompositingLayout {

    public LiveCompositingLayout() {
    }

    public LiveCompositingLayout(int mode) {
        super(mode);
    }

    public LiveCompositingLayout(int mode, String info) {
        super(mode, info);
    }

    /**
     * 获取布局方式
     *
     * @return @see Mode
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Any int is stored as given; nothing checks that it is one of the Mode codes.
        this.mode = mode;
    }

    /**
     * 获取额外信息
     *
     * @return 额外信息
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    @Override
    public String toString() {
        // Prints "null" when extraInfo is null or empty and "layout" otherwise, so the info text
        // itself never shows up in logs.
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }

    /**
     * Codes run from 0 to 5 in declaration order, ending with the audio-only layout.
     */
    public interface Mode {

        /**
         * 悬浮窗口靠右（右边竖排悬浮）
         */
        int LAYOUT_FLOATING_RIGHT_VERTICAL = 0;

        /**
         * 悬浮窗口靠左（左边竖排悬浮）
         */
        int LAYOUT_FLOATING_LEFT_VERTICAL = 1;

        /**
         * 屏幕分割
         */
        int LAYOUT_SPLIT_SCREEN = 2;

        /**
         * 屏幕分割，比例缩放
         */
        int LAYOUT_SPLIT_SCREEN_SCALING = 3;

        /**
         * 增强布局
         */
        int LAYOUT_ENHANCE = 4;

        /**
         * 纯音频模式
         */
        int LAYOUT_ONLY_AUDIO = 5;
    }

}
