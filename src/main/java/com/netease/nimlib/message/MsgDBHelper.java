/*
 * Reads and writes the message area's tables in the main database that DatabaseManager holds. It
 * turns IMMessageImpl to and from msghistory rows, keeps raw server bodies in msg_body and text
 * rows in msg_index, and keeps recent sessions in lstmsg and roam_contact. It also writes
 * roam_msg_has_more, msg_receipt and send_receipt. Writes use replace or INSERT OR REPLACE, so a
 * row that clashes with a stored one takes its place. Reads share one pattern: take the first row
 * of a cursor that may be null, close it, and fall back to null or 0. Only saveMessages runs in a
 * transaction.
 */
package com.netease.nimlib.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.MainDatabase;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RoamMsgHasMoreOption;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The messages, recent sessions and receipts in the account's database (DatabaseManager). A
 * message is kept by its uuid; one deleted for self leaves its uuid in msg_deleted.
 */
public class MsgDBHelper {

    /**
     * The order here fixes the indexes toMessage reads: 0 messageid, 1 uuid, 2 serverid, and so on
     * up to 15 localext. Adding or moving a column means changing both places.
     */
    private static final String MESSAGE_COLUMNS = "messageid, uuid, serverid, sessionid, sessiontype, fromid,"
            + " fromnick, direct, time, msgtype, status, attachstatus, content, attach, pushcontent, localext";

    /**
     * Looked up again on every call rather than cached, so each statement goes to whatever main
     * database DatabaseManager returns at that moment.
     */
    private static MainDatabase db() {
        return DatabaseManager.getInstance().getMainDatabase();
    }

    /** Saves the messages, in one transaction; a message with a stored uuid replaces it. */
    public static void saveMessages(List<IMMessageImpl> messages) {
        // One reference is held for the whole batch, so begin, every replace and end all go to the
        // same database.
        MainDatabase db = db();
        db.beginTransaction();
        try {
            for (IMMessageImpl message : messages) {
                ContentValues values = new ContentValues();
                values.put("uuid", message.getUuid());
                values.put("serverid", message.getServerId());
                values.put("sessionid", message.getSessionId());
                values.put("sessiontype", message.getSessionType().getValue());
                values.put("fromid", message.getFromAccount());
                values.put("fromnick", message.getFromNick());
                values.put("direct", message.getDirect().getValue());
                values.put("time", message.getTime());
                values.put("msgtype", message.getMsgType().getValue());
                values.put("status", message.getStatus().getValue());
                values.put("attachstatus", message.getAttachStatus().getValue());
                values.put("content", message.getContent());
                values.put("attach", message.getAttachStr());
                values.put("pushcontent", message.getPushContent());
                // A null local extension is stored as null, and toMessage reads that back as a
                // null map.
                values.put("localext", MessageUtil.encodeExtension(message.getLocalExtension()));
                db.replace("msghistory", null, values);
            }
            // Without this mark, endTransaction rolls the batch back. An exception from any
            // message skips it, so none of that call's messages are kept.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves the message; one with its uuid stored is replaced. */
    public static void saveMessage(IMMessageImpl message) {
        saveMessages(Collections.singletonList(message));
    }

    /** Deletes the message for self: it goes, and its uuid is kept so that no sync brings it back. */
    public static void deleteMessage(IMMessageImpl message) {
        // The rows go first, then the uuid is recorded in msg_deleted, which queryDeletedUuids
        // reads. The two steps are separate statements, not one transaction.
        deleteMessages(Collections.singleton(message.getUuid()));
        db().exec("INSERT OR REPLACE INTO msg_deleted (uuid) VALUES (?)", message.getUuid());
    }

    /**
     * For each uuid, this removes the message row, its stored body and its msg_index row; a uuid
     * with no rows changes nothing. Unlike deleteMessage, it does not record the uuid in
     * msg_deleted.
     */
    public static void deleteMessages(Set<String> uuids) {
        for (String uuid : uuids) {
            db().exec("DELETE FROM msghistory WHERE uuid = ?", uuid);
            db().exec("DELETE FROM msg_body WHERE uuid = ?", uuid);
            deleteIndex(uuid);
        }
    }

    /** The stored message with the uuid; null when there is none. */
    public static IMMessageImpl queryMessage(String uuid) {
        // Only the first row is read; a null cursor also yields null.
        Cursor cursor = db().query("SELECT " + MESSAGE_COLUMNS + " FROM msghistory WHERE uuid = ?", uuid);
        IMMessageImpl message = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                message = toMessage(cursor);
            }
            cursor.close();
        }
        return message;
    }

    /** The message's row id; 0 when it is not stored. */
    public static long queryMessageId(String uuid) {
        // queryLong gives 0 when there is no row, so 0 stands for "not stored".
        return queryLong("SELECT messageid FROM msghistory WHERE uuid = ?", uuid);
    }

    /** The stored status of the message, or of its attachment's file. */
    public static int queryMessageStatus(String uuid, boolean attachment) {
        // For example, attachment true queries attachstatus, and false queries status. A missing
        // row gives 0, and the long is narrowed to int.
        return (int) queryLong("SELECT " + (attachment ? "attachstatus" : "status") + " FROM msghistory WHERE uuid = ?",
                uuid);
    }

    /** The time of the session's last stored message; 0 without one. */
    public static long queryLastMessageTime(String sessionId) {
        return queryLong("SELECT MAX(time) FROM msghistory WHERE sessionid = ?", sessionId);
    }

    /**
     * Returns the subset of the given uuids that have a msghistory row, using one COUNT query per
     * uuid. Duplicates collapse, and empty input gives an empty set.
     */
    static Set<String> queryStoredUuids(Collection<String> uuids) {
        return queryUuids("msghistory", uuids);
    }

    /**
     * Same as queryStoredUuids, but against msg_deleted, the uuids that deleteMessage recorded.
     */
    static Set<String> queryDeletedUuids(Collection<String> uuids) {
        return queryUuids("msg_deleted", uuids);
    }

    /**
     * Null when there is no row or the column is null or empty; otherwise the stored JSON is
     * parsed back to a map.
     */
    static Map queryLocalExtension(String uuid) {
        Cursor cursor = db().query("SELECT localext FROM msghistory WHERE uuid = ?", uuid);
        String json = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                json = cursor.getString(0);
            }
            cursor.close();
        }
        return TextUtils.isEmpty(json) ? null : JsonUtils2.toMap(JsonUtils2.parseObject(json));
    }

    /**
     * Each packet becomes a JSON object whose keys are its tags in decimal text. For example, tags
     * 1 and 11 give keys "1" and "11". Tag 11 is also the row's uuid, so a later packet with the
     * same tag-11 value replaces the earlier body.
     */
    static void saveMessageBodies(List<PacketBuffer> packets) {
        for (PacketBuffer packet : packets) {
            JSONObject body = new JSONObject();
            for (int i = 0; i < packet.size(); i++) {
                JsonUtils2.putString(body, String.valueOf(packet.tagAt(i)), packet.valueAt(i));
            }
            db().exec("INSERT OR REPLACE INTO msg_body (uuid, body) VALUES (?, ?)", packet.getString(11),
                    body.toString());
        }
    }

    /**
     * Messages whose content is null or empty get no msg_index row, so deleteIndex on them finds
     * nothing to delete.
     */
    static void saveIndex(List<IMMessageImpl> messages) {
        for (IMMessageImpl message : messages) {
            if (!TextUtils.isEmpty(message.getContent())) {
                db().exec("INSERT OR REPLACE INTO msg_index (uuid, sessionid, sessiontype, time, content)"
                                + " VALUES (?, ?, ?, ?, ?)", message.getUuid(), message.getSessionId(),
                        message.getSessionType().getValue(), message.getTime(), message.getContent());
            }
        }
    }

    static void deleteIndex(String uuid) {
        db().exec("DELETE FROM msg_index WHERE uuid = ?", uuid);
    }

    /** The session's recent contact; null when the session has none. */
    public static RecentContactImpl queryRecentContact(String sessionId, SessionTypeEnum sessionType) {
        // A match needs both the uid and the session type, and the type is bound as its number in
        // text. The column order here is the order of the index reads below, 0 to 10.
        Cursor cursor = db().query("SELECT uid, sessiontype, messageid, fromuid, msgtype, msgstatus, content, attach,"
                        + " time, unreadnum, extension FROM lstmsg WHERE uid = ? AND sessiontype = ?", sessionId,
                String.valueOf(sessionType.getValue()));
        RecentContactImpl recent = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                recent = new RecentContactImpl();
                recent.setContactId(cursor.getString(0));
                recent.setSessionType(SessionTypeEnum.typeOfValue(cursor.getInt(1)));
                recent.setRecentMessageId(cursor.getString(2));
                recent.setFromAccount(cursor.getString(3));
                recent.setMsgType(cursor.getInt(4));
                recent.setMsgStatus(MsgStatusEnum.statusOfValue(cursor.getInt(5)));
                recent.setContent(cursor.getString(6));
                recent.setAttachStr(cursor.getString(7));
                recent.setTime(cursor.getLong(8));
                recent.setUnreadCount(cursor.getInt(9));
                String extension = cursor.getString(10);
                // A null or empty stored extension is read as a null map, mirroring
                // encodeExtension writing null for no map.
                recent.setExtension(TextUtils.isEmpty(extension) ? null
                        : JsonUtils2.toMap(JsonUtils2.parseObject(extension)));
            }
            cursor.close();
        }
        return recent;
    }

    /**
     * SessionReadHelper.markSessionRead reads the contact with queryRecentContact, zeroes its
     * unread count and writes it back through here.
     */
    public static void saveRecentContact(RecentContactImpl recent) {
        db().replace("lstmsg", null, toValues(recent));
    }

    /**
     * Empties the table; rows are not removed by saveRoamContacts, so calling this first keeps
     * sessions left out of a new list from staying.
     */
    public static void resetRoamContacts() {
        db().exec("DELETE FROM roam_contact");
    }

    /**
     * Uses the same column mapping as lstmsg (toValues), one replace per contact and no
     * transaction.
     */
    public static void saveRoamContacts(List<RecentContactImpl> recents) {
        for (RecentContactImpl recent : recents) {
            db().replace("roam_contact", null, toValues(recent));
        }
    }

    public static void saveRoamMsgHasMore(List<RoamMsgHasMoreOption> options) {
        for (RoamMsgHasMoreOption option : options) {
            ContentValues values = new ContentValues();
            values.put("sessionid", option.getSessionId());
            values.put("sessiontype", option.getSessionType().getValue());
            values.put("time", option.getTime());
            values.put("serverid", option.getServerId());
            db().replace("roam_msg_has_more", null, values);
        }
    }

    /** The stored receipts of the accounts that have one. */
    public static Map<String, ReceiptRecord> queryReceiptRecords(List<String> accounts) {
        // Accounts with no stored row are absent from the map rather than mapped to null; only the
        // first row per account is read.
        Map<String, ReceiptRecord> records = new HashMap<>();
        for (String account : accounts) {
            Cursor cursor = db().query("SELECT time, receipt_time FROM msg_receipt WHERE account = ?", account);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    records.put(account, new ReceiptRecord(account, cursor.getLong(0), cursor.getLong(1)));
                }
                cursor.close();
            }
        }
        return records;
    }

    public static void saveReceiptRecords(List<ReceiptRecord> records) {
        for (ReceiptRecord record : records) {
            ContentValues values = new ContentValues();
            values.put("account", record.account);
            values.put("time", record.time);
            values.put("receipt_time", record.receiptTime);
            db().replace("msg_receipt", null, values);
        }
    }

    /** The receipt this account sent for the session. */
    public static void saveMessageReceipt(MessageReceipt receipt) {
        // Only the session id and the time are stored; other receipt fields are not kept.
        ContentValues values = new ContentValues();
        values.put("sessionid", receipt.getSessionId());
        values.put("time", receipt.getTime());
        db().replace("send_receipt", null, values);
    }

    /**
     * Shared by lstmsg and roam_contact. The session type and msgStatus must be set, since
     * getValue is called on both; msgStatus defaults to success in RecentContactImpl. A null
     * extension is stored as null.
     */
    private static ContentValues toValues(RecentContactImpl recent) {
        ContentValues values = new ContentValues();
        values.put("uid", recent.getContactId());
        values.put("sessiontype", recent.getSessionType().getValue());
        values.put("messageid", recent.getRecentMessageId());
        values.put("fromuid", recent.getFromAccount());
        values.put("msgtype", recent.getMsgType());
        values.put("msgstatus", recent.getMsgStatus().getValue());
        values.put("content", recent.getContent());
        values.put("attach", recent.getAttachStr());
        values.put("time", recent.getTime());
        values.put("unreadnum", recent.getUnreadCount());
        values.put("extension", MessageUtil.encodeExtension(recent.getExtension()));
        return values;
    }

    /**
     * Reads columns by their MESSAGE_COLUMNS position and skips 0, messageid, which IMMessageImpl
     * is not given. The attachment is parsed only when the attach text is non-empty; the raw
     * msgtype number at index 9 picks how it is parsed, and the raw text is kept alongside it.
     */
    private static IMMessageImpl toMessage(Cursor cursor) {
        IMMessageImpl message = new IMMessageImpl();
        message.setUuid(cursor.getString(1));
        message.setServerId(cursor.getLong(2));
        message.setSessionId(cursor.getString(3));
        message.setSessionType(SessionTypeEnum.typeOfValue(cursor.getInt(4)));
        message.setFromAccount(cursor.getString(5));
        message.setFromNick(cursor.getString(6));
        message.setDirect(MsgDirectionEnum.directionOfValue(cursor.getInt(7)));
        message.setTime(cursor.getLong(8));
        message.setMsgType(MsgTypeEnum.typeOfValue(cursor.getInt(9)));
        message.setStatus(MsgStatusEnum.statusOfValue(cursor.getInt(10)));
        message.setAttachStatus(AttachStatusEnum.statusOfValue(cursor.getInt(11)));
        message.setContent(cursor.getString(12));
        String attach = cursor.getString(13);
        if (!TextUtils.isEmpty(attach)) {
            message.setAttachmentContent(attach);
            message.setAttachment(MsgAttachmentFactory.getInstance().parseAttachment(cursor.getInt(9), attach));
        }
        message.setPushContent(cursor.getString(14));
        String extension = cursor.getString(15);
        message.setLocalExtension(TextUtils.isEmpty(extension) ? null
                : JsonUtils2.toMap(JsonUtils2.parseObject(extension)));
        return message;
    }

    /**
     * Returns the first column of the first row, or 0 when the cursor is null or empty.
     */
    private static long queryLong(String sql, String arg) {
        Cursor cursor = db().query(sql, arg);
        long value = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The table name is joined into the SQL text rather than bound, so only this class's own table
     * names are passed here.
     */
    private static Set<String> queryUuids(String table, Collection<String> uuids) {
        Set<String> found = new HashSet<>();
        for (String uuid : uuids) {
            if (queryLong("SELECT COUNT(*) FROM " + table + " WHERE uuid = ?", uuid) > 0) {
                found.add(uuid);
            }
        }
        return found;
    }
}
