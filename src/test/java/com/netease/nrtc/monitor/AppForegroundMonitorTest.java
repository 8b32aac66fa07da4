/*
 * Checks that AppForegroundMonitor reports a change of the process's foreground state to its
 * listeners once per change. setImportance gives the shadow ActivityManager a single process entry
 * for this pid with the given importance. oneSecondPasses moves the misc thread's looper forward
 * one second and then runs the main looper, where the listener sees the result. The monitor is a
 * shared singleton, so tearDown stops it for later tests.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.netease.nrtc.utility.SharedHandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundMonitorTest {
    private final AppForegroundMonitor monitor = AppForegroundMonitor.getInstance();

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = importance;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole process list, so each call sets the only importance the monitor can
        // read.
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private void oneSecondPasses() {
        shadowOf(SharedHandlerThread.getMiscThread().getHandler().getLooper()).idleFor(Duration.ofSeconds(1));
        // Runs the main looper after the misc thread's one-second step, because the listener in
        // this test only sees a result once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        monitor.stop();
    }

    @Test
    public void foregroundChangesAreReportedOnceEach() {
        List<Boolean> seen = new ArrayList<>();
        monitor.addListener(seen::add);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        monitor.start();
        oneSecondPasses();
        assertEquals(Arrays.asList(true), seen);

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Two seconds pass in the cached state, yet only one false is added, so an unchanged state
        // is not reported again.
        oneSecondPasses();
        oneSecondPasses();
        assertEquals(Arrays.asList(true, false), seen);
    }
}
