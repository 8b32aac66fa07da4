/*
 * Treats only the connection type codes 4, 5 and 6 as valid and rejects any other int.
 */
package com.netease.nrtc.device;

public interface DeviceTypes {
    static boolean isValidType(int connectType) {
        switch (connectType) {
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }
}
