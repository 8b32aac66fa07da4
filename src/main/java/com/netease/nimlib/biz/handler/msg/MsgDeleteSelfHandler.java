/*
 * Applies one-sided message deletions to the local store. A DeleteSelfPacket carries one deletion
 * and advances the delete-self timetag to its time. A RecordListResponse carries several deletions
 * and leaves the timetag alone, while a TimestampPacket only stores the timetag and returns it as
 * the response result. Each deletion builds an empty message from the session id, type, create
 * time and client UUID, then deletes it from the database, removes its index and notifies
 * observers.
 */
package com.netease.nimlib.biz.handler.msg;

import com.netease.nimlib.biz.SyncPreferences;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.biz.response.msg.DeleteSelfPacket;
import com.netease.nimlib.protocol.frame.three.TimestampPacket;
import com.netease.nimlib.response.type4.RecordListResponse;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageProcessor;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MsgDeleteSelfOption;

import java.util.List;

public class MsgDeleteSelfHandler extends AbstractResponseHandler {


    private void handleDeleteSelfMsgs(RecordListResponse response) {
        List<PacketBuffer> items = response.getItems();
        for (PacketBuffer buffer : items) {
            MsgDeleteSelfOption option = new MsgDeleteSelfOption(buffer);
            deleteLocalMessage(option);
        }
    }

    private void handleDeleteSelfOption(DeleteSelfPacket packet) {
        MsgDeleteSelfOption option = packet.getOption();
        deleteLocalMessage(option);
        // Saved after the local delete, so the timetag advances even when the option lacked fields
        // and nothing was deleted.
        SyncPreferences.saveDeleteSelfMsgTimetag(option.getTime());
    }

    private void handleDeleteSelfTime(TimestampPacket packet) {
        long time = packet.getTimestamp();
        SyncPreferences.saveDeleteSelfMsgTimetag(time);
        // The same timestamp is handed to sendResponse as the result.
        sendResponse(packet, time);
    }

    /**
     * Skips the deletion when the option, its session id, its session type or its client id is
     * null.
     */
    private void deleteLocalMessage(MsgDeleteSelfOption option) {
        if (option == null) {
            return;
        }
        String sessionId = option.getSessionId();
        SessionTypeEnum sessionTypeEnum = option.getType();
        String deleteClientUUID = option.getDeleteMsgClientId();
        if (sessionId != null && sessionTypeEnum != null && deleteClientUUID != null) {
            // The placeholder message only carries the identifying fields into deleteMessage,
            // removeIndex and notifyMessageDeleted.
            IMMessageImpl localMessage = (IMMessageImpl) MessageBuilder.createEmptyMessage(sessionId, sessionTypeEnum, option.getDeleteMsgCreateTime());
            localMessage.setUuid(option.getDeleteMsgClientId());
            MsgDBHelper.deleteMessage(localMessage);
            MessageProcessor.removeIndex((IMMessage) localMessage);
            ObserverNotifier.notifyMessageDeleted(localMessage);
        }
    }

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof TimestampPacket) {
            handleDeleteSelfTime((TimestampPacket) response);
        } else if (response instanceof DeleteSelfPacket) {
            handleDeleteSelfOption((DeleteSelfPacket) response);
        } else if (response instanceof RecordListResponse) {
            handleDeleteSelfMsgs((RecordListResponse) response);
        }
    }
}
