/*
 * Checks how NetworkInfo2.getNetworkType reads the active network from ConnectivityManager and
 * maps it to an RtcConnectionType. Wi-Fi and Ethernet map by their type. Mobile maps by its
 * telephony subtype to 2G, 3G, 4G or unknown cellular. A network that is not connected gives
 * CONNECTION_NONE. The short text name of a type is checked as well.
 */
package com.netease.nrtc.utility.network;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.rawapi.RtcConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfo2Test {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces the shadowed active network and then asks for the type; the connected flag sets
     * both the detailed and the coarse state, so the two never disagree.
     */
    private int typeOf(int type, int subtype, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return NetworkInfo2.getNetworkType(context);
    }

    @Test
    public void connectionsMapToRtcConnectionTypes() {
        assertEquals(RtcConnectionType.CONNECTION_WIFI, typeOf(ConnectivityManager.TYPE_WIFI, 0, true));
        assertEquals(RtcConnectionType.CONNECTION_ETHERNET, typeOf(ConnectivityManager.TYPE_ETHERNET, 0, true));
        assertEquals(RtcConnectionType.CONNECTION_2G,
                typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true));
        assertEquals(RtcConnectionType.CONNECTION_3G,
                typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true));
        assertEquals(RtcConnectionType.CONNECTION_4G,
                typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
        // A mobile network with an unknown subtype still counts as cellular rather than none.
        assertEquals(RtcConnectionType.CONNECTION_UNKNOWN_CELLULAR,
                typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, true));
        // Wi-Fi that is not connected gives NONE, so the connection state outranks the network
        // type.
        assertEquals(RtcConnectionType.CONNECTION_NONE, typeOf(ConnectivityManager.TYPE_WIFI, 0, false));
        assertEquals("4g", RtcConnectionType.toString(RtcConnectionType.CONNECTION_4G));
    }
}
