/*
 * Bounded stack of reusable objects. release pushes an object unless that same instance is already
 * present or the stack is full, and acquire pops the most recently released one or calls the
 * subclass's newInstance when empty. Nothing here locks; SynchronizedSimplePool adds that.
 */
package com.netease.yunxin.base.memory;

import java.util.Arrays;

/**
 * Simple pool is limited-size, non-sync.
 * @see SynchronizedSimplePool
 */
public abstract class SimplePool implements Pools.Pool{

    private final Object[] mPool;
    private int mPoolSize;

    public SimplePool(int maxPoolSize){
        if (maxPoolSize <= 0){
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        mPool = new Object[maxPoolSize];
    }

    private boolean isInPool(Object item) {
        for (int i=0; i<mPoolSize; i++) {
            if (mPool[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object acquire() {
        if (mPoolSize > 0){
            final Object one = mPool[--mPoolSize];
            // The vacated slot is nulled so the pool no longer references the object it handed
            // out.
            mPool[mPoolSize] = null;
            return one;
        }
        return newInstance();
    }

    @Override
    public void clear(){
        mPoolSize = 0;
        Arrays.fill(mPool, null);
    }

    @Override
    public boolean release(Object item) {
        if (isInPool(item)) {
            return false;
        }
        if (mPoolSize < mPool.length){
            mPool[mPoolSize ++] = item;
            return true;
        }
        return false;
    }
}
