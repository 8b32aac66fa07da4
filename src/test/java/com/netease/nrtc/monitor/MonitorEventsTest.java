/*
 * Checks that MonitorEvents counters are posted to the function server as one JSON object and then
 * cleared. The reset helper calls reset, runs the upload thread's looper so the post goes out, and
 * waits up to 2000 ms for the StatsServer to receive it, returning null if nothing arrives.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import com.netease.nrtc.utility.SharedHandlerThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class MonitorEventsTest {
    private JSONObject reset(StatsServer server) throws Exception {
        MonitorEvents.reset();
        shadowOf(SharedHandlerThread.getUploadThread().getHandler().getLooper()).idle();
        return server.take(2000);
    }

    @Test
    public void sessionCountersGoToTheFunctionServerOnce() throws Exception {
        try (StatsServer server = new StatsServer()) {
            MonitorEvents.setFunctionServer(server.url());
            MonitorEvents.record(MonitorEvents.TAKE_SNAPSHOT);
            // Recording TAKE_SNAPSHOT twice counts to 2, while the two AUDIO_AEC values end up as
            // 1, so a recorded value replaces the previous one instead of being added.
            MonitorEvents.record(MonitorEvents.TAKE_SNAPSHOT);
            MonitorEvents.record(MonitorEvents.AUDIO_AEC, 2);
            MonitorEvents.record(MonitorEvents.AUDIO_AEC, 1);

            JSONObject functions = reset(server).getJSONObject("functions");
            assertEquals(2, functions.length());
            assertEquals(2, functions.getInt("take_snapshot"));
            assertEquals(1, functions.getInt("audio_aec"));
            // The second reset posts nothing, because the first reset cleared every counter.
            assertNull(reset(server));
            // Clears the static server URL so that later tests do not post to this closed server.
            MonitorEvents.setFunctionServer(null);
        }
    }
}
