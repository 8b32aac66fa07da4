/*
 * Checks the main-area request against the rtc server on loopback. An anchor in live mode names a
 * guest as the room's main area, and two refusals come back through the same callback: one for a
 * caller not in live mode and one for a user who is not in the room. Each participant comes from
 * join, which waits for the joined event, so every request below is made from inside the channel.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;

import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NRtcMainAreaTest {
    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    /**
     * Collects every answer as "code message" across all three requests. It is a
     * CopyOnWriteArrayList so answers added on any thread are seen by the polling in await.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Creates a meeting-mode NRtc and joins it to "hall" as uid. When live is true, live mode, an
     * RTMP url and the NORMAL role are set before the join. The method returns only once a "joined
     * " event is recorded, and fails the test if that takes longer than await's 10 s.
     */
    private NRtcEx join(long uid, boolean live) {
        NRtcTesting.Events events = new NRtcTesting.Events();
        NRtcEx nrtc = testing.create(events, true);
        if (live) {
            NRtcParameters parameters = new NRtcParameters();
            parameters.setBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE, true);
            parameters.setString(NRtcParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1/live/hall");
            nrtc.setParameters(parameters);
            nrtc.setRole(NRtcConstants.UserRole.NORMAL);
        }
        assertEquals(0, nrtc.joinChannel(null, "hall", uid));
        await("the join", () -> events.has("joined "));
        return nrtc;
    }

    @Test
    public void theAnchorMakesAUserTheMainAreaOfTheRoom() {
        // The channel has to exist on the rtc server before anyone joins, and its id cid is used
        // to read back the main area the server stored.
        long cid = testing.rtc.addChannel("hall", null);
        NRtcEx anchor = join(11, true);
        NRtcEx guest = join(22, false);

        anchor.setAsMainArea(22, (code, message) -> results.add(code + " " + message));
        await("the room server's answer", () -> !results.isEmpty());
        assertEquals("200 success", results.get(0));
        assertEquals(Long.valueOf(22), testing.rtc.mainArea(cid));
        assertEquals("10001", testing.rtc.requests().get(testing.rtc.requests().size() - 1).get("cmd"));

        // Only the live anchor may ask, and only for a user of the room.
        guest.setAsMainArea(11, (code, message) -> results.add(code + " " + message));
        anchor.setAsMainArea(33, (code, message) -> results.add(code + " " + message));
        // The two refusals may come back in either order, so they are checked with contains rather
        // than by index. The count of 3 includes the earlier success.
        await("both refusals", () -> results.size() == 3);
        assertEquals(true, results.contains("300 not in live mode"));
        assertEquals(true, results.contains("404 user not in room"));
    }
}
