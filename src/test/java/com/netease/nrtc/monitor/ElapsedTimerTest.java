/*
 * Checks ElapsedTimer's offsets against the Robolectric clock. The base is set, the clock moves
 * 300 ms before start and 200 ms before end, giving an offset of 300, a run of 200 and a total of
 * 500. The run duration reads 0 before end. A base set 1000 ms in the future makes the offset
 * clamp to 0 instead of -1000.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ElapsedTimerTest {
    @Test
    public void offsetsAreMeasuredFromTheBaseAndNeverNegative() {
        ElapsedTimer timer = new ElapsedTimer();
        timer.setBaseTime(SystemClock.elapsedRealtime());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        timer.start();
        assertEquals(0, timer.getRunDuration());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        timer.end();
        assertEquals(300, timer.getStartOffset());
        assertEquals(200, timer.getRunDuration());
        assertEquals(500, timer.getTotalDuration());

        timer.setBaseTime(SystemClock.elapsedRealtime() + 1000);
        assertEquals(0, timer.getStartOffset());
    }
}
