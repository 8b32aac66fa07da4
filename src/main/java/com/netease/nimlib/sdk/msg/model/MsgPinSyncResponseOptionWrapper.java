package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pins of a session as a sync hands them: the sync's time, whether they changed since the
 * time asked for, and the pinned messages.
 */
public interface MsgPinSyncResponseOptionWrapper extends Serializable {

    /**
     * A raw list of the pinned messages.
     */
    ArrayList getMsgPinInfoList();

    long getTime();

    /**
     * False when nothing changed since the time asked for.
     */
    boolean isChanged();
}
