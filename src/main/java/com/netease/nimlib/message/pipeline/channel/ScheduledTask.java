/*
 * Runnable with a fixed deadline, ordered by that deadline so earlier tasks sort first. cancel
 * only sets a flag, so each run implementation checks isCancelled itself.
 */
package com.netease.nimlib.message.pipeline.channel;

public abstract class ScheduledTask implements Comparable, Runnable {

    private long deadline;

    private boolean cancelled;

    public ScheduledTask(long deadline) {
        this.deadline = deadline;
    }

    public int compareDeadline(ScheduledTask scheduler) {
        // Explicit comparison avoids the int overflow that subtracting two long deadlines could
        // give.
        if (this.deadline == scheduler.deadline) {
            return 0;
        }
        if (this.deadline > scheduler.deadline) {
            return 1;
        }
        return -1;
    }

    public long getDeadline() {
        return deadline;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public int compareTo(Object o) {
        return compareDeadline((ScheduledTask) o);
    }
}
