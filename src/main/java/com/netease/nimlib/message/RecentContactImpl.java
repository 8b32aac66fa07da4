/*
 * Holds one recent session: its contact, its type, its last message's sender, uuid, type, status,
 * text, attachment and time, plus an unread count and an extension map. It is filled either from a
 * server buffer by tag, through the second constructor, or from an lstmsg row through the setters
 * in MsgDBHelper.queryRecentContact. MsgDBHelper.toValues turns it back into a row. The accessors
 * only store and return values and do no checks.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Map;

/**
 * A recent session: the other side (or team), its last message and its unread count. From the
 * server it comes with the tags of its last message: 0 session type, 1 session id, 2 sender,
 * 7 time, 8 message type, 9 text, 10 attachment, 11 uuid.
 */
public class RecentContactImpl implements RecentContact {

    private String contactId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private String recentMessageId;
    private String content;
    private int msgType;
    /**
     * Defaults to success, so a contact built from a buffer, which reads no status tag, still has
     * a status for toValues to write.
     */
    private MsgStatusEnum msgStatus = MsgStatusEnum.success;
    private String attachStr;
    private long time;
    /**
     * Stays 0 for a contact built from a buffer, since no tag is read for it; the extension
     * likewise stays null.
     */
    private int unreadCount;
    private Map extension;

    public RecentContactImpl() {
    }

    /**
     * Reads tags 0, 1, 2, 7, 8, 9, 10 and 11, and no others. The last message's uuid, tag 11,
     * becomes recentMessageId.
     */
    public RecentContactImpl(PacketBuffer buffer) {
        sessionType = SessionTypeEnum.typeOfValue(buffer.getInteger(0));
        contactId = buffer.getString(1);
        fromAccount = buffer.getString(2);
        time = buffer.getLong(7);
        msgType = buffer.getInteger(8);
        content = buffer.getString(9);
        attachStr = buffer.getString(10);
        recentMessageId = buffer.getString(11);
    }

    @Override
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    @Override
    public String getRecentMessageId() {
        return recentMessageId;
    }

    public void setRecentMessageId(String recentMessageId) {
        this.recentMessageId = recentMessageId;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    @Override
    public MsgStatusEnum getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MsgStatusEnum msgStatus) {
        this.msgStatus = msgStatus;
    }

    @Override
    public String getAttachStr() {
        return attachStr;
    }

    public void setAttachStr(String attachStr) {
        this.attachStr = attachStr;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public Map getExtension() {
        return extension;
    }

    public void setExtension(Map extension) {
        this.extension = extension;
    }
}
