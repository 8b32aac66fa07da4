package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.utility.network.NetworkInfo2;

/**
 * Codes step by 10 (0x0A) from 0 to 90.
 */
public interface RtcConnectionType {
    int CONNECTION_UNKNOWN = 0x00;
    int CONNECTION_ETHERNET = 0x0A;
    int CONNECTION_WIFI = 0x14;
    int CONNECTION_4G = 0x1E;
    int CONNECTION_3G = 0x28;
    int CONNECTION_2G = 0x32;
    int CONNECTION_BLUETOOTH = 0x3C;
    int CONNECTION_NONE = 0x46;
    int CONNECTION_UNKNOWN_CELLULAR = 0x50;
    int CONNECTION_VPN = 0x5A;

    static String toString(int type) {
        // The name comes from NetworkInfo2.getNetworkTypeName, so keep these values in step with
        // it.
        return NetworkInfo2.getNetworkTypeName(type);
    }
}
