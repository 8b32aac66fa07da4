package com.netease.nimlib.store;

import android.content.Context;

import com.netease.nimlib.NimClientContext;

/**
 * A value kept per team for the account (its team sync's timetag), in the preferences
 * "nim_team_{account}".
 */
public class TeamValueStore {

    public static void setValue(String tid, long value) {
        // Keyed by tid in the current account's file; apply writes to disk in the background.
        NimClientContext.getContext().getSharedPreferences("nim_team_" + NimClientContext.getAccount(),
                Context.MODE_PRIVATE).edit().putLong(tid, value).apply();
    }
}
