package com.netease.nimlib.sdk.msg.model;

import java.util.List;

/**
 * One page of recent sessions, and whether more follow.
 */
public interface RecentSessionList {

    List getSessionList();

    /**
     * True when another page follows this one.
     */
    boolean hasMore();
}
