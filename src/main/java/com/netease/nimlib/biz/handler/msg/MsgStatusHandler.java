/*
 * Handles a ListPacket of history messages requested through a MsgHistoryRequest. It parses the
 * messages, drops duplicates by UUID and answers the request with the prepared list. Then, when
 * the request asks to persist, it saves the messages not yet in the database. Messages already
 * stored have their status copied from the database before being returned, and file attachments
 * also get their attachment status.
 */
package com.netease.nimlib.biz.handler.msg;

import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.biz.request.msg.MsgHistoryRequest;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.three.ListPacket;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageProcessor;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息状态处理
 */
public class MsgStatusHandler extends  AbstractResponseHandler {


    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            sendResponse(response, null);
            return;
        }
        // The pending request is cast to MsgHistoryRequest; its shouldPersist flag and end time
        // drive the database steps.
        MsgHistoryRequest session = (MsgHistoryRequest) getSession(response);
        ListPacket listPacket = (ListPacket) response;
        List<PacketBuffer> items = listPacket.getList();

        ArrayList<IMMessageImpl> messages = new ArrayList<>(items.size());
        ArrayList<IMMessageImpl> notJudgeMessages = new ArrayList<>();
        // 消息去重
        Set<String> uuidSet = new HashSet<>(items.size());
        for (PacketBuffer buffer : items) {
            // The UUID is read from field 11 before parsing, so a repeated entry is skipped
            // without being parsed.
            String uuid = buffer.getString(11);
            if (!uuidSet.contains(uuid)) {
                IMMessageImpl message = MessageReceiver.parseMessage(buffer, false, false);
                if (message != null) {
                    messages.add(message);
                    uuidSet.add(message.getUuid());
                    // A queryMessageId result of 0 marks a message as absent locally; such
                    // messages are queued for saving instead of having their status looked up.
                    if (session.shouldPersist() && MsgDBHelper.queryMessageId(message.getUuid()) == 0) { // 表示需要判断, 并且不存在数据库中
                        notJudgeMessages.add(message);
                    } else {
                        if (session.shouldPersist()) {
                            // queryMessageStatus is called with false for the message status and
                            // with true for the attachment status.
                            message.setStatus(MsgStatusEnum.statusOfValue(MsgDBHelper.queryMessageStatus(message.getUuid(), false)));
                            if (message.getAttachment() instanceof FileAttachment) {
                                message.setAttachStatus(AttachStatusEnum.statusOfValue(MsgDBHelper.queryMessageStatus(message.getUuid(), true)));
                            }
                        }
                    }
                }
            }
        }

        MessageReceiver.prepareMessages(messages);
        // The response is sent before the save below, so the caller gets the messages before they
        // are written locally.
        sendResponse(response, messages);

        if (notJudgeMessages.size() > 0) {
            long maxTime = session.getEndTime();
            // Only messages that pass filterMessagesByTime against the request end time are saved,
            // and the index is updated from the first of them.
            List<IMMessageImpl> filterMessages = MessageProcessor.filterMessagesByTime(notJudgeMessages, maxTime);
            if (!filterMessages.isEmpty()) {
                MsgDBHelper.saveMessages(filterMessages);
                // 索引
                final IMMessageImpl firstMessage = filterMessages.get(0);
                MessageProcessor.updateIndex(firstMessage, 0);
            }
        }

    }

}
