/*
 * Static lookups that convert network type codes between two numberings and turn a sample rate in
 * hertz into a code.
 */
package com.netease.nrtc.internal;

public class MediaCodeMapper {

    public static int toInternalNetType(int externalNetType) {
        switch (externalNetType) {
            case 20:
                return 2;
            case 30:
                return 12;
            case 40:
                return 1;
            case 50:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * Inverse of toInternalNetType for its four pairs, so 30 becomes 12 and back to 30; any other
     * input yields 0 in both directions.
     */
    public static int toExternalNetType(int internalNetType) {
        switch (internalNetType) {
            case 1:
                return 40;
            case 2:
                return 20;
            case 11:
                return 50;
            case 12:
                return 30;
            default:
                return 0;
        }
    }



    public static int sampleRateToCode(int sampleRate) {

        if (sampleRate == 8000) {
            return 2;
        }
        if (sampleRate == 16000) {
            return 1;
        }
        if (sampleRate == 48000) {
            return 0;
        }
        // Any rate other than 8000, 16000 or 48000 falls back to 1, the same code as 16000.
        return 1;
    }
}
