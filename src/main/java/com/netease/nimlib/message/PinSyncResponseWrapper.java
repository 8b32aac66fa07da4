/*
 * Result of a pin sync: a time, a changed flag and the list of pin entries.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.model.MsgPinSyncResponseOptionWrapper;

import java.util.ArrayList;

/**
 * 底层SDK内部实现类
 *
 * @exclude
 */
public class PinSyncResponseWrapper implements MsgPinSyncResponseOptionWrapper {

    private final long time;
    private final boolean changed;
    private final ArrayList pinInfoList;

    public PinSyncResponseWrapper(long time, boolean changed, ArrayList pinInfoList) {
        this.time = time;
        this.changed = changed;
        // Copies the incoming list so that later changes by the caller don't affect this wrapper.
        // A null list throws NullPointerException.
        this.pinInfoList = new ArrayList<PinSyncResponseOption>(pinInfoList);
    }

    @Override
    public ArrayList getMsgPinInfoList() {
        // Returns the internal copy itself, so any change a caller makes to it changes this
        // wrapper.
        return pinInfoList;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

}
