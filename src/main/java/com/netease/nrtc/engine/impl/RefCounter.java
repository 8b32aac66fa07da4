/*
 * Counts references atomically and runs the optional onZeroRef callback when release brings the
 * count to exactly 0. Going below 0 is logged rather than thrown.
 */
package com.netease.nrtc.engine.impl;

import com.netease.yunxin.base.annotation.Nullable;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public class RefCounter {

    private final AtomicInteger refCount;
    @Nullable
    private final Runnable onZeroRef;

    public RefCounter(@Nullable Runnable onZeroRef) {
        this(onZeroRef, true);
    }

    /**
     * With hasRetained true, the creator holds one reference and a single release reaches 0. With
     * false, a retain must come first, or the first release drops to -1 and only logs.
     */
    public RefCounter(@Nullable Runnable onZeroRef, boolean hasRetained) {
            this.onZeroRef = onZeroRef;
            this.refCount = new AtomicInteger(hasRetained? 1 : 0);
        }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        int remaining = refCount.decrementAndGet();
        if (remaining == 0 && onZeroRef != null) {
            onZeroRef.run();
        } else if (remaining < 0) {
            Trace.e("RefCountDelegate", " refCount error: refCount == " + remaining + " this: " + this);
        }
    }
}
