/*
 * Lists the four automatic gain control mode codes, numbered 0 to 3.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAgcMode {
    int kAdaptiveAnalog = 0;
    int kAdaptiveDigital = 1;
    int kFixedDigital = 2;
    int kBypassAGC = 3;

    /**
     * Accepts exactly the four listed codes; any other value, such as 4 or -1, gives false.
     */
    static boolean isSupported(int mode) {
        switch (mode) {
            case kAdaptiveAnalog:
            case kAdaptiveDigital:
            case kFixedDigital:
            case kBypassAGC:
                return true;
            default:
                return false;
        }
    }
}
