package com.netease.nimlib.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.NimClientContext;

/**
 * What the account's syncs have reached (their timetags), and the broadcast messages already
 * delivered: kept per account in the preferences "nim_sync_{account}".
 */
public class SyncPreferences {

    /**
     * The file is looked up on each call, so a later change of account reads and writes the new
     * account's file.
     */
    static SharedPreferences preferences() {
        return NimClientContext.getContext().getSharedPreferences("nim_sync_" + NimClientContext.getAccount(),
                Context.MODE_PRIVATE);
    }

    private static void saveLong(String key, long value) {
        // apply writes to disk in the background, but a read right after already sees the value.
        preferences().edit().putLong(key, value).apply();
    }

    /** The ids of the delivered broadcast messages, as a JSON array; null before the first. */
    public static String getBroadcastMsgIds() {
        // null also after a change of account, until that account's first save.
        return preferences().getString("broadcast_msg_ids", null);
    }

    public static void saveBroadcastMsgIds(String ids) {
        preferences().edit().putString("broadcast_msg_ids", ids).apply();
    }

    public static long getMaxBroadcastMsgId() {
        // 0 until a maximum has been saved for this account.
        return preferences().getLong("max_broadcast_msg_id", 0);
    }

    public static void saveMaxBroadcastMsgId(long id) {
        saveLong("max_broadcast_msg_id", id);
    }

    public static void saveDeleteSelfMsgTimetag(long time) {
        saveLong("delete_self_msg", time);
    }

    public static void saveMsgReceiptTimetag(long time) {
        saveLong("msg_receipt", time);
    }

    public static void saveRoamMsgTimetag(long time) {
        saveLong("roam_msg", time);
    }

    public static void saveRobotTimetag(long time) {
        saveLong("robot", time);
    }
}
