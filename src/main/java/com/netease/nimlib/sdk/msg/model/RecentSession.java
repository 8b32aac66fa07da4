package com.netease.nimlib.sdk.msg.model;

import android.util.Pair;

/**
 * A recent session as the server keeps it: its id ("p2p|account", "team|id", "superTeam|id"), its
 * last message as JSON, its extension and update time.
 */
public interface RecentSession {

    String getSessionId();

    long getUpdateTime();

    String getExt();

    String getLastMsg();

    /**
     * The two parts of the id around "|". For example, "team|123" splits into team and 123.
     */
    Pair parseSessionId();

    RecentContact toRecentContact();
}
