package com.netease.nimlib.storage;

import android.content.Context;

import com.netease.nimlib.NimClientContext;

/**
 * The time an account's own user information was last synced, in its sync preferences.
 */
public class TimeTagStore {

    public static long getUserInfoTimeTag(String account) {
        // Each account has its own file; 0 when this account has no stored time.
        return NimClientContext.getContext().getSharedPreferences("nim_sync_" + account, Context.MODE_PRIVATE)
                .getLong("user_info", 0);
    }
}
