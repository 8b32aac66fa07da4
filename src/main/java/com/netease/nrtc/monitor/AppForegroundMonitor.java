/*
 * Polls the process's importance once a second on the shared misc handler thread and, when it
 * flips between foreground-or-visible and anything else, posts one notification to the UI thread
 * for every registered listener. start() resets the remembered state to background and schedules
 * the first check. Each check reschedules itself, so polling continues until stop() removes the
 * pending task. The listener list is guarded by the instance lock. Each notification copies the
 * list into pendingListeners and runs the callbacks outside that lock.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.os.Handler;

import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.yunxin.base.thread.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public class AppForegroundMonitor {

    /**
     * The same Runnable instance is always posted, so removeCallbacks can find and drop a pending
     * check.
     */
    private Runnable checkTask = () -> periodicCheck();

    private static AppForegroundMonitor instance;

    private List listeners = new LinkedList();
    private List pendingListeners = new LinkedList();
    private ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();

    private boolean foreground;

    public static AppForegroundMonitor getInstance() {
        if (instance == null) {
            instance = new AppForegroundMonitor();
        }

        return instance;
    }

    private AppForegroundMonitor() {
    }

    private void scheduleCheck(long delay) {
        Handler handler = SharedHandlerThread.getMiscThread().getHandler();
        if (handler == null) {
            return;
        }

        // Removing before posting keeps at most one check pending, so repeated start() calls do
        // not stack timers.
        handler.removeCallbacks(this.checkTask);
        handler.postDelayed(this.checkTask, delay);
    }

    private void cancelCheck() {
        Handler handler = SharedHandlerThread.getMiscThread().getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(this.checkTask);
    }

    private void checkForeground() {
        ActivityManager.getMyMemoryState(processInfo);
        // A visible but not focused process also counts as foreground.
        boolean lastForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        // Only transitions are reported; the new state is stored on the misc thread before the UI
        // post.
        if (lastForeground != foreground) {
            foreground = lastForeground;
            // The captured value is delivered, so listeners see the state at detection time even
            // if it changes again before the post runs.
            ThreadUtils.getUiThreadHandler().post(() -> notifyListeners(lastForeground));
        }
    }

    private void notifyListeners(boolean isForeground) {
        synchronized (this) {
            // The copy is taken under the lock and iterated outside it, so a listener can add or
            // remove listeners during its callback without touching the list being walked.
            pendingListeners.addAll(listeners);
        }

        for (ForegroundListener listener : (List<ForegroundListener>) pendingListeners) {
            listener.onForegroundChanged(isForeground);
        }
        pendingListeners.clear();
    }

    private void periodicCheck() {
        checkForeground();
        scheduleCheck(1000);
    }

    public void addListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            // Removing first keeps each listener in the list once and moves a re-added one to the
            // end.
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    public void start() {
        // Resetting to false makes the first check report true when the app is already in the
        // foreground.
        foreground = false;
        scheduleCheck(1000);
    }

    public void removeListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public void stop() {
        cancelCheck();
        // Listeners are dropped too, so after a later start() they must register again.
        listeners.clear();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}
