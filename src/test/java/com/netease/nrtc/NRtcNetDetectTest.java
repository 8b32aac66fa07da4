/*
 * Runs the static audio net detection twice. The first run takes its detect server from an NRtc's
 * addresses; the second uses a custom server on port 1 of loopback, which is expected to fail. The
 * callback stores the uuid and the code, loss and three round-trip values, which the tests read
 * once await sees a result.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetDetectType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NRtcNetDetectTest {
    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    private final List<int[]> results = new CopyOnWriteArrayList<>();

    private final List<String> ids = new CopyOnWriteArrayList<>();

    /**
     * Starts detection without an NRtc handle and returns a uuid, which is checked against the
     * uuid the callback reports.
     */
    private String detect() {
        return NRtcEx.startNetDetect(RuntimeEnvironment.getApplication(), "app-key-1", NRtcNetDetectType.AUDIO,
                (uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail) -> {
                    ids.add(uuid);
                    // Stores the values in the order code, loss, rttMax, rttMin, rttAvg; rttMdev
                    // and detail are dropped.
                    results.add(new int[]{code, loss, rttMax, rttMin, rttAvg});
                });
    }

    @Test
    public void theDetectServersTurnAddressIsProbed() {
        // An NRtc takes its detect server from its addresses.
        testing.create(new NRtcTesting.Events(), false);
        String uuid = detect();
        await("the detection", () -> !results.isEmpty());
        assertEquals(uuid, ids.get(0));
        int[] result = results.get(0);
        assertEquals(200, result[0]);
        assertEquals(0, result[1]);
        // Sanity check on the round trips: both the maximum and the average must be at least the
        // minimum.
        assertEquals(true, result[2] >= result[3] && result[4] >= result[3]);
        assertEquals("/nrtc/detect.action", testing.rtc.requests().get(0).get("path"));
    }

    @Test
    public void anUnreachableDetectServerEndsInAnError() {
        // Points detection at port 1 on loopback, and the test expects the run to end with code
        // -1.
        INetDetectEngine.setCustomNetDetectServer("http://127.0.0.1:1/nrtc/detect.action");
        assertNotNull(detect());
        await("the failure", () -> !results.isEmpty());
        assertEquals(-1, results.get(0)[0]);
    }
}
