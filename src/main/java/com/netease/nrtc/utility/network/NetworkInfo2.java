/*
 * Turns Android connectivity and telephony state into values the engine uses. getNetworkType asks
 * ConnectivityManager for the active network and checks that it is connected. It then maps the
 * platform type to an RtcConnectionType code, and sends mobile networks through mobileType, which
 * groups radio subtypes into 2G, 3G, 4G or unknown cellular. getNetworkTypeName turns such a code
 * back into a short label for logs. The three operator getters read TelephonyManager through one
 * shared helper and return an empty string instead of null.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.rawapi.RtcConnectionType;

/**
 * Reads the current connection type (as RtcConnectionType codes) and the mobile operator.
 */
public final class NetworkInfo2 {
    private NetworkInfo2() {
    }

    /**
     * RtcConnectionType code of the active network; CONNECTION_NONE when nothing is connected.
     */
    public static int getNetworkType(Context context) {
        // A null context or a missing service gives CONNECTION_UNKNOWN, which is kept apart from
        // CONNECTION_NONE: here the state cannot be read, which is not the same as knowing there
        // is no connection.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return RtcConnectionType.CONNECTION_UNKNOWN;
        }
        NetworkInfo info;
        try {
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission and throws
            // SecurityException without it; that case is also reported as unknown.
            info = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return RtcConnectionType.CONNECTION_UNKNOWN;
        }
        // A network that exists but is not yet connected, such as one still connecting, counts as
        // no connection.
        if (info == null || !info.isConnected()) {
            return RtcConnectionType.CONNECTION_NONE;
        }
        // Only TYPE_MOBILE goes on to the subtype check; platform types not listed here end as
        // CONNECTION_UNKNOWN, not as a cellular code.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return RtcConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return RtcConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return RtcConnectionType.CONNECTION_BLUETOOTH;
            case ConnectivityManager.TYPE_VPN:
                return RtcConnectionType.CONNECTION_VPN;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileType(info.getSubtype());
            default:
                return RtcConnectionType.CONNECTION_UNKNOWN;
        }
    }

    /**
     * LTE, IWLAN and NR all map to CONNECTION_4G, because this mapping has no separate code for
     * newer networks. Any subtype not listed, including NETWORK_TYPE_UNKNOWN, becomes
     * CONNECTION_UNKNOWN_CELLULAR, so the link still counts as cellular.
     */
    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return RtcConnectionType.CONNECTION_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return RtcConnectionType.CONNECTION_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return RtcConnectionType.CONNECTION_4G;
            default:
                return RtcConnectionType.CONNECTION_UNKNOWN_CELLULAR;
        }
    }

    /**
     * Codes without a case here, such as CONNECTION_UNKNOWN or the -1 that NetworkStateObserver
     * holds while stopped, are logged as "unknown".
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case RtcConnectionType.CONNECTION_ETHERNET:
                return "ethernet";
            case RtcConnectionType.CONNECTION_WIFI:
                return "wifi";
            case RtcConnectionType.CONNECTION_4G:
                return "4g";
            case RtcConnectionType.CONNECTION_3G:
                return "3g";
            case RtcConnectionType.CONNECTION_2G:
                return "2g";
            case RtcConnectionType.CONNECTION_BLUETOOTH:
                return "bluetooth";
            case RtcConnectionType.CONNECTION_NONE:
                return "none";
            case RtcConnectionType.CONNECTION_UNKNOWN_CELLULAR:
                return "cellular";
            case RtcConnectionType.CONNECTION_VPN:
                return "vpn";
            default:
                return "unknown";
        }
    }

    /**
     * A null context or a missing telephony service gives null here, and each getter below turns
     * that into an empty string.
     */
    private static TelephonyManager telephony(Context context) {
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * MCC and MNC of the registered network, for example "46001"; empty when unknown.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = telephony(context);
        String value = tm == null ? null : tm.getNetworkOperator();
        return value == null ? "" : value;
    }

    /**
     * MCC and MNC of the SIM; empty when there is no SIM.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = telephony(context);
        // When roaming, the SIM operator can differ from the operator getMccMnc returns, since
        // that one is the network the device is registered on.
        String value = tm == null ? null : tm.getSimOperator();
        return value == null ? "" : value;
    }

    /**
     * Name of the SIM's operator; empty when unknown.
     */
    public static String getIsp(Context context) {
        TelephonyManager tm = telephony(context);
        String value = tm == null ? null : tm.getSimOperatorName();
        return value == null ? "" : value;
    }
}
