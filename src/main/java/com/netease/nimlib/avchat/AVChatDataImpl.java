/*
 * Holds the state of one audio or video call behind the AVChatData interface. The constructors fix
 * chat id, account, type and a time tag, and plain setters fill in the rest as the call goes on.
 * Two getters derive values instead of returning a field: getExtra falls back to the notify
 * option's extension message, and getPushSound reads the sound from that option. The session id
 * decides whether isTwoPeople sees a one-to-one call or a named room.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;
import java.util.Map;

/**
 * Mutable call state; incoming and acked start false, and a no-arg instance has chat id 0, no
 * account and type UNKNOWN.
 */
public class AVChatDataImpl implements AVChatData {
    private String account;
    private long chatId;
    private AVChatType chatType;
    /**
     * Milliseconds since the epoch when the current time is taken in the three-argument
     * constructor; otherwise whatever the caller passed.
     */
    private long timeTag;
    private boolean incoming;
    /**
     * Source of the push sound and of the fallback extra; it may stay null, and then both getters
     * return null.
     */
    private AVChatNotifyOption notifyOption;
    private String extra;
    private long peerUid;
    private String localExtra;
    private String remoteExtra;
    private List userList;
    private Map extras;
    /**
     * Empty or null for a one-to-one call, as isTwoPeople decides.
     */
    private String sessionId;
    private boolean acked;

    public AVChatDataImpl() {
        // Delegates with chat id 0 and a null account, so the time tag is still read from the
        // clock at construction.
        this(0, null, AVChatType.UNKNOWN);
    }

    public AVChatDataImpl(long chatId, String account, AVChatType chatType) {
        // With no time tag given, the call is stamped with the current wall-clock time in
        // milliseconds.
        this(chatId, account, chatType, System.currentTimeMillis());
    }

    public AVChatDataImpl(long chatId, String account, AVChatType chatType, long timeTag) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
        this.timeTag = timeTag;
        this.incoming = false;
        this.acked = false;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public AVChatType getChatType() {
        return chatType;
    }

    @Override
    public String getExtra() {
        // A directly set extra wins only when non-empty; an empty string counts like null, so with
        // extra "" and an option whose extendMessage is "hi" the result is "hi".
        if (!TextUtils.isEmpty(extra)) {
            return extra;
        } else {
            if (notifyOption == null) {
                return null;
            }
            // Reached only when extra is empty, so the option's message may itself be null or
            // empty.
            return notifyOption.extendMessage;
        }
    }

    @Override
    public String getPushSound() {
        if (notifyOption == null) {
            return null;
        }
        return notifyOption.pushSound;
    }

    @Override
    public long getTimeTag() {
        return timeTag;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(AVChatType chatType) {
        this.chatType = chatType;
    }

    public void setNotifyOption(AVChatNotifyOption notifyOption) {
        this.notifyOption = notifyOption;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setUserList(List userList) {
        this.userList = userList;
    }

    public List getUserList() {
        return userList;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public Map getExtras() {
        return extras;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public long getPeerUid() {
        return peerUid;
    }

    public void setPeerUid(long peerUid) {
        this.peerUid = peerUid;
    }

    public String getLocalExtra() {
        return localExtra;
    }

    public void setLocalExtra(String localExtra) {
        this.localExtra = localExtra;
    }

    public String getRemoteExtra() {
        return remoteExtra;
    }

    public void setRemoteExtra(String remoteExtra) {
        this.remoteExtra = remoteExtra;
    }

    public void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** A one-to-one call; a room has its name as session id. */
    public boolean isTwoPeople() {
        // Null and "" both count as no session id, so both give true.
        return TextUtils.isEmpty(sessionId);
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    @Override
    public String toString() {
        // Leaves out extras, user list, session id, the extra strings and the incoming and acked
        // flags, so two different calls can print the same text.
        return "AVChatData{" +
                "account='" + account + '\'' +
                ", callType=" + chatType +
                ", channelId=" + chatId +
                ", timeTag=" + timeTag +
                ", peerUid=" + peerUid +
                '}';
    }
}
