/*
 * Keeps up to a set number of released byte arrays of one fixed length for reuse, with the typed
 * acquire, release, clear and reset synchronized on the pool instance. release stores an array
 * only if it is non-null, has exactly that length and is not already stored, and only while space
 * remains. acquire hands back the oldest stored array when the requested size matches, and
 * otherwise falls back to newInstance.
 */
package com.netease.yunxin.base.memory;

import java.util.LinkedList;
import java.util.List;

/**
 * Pool of byte arrays that all have one fixed size, holding at most a limited number of them.
 */
public class ByteArrayWithFixedSizePool implements Pools.PoolWithCondition{

    private int mSizeOfItem;
    private int mLimitOfBuffer;
    private List mBuffersBySize = new LinkedList<>();

    public ByteArrayWithFixedSizePool(int slotsNum, int sizeOfItem) {
        mSizeOfItem = sizeOfItem;
        mLimitOfBuffer = slotsNum;
    }

    @Override
    public Object acquire(Object in) {
        // Bridges the untyped interface to the typed overload; an argument that is not an Integer
        // throws ClassCastException.
        return acquire((Integer)in);
    }

    public synchronized byte[] acquire(Integer size){
        // Any request for a size other than mSizeOfItem gets null.
        if (size != mSizeOfItem)
            return null;
        byte[] buffer = null;
        if (mBuffersBySize.size() > 0 && mSizeOfItem == size) {
           // Removes from the front while release appends at the end, so arrays are reused oldest
           // first.
           buffer = (byte[])mBuffersBySize.remove(0);
           if (buffer.length == size)
            return buffer;
        }
        return newInstance(size);
    }

    @Override
    public synchronized void clear(){
        mBuffersBySize.clear();
    }

    @Override
    public Object newInstance(Object size) {
        return newInstance((Integer)size);
    }

    public byte[] newInstance(Integer size) {
        return null;
    }

    @Override
    public boolean release(Object item) {
        return release((byte[])item);
    }

    public synchronized boolean release(byte[] inBuffer){
        // Rejects null, arrays of another length, and any release once the list already holds
        // mLimitOfBuffer arrays.
        if (inBuffer == null || mBuffersBySize.size() ==  mLimitOfBuffer
                || inBuffer.length != mSizeOfItem)
            return false;

        // The identity check keeps one array from being stored twice, which would hand it to two
        // acquirers.
        if (isInPool(inBuffer))
            return false;
        mBuffersBySize.add(inBuffer);
        return true;
    }

    private boolean isInPool(byte[] inBuffer){
        boolean inPool = false;
        for (byte[] savedBuffer : (List<byte[]>)mBuffersBySize){
            if (savedBuffer == null)
                continue;
            if (inBuffer.length < savedBuffer.length)
                break;
            if (inBuffer == savedBuffer)
                return true;
        }
        return inPool;
    }

    public synchronized void reset(int slotsNum, int limitOfBytesPerSlot){
        // Stored arrays are dropped because they have the old length and would not match the new
        // size.
        mBuffersBySize.clear();
        mLimitOfBuffer = slotsNum;
        mSizeOfItem = limitOfBytesPerSlot;
    }
}
