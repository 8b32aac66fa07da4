/*
 * Stores a batch of offline or roaming messages and updates recent contacts from them; packet type
 * 4 marks the batch as offline. Messages are de-duplicated by UUID, marked through field 13,
 * parsed and grouped by session key. Those already stored locally are left out of the database
 * insert, and bodies, indexes and local extensions are then built. Each session's split result
 * either updates a recent contact or deletes messages. Only offline batches are acked to the
 * server afterwards, and subclasses can hook each buffer through onMessageReceived or override the
 * offline test and the acks.
 */
package com.netease.nimlib.biz.handler.sync;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.biz.policy.SendPolicy;
import com.netease.nimlib.biz.request.common.ListRequest;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response.type4.TimeSortedListResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageProcessor;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 离线消息/漫游消息处理
 */
public class RoamingMessageHandler extends AbstractResponseHandler {


    /**
     * Packet type 4 means offline; every other packet type is handled as roaming.
     */
    protected boolean isOfflineMessage(BaseResponse response) {
        return response.getPacketType() == 4;
    }

    @Override
    public void handle(BaseResponse response) {
        // A failed response is dropped: nothing is stored, acked or answered.
        if (!response.isHttpOk()) {
            return;
        }
        boolean isOfflineMessage = isOfflineMessage(response);
        TimeSortedListResponse res = (TimeSortedListResponse) response;
        List<PacketBuffer> items = res.getItems();
        Map<String, ArrayList<IMMessageImpl>> sessionMsgMap = new HashMap<>();
        Map<String, String> sessionIdMap = new HashMap<>();
        List<IMMessageImpl> messages = new ArrayList<>();
        List<PacketBuffer> packets = new ArrayList<>();
        // 消息去重
        Set<String> uuidSet = new HashSet<>(items.size());
        for (PacketBuffer buffer : items) {
            // Field 11 carries the UUID used to de-duplicate within this batch.
            String uuid = buffer.getString(11);
            if (!uuidSet.contains(uuid)) {
                // 收到离线/漫游消息
                buffer.put(13, 1);
                onMessageReceived(buffer);
                // 解析消息
                IMMessageImpl message = MessageReceiver.parseReceivedMessage(buffer, false);
                if (message != null) {
                    String sessionId = MessageReceiver.getSessionKey(buffer);
                    ArrayList<IMMessageImpl> messageList = sessionMsgMap.get(sessionId);
                    if (messageList == null) {
                        messageList = new ArrayList<>();
                        sessionMsgMap.put(sessionId, messageList);
                    }
                    // 来自同一个会话的消息
                    messageList.add(message);
                    // For incoming messages, each buffer's field 6 overwrites the previous entry,
                    // so sessionIdMap ends up with the value from the last incoming buffer of each
                    // session.
                    if (message.getDirect() != MsgDirectionEnum.Out) {
                        String fromTime = buffer.getString(6);
                        sessionIdMap.put(sessionId, fromTime);
                    }
                    uuidSet.add(message.getUuid());
                    messages.add(message);
                    packets.add(buffer);
                }
            }
        }
        // 移除本地存在的消息
        Set<String> localExistenceMessageUids = MessageProcessor.getLocalExistingUuids(messages);
        boolean localExistenceMessageUidExists = localExistenceMessageUids != null && !localExistenceMessageUids.isEmpty();
        // 保存消息到DB中
        if (localExistenceMessageUidExists) {
            // 过滤出存在本地消息的消息
            List<IMMessageImpl> judgeMessages = MessageProcessor.excludeLocalMessages(messages, localExistenceMessageUids);
            // Only messages whose UUIDs are not in the local set are inserted.
            MsgDBHelper.saveMessages(judgeMessages);
        } else {
            MsgDBHelper.saveMessages(messages);
        }
        // 存储消息Body
        MessageProcessor.saveMessageBodies(packets);
        // 生成 索引&本地扩展
        MessageProcessor.buildIndex(messages);
        MessageProcessor.buildLocalExtension(messages);
        List<RecentContactImpl> recentContacts = new ArrayList<>();
        for (String sessionId : sessionMsgMap.keySet()) {
            // The split result carries the messages used for a recent-contact update and a set of
            // UUIDs that are deleted below.
            MessageProcessor.SplitResult result = MessageProcessor.splitMessages(sessionMsgMap.get(sessionId), localExistenceMessageUids);
            // 判断是否有需要更新的消息索引
            if (result.hasMessages()) {
                ArrayList<IMMessageImpl> messageList = (ArrayList<IMMessageImpl>) result.messages;
                RecentContactImpl recent;
                // When session read acks are enabled, or the batch is offline, updateRecentContact
                // builds the contact from the session's field-6 value. Otherwise the messages are
                // prepared and notified here, and the contact is built from the last message in
                // the list.
                if (NimClientContext.getOptions().sessionReadAck || isOfflineMessage) {
                    recent = MessageReceiver.updateRecentContact(messageList, sessionIdMap.get(sessionId));
                } else {
                    // 只用最后一条消息的索引创建最近会话
                    MessageReceiver.prepareMessages(messageList);
                    ObserverNotifier.notifyIncomingMessages(messageList);
                    recent = MessageProcessor.createRecentContact(messageList.get(messageList.size() - 1));
                }
                if (recent != null) {
                    recentContacts.add(recent);
                }
            }
            // 判断是否有需要删除的历史消息
            if (result.hasRemoveUuids()) {
                Set<String> removeUuids = result.removeUuids;
                MessageProcessor.deleteMessages(removeUuids);
            }
        }
        // 通知最近会话
        if (!recentContacts.isEmpty()) {
            ObserverNotifier.notifyRecentContacts(recentContacts);
        }
        // 向服务器发送消息确认包
        if (isOfflineMessage) {
            // Acks are built from the original items, including duplicates and buffers that failed
            // to parse, not from the filtered messages.
            sendMsgAcks(items, response.getCode());
        }
        Logger.info("received " + (isOfflineMessage ? "offline" : "roaming") + " messages, count=" + messages.size());
    }

    /**
     * 接收到消息
     *
     * @param buffer PacketBuffer
     */
    protected void onMessageReceived(PacketBuffer buffer) {
        // nothing to do
    }

    /**
     * 发送包头处理(消息确认, 已读回执确认等)
     */
    protected void sendMsgAcks(List<PacketBuffer> buffers, int code) {
        // Field 0 selects the ack kind. Kind 0 acks the message by its field-12 value; kind 1
        // keeps the highest field-12 value per field-1 account; other values are ignored. Example:
        // for one account with values 5 and 9, only 9 is sent.
        List<Long> messageAcks = new ArrayList<>(buffers.size());
        Map<String, Long> readAckMap = new HashMap<>();
        for (PacketBuffer buffer : buffers) {
            long otherTime = buffer.getLong(12);
            int permission = buffer.getInteger(0);
            if (permission == 0) {
                messageAcks.add(otherTime);
            } else if (permission == 1) {
                String otherAccount = buffer.getString(1);
                Long v = readAckMap.get(otherAccount);
                if (v == null || v < otherTime) {
                    readAckMap.put(otherAccount, otherTime);
                }
            }
        }
        // Message acks go out in one ListRequest with service 7 and command 2.
        if (!messageAcks.isEmpty()) {
            ListRequest requestSession = new ListRequest();
            requestSession.setServiceId((byte) 7);
            requestSession.setCommandId((byte) 2);
            requestSession.setIds(messageAcks);
            TaskDispatcher.getInstance().send(requestSession, SendPolicy.DEFAULT);
        }
        if (!readAckMap.isEmpty()) {
            List<Long> timeList = new ArrayList<>(readAckMap.values());
            ListRequest requestSession = new ListRequest();
            // Read acks go out as one value per account with service 8 and command 3, and carry
            // the response code only when it is positive.
            requestSession.setServiceId((byte) 8);
            requestSession.setCommandId((byte) 3);
            requestSession.setIds(timeList);
            if (code > 0) {
                requestSession.setCode(code);
            }
            TaskDispatcher.getInstance().send(requestSession, SendPolicy.DEFAULT);
        }
    }
}
