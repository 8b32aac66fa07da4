package com.netease.nrtc.engine.rawapi;

import com.netease.yunxin.base.utils.StringUtils;

/**
 * Plain holder for a live compositing layout; fields are public and not checked, so any int can be
 * stored as the mode.
 */
public class RtcLiveCompositingLayout {
    public int              mode      = CompositingMode.LAYOUT_FLOATING_RIGHT_VERTICAL;   //the compositing layout mode
    public String           extraInfo = "";                                               //the extra info about layout

    public interface CompositingMode {
        public static final int LAYOUT_FLOATING_RIGHT_VERTICAL       = 0;   //the floating small images are placed vertically in the right of the screen
        public static final int LAYOUT_FLOATING_LEFT_VERTICAL        = 1;   //the floating small images are placed vertically in the left of the screen
        public static final int LAYOUT_SPLIT_SCREEN                  = 2;   //the full screen is divided into a grid
        public static final int LAYOUT_SPLIT_SCREEN_SCALING          = 3;   //the full screen is divided into a grid, with scaling
        public static final int LAYOUT_ENHANCE                       = 4;
        public static final int LAYOUT_ONLY_AUDIO                    = 5;
    }


    public RtcLiveCompositingLayout() {

    }

    /**
     * Leaves extraInfo as the empty string, which toString reports as "null".
     */
    public RtcLiveCompositingLayout(int mode) {
        this.mode = mode;
    }

    /**
     * extraInfo is stored as given, so it may be null here.
     */
    public RtcLiveCompositingLayout(int mode, String extraInfo) {
        this.mode = mode;
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        // Prints only whether extraInfo is empty, never its content; null and "" both print as
        // "null".
        return "mode:" + mode + ", extra:" + (StringUtils.isEmpty(extraInfo) ? "null" : "layout");
    }
}
