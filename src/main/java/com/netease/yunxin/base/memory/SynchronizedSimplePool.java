/*
 * Wraps SimplePool's acquire and release in a private lock so concurrent threads do not interleave
 * updates to the pool array and its count.
 */
package com.netease.yunxin.base.memory;

public abstract class SynchronizedSimplePool extends SimplePool {

    private final Object mLock = new Object();

    public SynchronizedSimplePool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public Object acquire() {
        synchronized (mLock) {
            return super.acquire();
        }
    }

    @Override
    public boolean release(Object element) {
        synchronized (mLock) {
            return super.release(element);
        }
    }

}
