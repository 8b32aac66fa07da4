/*
 * Holds an enabled flag, a muted flag and an int mode; both flags start true and mode starts at 1.
 */
package com.netease.nrtc.internal;

public class StateHolder {

    private boolean enabled;
    private boolean muted;
    private int mode;

    public StateHolder() {
        this.enabled = true;
        this.muted = true;
        this.mode = 1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Restores the same values the constructor sets; the two must stay in step when a default
     * changes.
     */
    public void reset() {
        this.enabled = true;
        this.muted = true;
        this.mode = 1;
    }
}
