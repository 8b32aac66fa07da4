/*
 * Checks what a joined client does when the media server asks it to log in again. The client
 * should fetch a fresh config from the rejoin endpoint, and its connect status should move from 2
 * to 3. The new TURN address is set on the rtc server before the request. The rejoin request is
 * then found in the server's request log to check its appkey, uid and channel id.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;

import com.netease.nrtc.sdk.NRtcEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcReloginTest {
    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    /**
     * Scans every logged request and keeps the last one whose path ends with the given suffix. It
     * returns null when none matches.
     */
    private Map<String, String> lastRequest(String path) {
        Map<String, String> found = null;
        for (Map<String, String> request : testing.rtc.requests()) {
            if (request.get("path").endsWith(path)) {
                found = request;
            }
        }
        return found;
    }

    @Test
    public void theEngineTakesTheConfigFetchedWhenTheServerAsks() {
        long cid = testing.rtc.addChannel("math101", null);
        NRtcTesting.Events events = new NRtcTesting.Events();
        NRtcEx nrtc = testing.create(events, false);
        assertEquals(0, nrtc.joinChannel(null, "math101", 11));
        await("the join", () -> events.has("callEstablished"));
        assertEquals(2, nrtc.getConnectStatus());

        // The TURN server is changed before the relogin request, so the config fetched afterwards
        // is the new one.
        testing.rtc.setTurnServers("127.0.0.1:3478");
        assertEquals(1, MediaServer.requestRelogin(cid, 1));
        await("the new config", () -> nrtc.getConnectStatus() == 3);
        Map<String, String> request = lastRequest("/rejoin.action");
        assertEquals("app-key-1", request.get("appkey"));
        assertEquals("11", request.get("uid"));
        assertEquals(String.valueOf(cid), request.get("channelId"));
    }
}
