/*
 * Writes team message read counts into the main database's team_receipt table through one shared
 * instance, with one replace per receipt.
 */
package com.netease.nimlib.team.cache;

import android.content.ContentValues;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.msg.model.TeamMessageReceipt;

import java.util.List;

/**
 * The read counts of team messages, by message id, in the account's database (team_receipt).
 */
public class ReceiptStore {

    private static final ReceiptStore INSTANCE = new ReceiptStore();

    public static ReceiptStore getInstance() {
        return INSTANCE;
    }

    public void updateReceipts(List receipts) {
        // Every element must be a TeamMessageReceipt or the cast throws. There is no transaction,
        // so rows written before a throw stay written.
        for (Object item : receipts) {
            TeamMessageReceipt receipt = (TeamMessageReceipt) item;
            ContentValues values = new ContentValues();
            values.put("msgid", receipt.getMsgId());
            values.put("ackcount", receipt.getAckCount());
            values.put("unackcount", receipt.getUnAckCount());
            DatabaseManager.getInstance().getMainDatabase().replace("team_receipt", null, values);
        }
    }
}
