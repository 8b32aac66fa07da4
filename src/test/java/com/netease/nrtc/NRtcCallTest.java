package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.sdk.NRtc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NRtcCallTest {
    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    @Test
    public void twoUsersJoinSeeEachOtherAndLeave() {
        // The channel is registered with the token secret; addChannel returns its id, which the
        // joined event must carry.
        long cid = testing.rtc.addChannel("math101", "secret");
        NRtcTesting.Events first = new NRtcTesting.Events();
        NRtcTesting.Events second = new NRtcTesting.Events();
        NRtc a = testing.create(first, false);
        NRtc b = testing.create(second, false);

        assertEquals(0, a.joinChannel("secret", "math101", 11));
        await("the first join", () -> first.has("joined " + cid) && first.has("callEstablished"));
        Map<String, String> request = testing.rtc.requests().get(0);
        assertEquals("math101", request.get("channelName"));
        assertEquals("11", request.get("uid"));
        assertEquals("app-key-1", request.get("appkey"));

        assertEquals(0, b.joinChannel("secret", "math101", 22));
        await("both to see each other", () -> first.has("userJoined 22") && second.has("userJoined 11"));

        assertEquals(0, b.leaveChannel());
        // The side that stays gets userLeft for uid 22, with 0 as the second value.
        await("the leave", () -> second.has("left") && first.has("userLeft 22 0"));
        assertEquals(0, a.leaveChannel());
        await("the other leave", () -> first.has("left"));
    }

    @Test
    public void aWrongTokenOrAnUnknownChannelEndsInAnError() {
        testing.rtc.addChannel("math101", "secret");
        NRtcTesting.Events events = new NRtcTesting.Events();
        NRtc nrtc = testing.create(events, false);

        assertEquals(0, nrtc.joinChannel("guess", "math101", 11));
        // A wrong token is reported through the error event with 401, not by joinChannel's return
        // value, which is 0.
        await("the checksum error", () -> events.has("error 1 401"));
        // leaveChannel after the failed join must return a negative code.
        assertTrue(nrtc.leaveChannel() < 0);

        assertEquals(0, nrtc.joinChannel("secret", "physics", 11));
        await("the channel error", () -> events.has("error 1 404"));
        // An empty channel name is refused by the return value itself, -400, with no event to wait
        // for.
        assertEquals(-400, nrtc.joinChannel("secret", "", 11));
    }
}
