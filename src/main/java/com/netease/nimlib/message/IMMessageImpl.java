/*
 * A mutable holder behind IMMessage that MessageReceiver fills from server packets. Its defaults
 * describe an incoming, successful, one-to-one text message with the default attachment status.
 * The raw attachment JSON and the parsed attachment are kept separately, and the parsed one is
 * serialised only when no raw JSON was set. getMessageKey builds a fresh key from the session and
 * identity fields.
 */
package com.netease.nimlib.message;

import android.text.TextUtils;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageConfig;
import com.netease.nimlib.sdk.msg.model.MessageKey;
import com.netease.nimlib.sdk.msg.model.MsgThreadOption;

import java.util.Map;

/**
 * A message: what the server sent (MessageReceiver.parseMessage) or what the database keeps
 * (MsgDBHelper), with its local state (status, attachment status, local extension). Its session
 * id is the other side for a one-to-one session, else the team's id.
 */
public class IMMessageImpl implements IMMessage {

    /**
     * The key MessageProcessor uses to look up stored, deleted and local-extension data;
     * parseMessage drops packets without one.
     */
    private String uuid;
    private long serverId;
    /**
     * MessageReceiver sets this to the sender for a one-to-one message from another account, else
     * to the receiver. For example, alice's message to bob is in session "alice" on bob's side,
     * and bob's reply is in session "alice" too.
     */
    private String sessionId;
    private SessionTypeEnum sessionType = SessionTypeEnum.P2P;
    private String fromAccount;
    private String fromNick;
    /**
     * Out when the sender equals the logged-in account.
     */
    private MsgDirectionEnum direct = MsgDirectionEnum.In;
    /**
     * Orders messages in prepareMessages; in updateIndex an equal time still replaces the
     * session's last message.
     */
    private long time;
    private MsgTypeEnum msgType = MsgTypeEnum.text;
    private String content;
    /**
     * Raw JSON; it is set through setAttachmentContent, and parseMessage sets it together with the
     * parsed attachment.
     */
    private String attachStr;
    private MsgAttachment attachment;
    /**
     * parseMessage marks a pushed message from another account as unread; shouldCountUnread and
     * updateRecentContact count only those.
     */
    private MsgStatusEnum status = MsgStatusEnum.success;
    private AttachStatusEnum attachStatus = AttachStatusEnum.def;
    private String pushContent;
    /**
     * Never replaced because there is no setter, so callers such as parseMessage change it in
     * place.
     */
    private MessageConfig config = new MessageConfig();
    /**
     * Null unless the packet carried tag 24.
     */
    private MsgThreadOption threadOption;
    private long quickCommentUpdateTime;
    /**
     * Refilled from the stored copy by MessageProcessor.buildLocalExtension.
     */
    private Map localExtension;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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

    /** The sender's name as the server sent it with the message. */
    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        return direct;
    }

    public void setDirect(MsgDirectionEnum direct) {
        this.direct = direct;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The attachment's JSON as it came, or as the attachment writes itself. */
    @Override
    public String getAttachStr() {
        // Serialised again on each call and not cached; once raw JSON is set, it wins even if the
        // attachment is replaced later.
        if (attachStr == null && attachment != null) {
            return attachment.toJson(false);
        }
        return attachStr;
    }

    /**
     * Does not touch the parsed attachment, so the two can disagree unless both are set.
     */
    public void setAttachmentContent(String attachStr) {
        this.attachStr = attachStr;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public AttachStatusEnum getAttachStatus() {
        return attachStatus;
    }

    @Override
    public void setAttachStatus(AttachStatusEnum attachStatus) {
        this.attachStatus = attachStatus;
    }

    @Override
    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    /**
     * Callers change the returned instance in place, since it cannot be swapped.
     */
    public MessageConfig getConfig() {
        return config;
    }

    @Override
    public MsgThreadOption getThreadOption() {
        return threadOption;
    }

    public void setThreadOption(MsgThreadOption threadOption) {
        this.threadOption = threadOption;
    }

    /** True for a message that is no reply: it is the root of its own thread. */
    public boolean isThread() {
        // An option whose root client id is null or empty also counts as a root.
        return threadOption == null || TextUtils.isEmpty(threadOption.getThreadMsgIdClient());
    }

    @Override
    public long getQuickCommentUpdateTime() {
        return quickCommentUpdateTime;
    }

    public void setQuickCommentUpdateTime(long quickCommentUpdateTime) {
        this.quickCommentUpdateTime = quickCommentUpdateTime;
    }

    public Map getLocalExtension() {
        return localExtension;
    }

    public void setLocalExtension(Map localExtension) {
        this.localExtension = localExtension;
    }

    public MessageKey getMessageKey() {
        // The session id comes from MessageSessionUtil rather than straight from the field, and
        // each call builds a new key.
        return new MessageKey(sessionType, MessageSessionUtil.getSessionId(this), uuid, time, serverId, fromAccount);
    }
}
