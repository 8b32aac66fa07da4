package com.netease.yunxin.base.memory;

/**
 * Pool define to manage the buffer recycling, avoiding GC introduced by
 * memory allocation/destruction(release) when memory churn happen.
 *
 */
public class Pools {

    public interface Pool{

        /**
         * Called by acquire when nothing is cached to build a fresh item.
         */
        Object newInstance();

        /**
         * @return An instance of the class managed by this pool.
         */
         Object acquire();

        /**
         * Return the item back to pool to recycle the resource.
         * It's up to the caller to decide whether the item is reusable and put it back to pool.
         * @param item The item to return to the pool for later use.
         * @return Whether the item was put into the cache. False when the pool is full.
         */
         boolean release(Object item);

        /**
         * Clear all.
         */
        void clear();
    }

    public interface PoolWithCondition{

        /**
         * Like Pool.newInstance, but the argument describes the item wanted, such as a size.
         */
        Object newInstance(Object in);

        /**
         * @return An instance of the class managed by this pool.
         */
        Object acquire(Object in);

        /**
         * Return the item back to pool to recycle the resource.
         * It's up to the caller to decide whether the item is reusable and put it back to pool.
         * @param item The item to return to the pool for later use.
         * @return Whether the item was put into the cache. False when the pool is full.
         */
        boolean release(Object item);

        /**
         * Clear all.
         */
        void clear();
    }
}
