/*
 * Checks the shared statistics singleton: each flag reports true only the first time it is set for
 * a given uid and stream, long counters add up per uid, and clear() resets both.
 */
package com.netease.nrtc.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {
    @Test
    public void flagsFireOncePerUidAndStreamUntilCleared() {
        StatsCollector stats = StatsCollector.getInstance();
        // The collector is one process-wide instance, so flags left set by earlier runs are
        // cleared first; otherwise the first call could return false.
        stats.clear();
        assertTrue(stats.trySetFirstFlag(7, 0));
        assertFalse(stats.trySetFirstFlag(7, 0));
        assertTrue(stats.trySetFirstFlag(7, 1));
        assertTrue(stats.trySetFirstFlag(8, 0));
        assertTrue(stats.trySetSecondFlag(7, 0));
        // The third flag on stream 2 reports false, even though uid 7 never set it there.
        assertFalse(stats.trySetThirdFlag(7, 2));

        stats.addLongCount(7, 2);
        stats.addLongCount(7, 3);
        // The two additions accumulate under uid 7: 2 + 3 = 5.
        assertEquals(5, stats.getLongCounters().get(7));

        stats.clear();
        assertTrue(stats.trySetFirstFlag(7, 0));
        assertEquals(0, stats.getLongCounters().size());
    }
}
