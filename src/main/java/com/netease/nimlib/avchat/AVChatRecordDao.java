/*
 * Stores call records in the avchat table of the main database, looked up by channel id.
 * updateRecord is the usual entry: it finds the row id for the channel and either inserts a new
 * row or replaces the existing one, writing that id back into the record's chat id. The record
 * itself is kept as JSON beside its channel id, status and direction.
 */
package com.netease.nimlib.avchat;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.storage.model.DbStore;
import com.netease.nimlib.database.DatabaseManager;

public class AVChatRecordDao {

    public static long queryRecordId(long channelId) {
        long recordId = 0;
        // Channel ids of zero or below are never queried and give 0, which updateRecord reads as
        // no row.
        if (channelId > 0) {
            Cursor cursor = openDatabase().query("SELECT record_id FROM avchat where channel_id='" + channelId + "'");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    recordId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return recordId;
    }

    private static DbStore openDatabase() {
        return DatabaseManager.getInstance().getMainDatabase();
    }

    public static void saveRecord(AVChatRecord record) {
        // The row id returned by the insert becomes the record's chat id.
        record.setChatId(openDatabase().insert("avchat", null, toContentValues(record)));
    }

    public static AVChatRecord findRecordByChannel(long channelId) {
        String sql = "SELECT record_id, record FROM avchat where channel_id='" + channelId + "'";
        Cursor result = openDatabase().query(sql);
        AVChatRecord r = null;
        if (result != null) {
            if (result.moveToNext()) {
                // Only the first matching row is read; with no match the result stays null.
                r = AVChatRecord.fromJsonString(result.getString(1));
                r.setChatId(result.getLong(0));
            }
            result.close();
        }
        return r;
    }

    public static void updateRecord(AVChatRecord record) {
        long chatId = AVChatRecordDao.queryRecordId(record.getChannelId());
        if (chatId == 0) {
            saveRecord(record);
        } else {
            record.setChatId(chatId);
            // Since toContentValues includes record_id once it is positive, replace overwrites the
            // row with that id.
            openDatabase().replace("avchat", null, toContentValues(record));
        }
    }

    private static ContentValues toContentValues(AVChatRecord record) {
        ContentValues values = new ContentValues();
        if (record.getChatId() > 0) {
            values.put("record_id", record.getChatId());
        }
        values.put("channel_id", record.getChannelId());
        values.put("status", record.getState().getValue());
        // Incoming is stored as 0, outgoing as 1.
        values.put("direction", record.isIncoming() ? 0 : 1);
        values.put("record", record.toJson(false));
        return values;
    }
}
