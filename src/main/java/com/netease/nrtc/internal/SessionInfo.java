/*
 * Reuses at most two instances through a static pool of soft references: obtain takes one from the
 * pool or creates one and clears both addresses, and recycle puts it back.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

// Pooled holder for the session addresses handed over by native code
@Keep
public class SessionInfo {
    private static Queue pool = new ArrayDeque(2);
    private static final Object poolLock = new Object();
    private String turnIp;
    private String proxyIp;

    private SessionInfo() {
    }

    private void reset() {
        this.turnIp = "";
        this.proxyIp = "";
    }

    @CalledByNative
    @Keep
    public static SessionInfo obtain() {
        synchronized (poolLock) {
            SessionInfo result = null;
            if (pool.size() > 0) {
                // The referent may have been cleared by the garbage collector, leaving null, in
                // which case a new instance is made below.
                result = (SessionInfo) ((SoftReference) pool.poll()).get();
            }

            if (result == null) {
                result = new SessionInfo();
            }

            // Clearing here rather than in recycle means a pooled instance keeps its old addresses
            // until it is handed out again.
            result.reset();
            return result;
        }
    }

    public String getTurnIp() {
        return this.turnIp;
    }

    public String getProxyIp() {
        return this.proxyIp;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // Once two are pooled, further recycled instances are dropped and left to the garbage
            // collector.
            if (pool.size() < 2) {
                pool.add(new SoftReference(this));
            }

        }
    }

    @CalledByNative
    @Keep
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    @CalledByNative
    @Keep
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }
}
