/*
 * Immutable pin record for a message: who pinned it, an extension string, and creation and update
 * times. It is built either from a decoded packet or from plain values.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.model.MsgPinOption;

/**
 * 底层SDK内部实现类
 *
 * @exclude
 */
public class PinOption implements MsgPinOption {

    private final String account;
    private final String ext;
    private final long createTime;
    private final long updateTime;

    /**
     * Reads packet fields by tag: 1 is the account, 2 the ext, 3 the create time and 4 the update
     * time.
     */
    public PinOption(PacketBuffer buffer) {
        this.account = buffer.getString(1);
        this.ext = buffer.getString(2);
        this.createTime = buffer.getLong(3);
        this.updateTime = buffer.getLong(4);
    }

    public PinOption(String account, String ext, long createTime, long updateTime) {
        this.account = account;
        this.ext = ext;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

}
