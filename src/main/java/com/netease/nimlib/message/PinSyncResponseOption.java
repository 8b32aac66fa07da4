/*
 * Pairs a MessageKey that identifies a pinned message with that message's PinOption, as delivered
 * by pin sync. fromPacket decodes ten tagged packet fields into the flat constructor. That
 * constructor builds the key and the option and passes them to the two-argument constructor.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.MessageKey;
import com.netease.nimlib.sdk.msg.model.MsgPinOption;
import com.netease.nimlib.sdk.msg.model.MsgPinSyncResponseOption;

/**
 * 底层SDK内部实现类
 * @exclude
 */
public class PinSyncResponseOption implements MsgPinSyncResponseOption {

    private final MessageKey key;

    private final PinOption pinOption;

    public PinSyncResponseOption(SessionTypeEnum sessionType,
                                 String sessionId,
                                 String uuid,
                                 long messageTime,
                                 long messageIdServer,
                                 String fromAccount,
                                 String account,
                                 String ext,
                                 long createTime,
                                 long updateTime) {
        // The first six values form the message key and the last four form the pin option.
        this(new MessageKey(sessionType, sessionId, uuid, messageTime, messageIdServer, fromAccount),
                new PinOption(account, ext, createTime, updateTime));
    }

    public PinSyncResponseOption(MessageKey key, PinOption pinOption) {
        this.key = key;
        this.pinOption = pinOption;
    }

    /**
     * Tag layout: 1 session type, 2 session id, 3 uuid, 4 message time, 5 server message id, 6
     * sender account, 7 pinning account, 8 ext, 9 create time, 10 update time.
     */
    public static PinSyncResponseOption fromPacket(PacketBuffer buffer) {
        SessionTypeEnum sessionType = SessionTypeEnum.typeOfValue(buffer.getInteger(1));
        String sessionId = buffer.getString(2);
        String uuid = buffer.getString(3);
        long messageTime = buffer.getLong(4);
        long messageIdServer = buffer.getLong(5);
        String fromAccount = buffer.getString(6);
        String account = buffer.getString(7);
        String ext = buffer.getString(8);
        long createTime = buffer.getLong(9);
        long updateTime = buffer.getLong(10);
        return new PinSyncResponseOption(sessionType, sessionId, uuid, messageTime, messageIdServer, fromAccount, account, ext, createTime, updateTime);
    }

    public PinOption getOptionData() {
        return pinOption;
    }

    @Override
    public MessageKey getKey() {
        return key;
    }

    @Override
    public MsgPinOption getPinOption() {
        // Returns the same object as getOptionData, typed as the public interface.
        return getOptionData();
    }
}
