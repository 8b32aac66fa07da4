/*
 * Drives the MediaController singleton through the Android connectivity broadcast and its own
 * setters, and checks what reaches its ChannelListener. Setup makes Wi-Fi the active network
 * before the NetworkStateObserver starts, so the controller begins on Wi-Fi. Teardown releases
 * both singletons, so each test starts from that same state. Each listener call is recorded as
 * "network,audio,video,type", so a test can compare the whole sequence of notifications as
 * strings.
 */
package com.netease.nrtc.utility.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.rawapi.RtcConnectionType;
import com.netease.nrtc.utility.network.NetworkStateObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private final List<String> changes = new ArrayList<>();

    private final MediaController.ChannelListener listener =
            (network, audio, video, type) -> changes.add(network + "," + audio + "," + video + "," + type);

    private MediaController controller;

    @Before
    public void setUp() {
        // Set before the observer starts so that the first network it sees is Wi-Fi, which the
        // first assertion of each test relies on.
        connect(ConnectivityManager.TYPE_WIFI, 0);
        NetworkStateObserver.getInstance().start(context);
        controller = MediaController.getInstance();
        controller.init(context);
        controller.updateListener(listener, true);
    }

    @After
    public void tearDown() {
        controller.release();
        NetworkStateObserver.getInstance().stop();
    }

    private void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Changing the shadow's active network alone notifies nobody; the broadcast, together with
     * idling the main looper, delivers it to registered receivers before this method returns.
     */
    private void networkChangesTo(int type, int subtype) {
        connect(type, subtype);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangeAndVideoSettingsReachTheChannelListener() {
        assertEquals(RtcConnectionType.CONNECTION_WIFI, controller.getAudioParams().networkType);

        networkChangesTo(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The network change arrives as a single entry with network true and type -1, with no
        // audio or video notice alongside it.
        assertEquals(Arrays.asList("true,false,false,-1"), changes);
        // LTE maps to 4G for audio.
        assertEquals(RtcConnectionType.CONNECTION_4G, controller.getAudioParams().networkType);

        // Setting the stream-1 profile and then its bitrate makes the second recorded entry a
        // video notice for stream 1.
        controller.setVideoProfile(640, 480, 20, 1);
        controller.setVideoDefaultBitrate(500000, 1);
        assertEquals("false,false,true,1", changes.get(1));
        assertEquals(640, controller.getVideoResolution(1).getWidth());
        assertEquals(480, controller.getVideoResolution(1).getHeight());
        assertEquals(500000, controller.getVideoDefaultBitrate(1));
        // Stream 2 keeps its own bitrate of 819200, untouched by the stream-1 setting.
        assertEquals(819200, controller.getVideoDefaultBitrate(2));
    }

    @Test
    public void sameNetworkTypeIsNotReportedAgain() {
        networkChangesTo(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(changes.isEmpty());
    }

    @Test
    public void worseOfLocalAndRemoteNetworkTypeApplies() {
        controller.setRemoteNetworkType(RtcConnectionType.CONNECTION_3G);
        // While the local network is Wi-Fi, a remote 3G peer lowers the audio network type to 3G.
        assertEquals(RtcConnectionType.CONNECTION_3G, controller.getAudioParams().networkType);
        networkChangesTo(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Local EDGE maps to 2G, which is worse than the remote 3G, so 2G applies.
        assertEquals(RtcConnectionType.CONNECTION_2G, controller.getAudioParams().networkType);
        controller.setRemoteNetworkType(0);
        // Clearing the remote type with 0 leaves the local 2G in force.
        assertEquals(RtcConnectionType.CONNECTION_2G, controller.getAudioParams().networkType);
    }

    @Test
    public void unchangedOrEmptyResolutionIsNotReported() {
        controller.setVideoResolution(320, 240, 0);
        controller.setVideoResolution(320, 240, 0);
        assertThrows(IllegalArgumentException.class, () -> controller.setVideoResolution(0, 720, 0));
        // The repeated 320x240 and the rejected 0x720 add nothing, so exactly one video notice for
        // stream 0 is recorded and the width stays 320.
        assertEquals(Arrays.asList("false,false,true,0"), changes);
        assertEquals(320, controller.getVideoResolution(0).getWidth());
    }
}
