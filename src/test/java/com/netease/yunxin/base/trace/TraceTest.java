/*
 * Checks Trace once it is set up with an INFO filter and a trace file. Messages at or above the
 * filter go both to the Android log and to the file. After the filter is reset and the trace
 * returned, messages still reach the Android log but no longer the file.
 */
package com.netease.yunxin.base.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logsToAndroidAndTraceFileAboveFilter() throws Exception {
        File file = new File(folder.getRoot(), "trace.log");
        Trace.CreateTrace();
        Trace.nativeSetTraceFilter(Log.INFO);
        Trace.nativeSetTraceFile(file.getPath(), false, false);
        try {
            Trace.d("Engine", "hidden detail");
            Trace.i("Engine", 7L, "joined");
            Trace.e("Engine", "lost");
        } finally {
            // Resetting inside finally keeps the filter and the trace from carrying into later
            // tests, even when a logging call throws.
            Trace.nativeSetTraceFilter(0);
            Trace.ReturnTrace();
        }
        Trace.i("Engine", "after return");

        String text = Files.readString(file.toPath());
        assertTrue(text, text.contains("I/Engine: [7] joined\n") && text.contains("E/Engine: lost\n"));
        assertFalse(text.contains("hidden") || text.contains("after return"));
        // Four calls yield three Android log entries, because the debug message is filtered there
        // too. The first entry is therefore the INFO one, with its id shown as [7].
        assertEquals(3, ShadowLog.getLogsForTag("Engine").size());
        assertEquals("[7] joined", ShadowLog.getLogsForTag("Engine").get(0).msg);
    }
}
