package com.netease.nimlib.biz;

/**
 * The time the account's quick comments were last synced, among its sync preferences.
 */
public class SyncTimeStore {

    public static long getQuickCommentSyncTime() {
        // Shares the sync preferences file and account; 0 when no time is stored.
        return SyncPreferences.preferences().getLong("quick_comment", 0);
    }
}
