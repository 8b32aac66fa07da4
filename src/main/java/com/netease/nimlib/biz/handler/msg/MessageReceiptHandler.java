/*
 * Handles message receipts in three forms: the reply to this client's own SendReceiptRequest
 * (TimePacketO), a single incoming receipt (NameDetailPacket) and a batch sync
 * (RecordsTotalPacket). The outgoing case stores the earlier of the requested and server times for
 * the session. The incoming cases build ReceiptRecord lists and pass them to saveReceipts, which
 * writes the database, updates MessageReceiptCache and notifies observers. A response that is not
 * HTTP OK only answers the request with a null result.
 */
package com.netease.nimlib.biz.handler.msg;

import com.netease.nimlib.biz.SyncPreferences;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.biz.request.msg.SendReceiptRequest;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.three.NameDetailPacket;
import com.netease.nimlib.protocol.frame.three.RecordsTotalPacket;
import com.netease.nimlib.protocol.frame.three.TimePacketO;
import com.netease.nimlib.message.MessageReceiptCache;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.message.ReceiptRecord;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 消息送达机制中处理
 */
public class MessageReceiptHandler extends AbstractResponseHandler {


    /**
     * The receipt id comes from the packet's size field. When there is no local message time for
     * the detail account (time 0 or less), the id is used as the time; for example id 42 with no
     * history gives time 42.
     */
    private void handleMessageReceipt(NameDetailPacket packet) {
        String from = packet.getName();
        String to = packet.getDetail();
        long id = packet.getSize();
        // 最后与对方聊天的时间
        long time = MsgDBHelper.queryLastMessageTime(to);
        time = (time <= 0) ? id : time;
        ReceiptRecord messageReceipt = new ReceiptRecord(from, time, id);
        List<ReceiptRecord> receiptList = new ArrayList<>(1);
        receiptList.add(messageReceipt);
        saveReceipts(receiptList);
    }

    private void handleMessageReceiptBatch(RecordsTotalPacket packet) {
        List<ReceiptRecord> records = packet.getRecords();
        List<ReceiptRecord> messageReceipts = new ArrayList<>(records.size());
        List<String> accounts = new ArrayList<>(records.size());
        for (ReceiptRecord messageReceipt : records) {
            accounts.add(messageReceipt.account);
        }
        Map<String, ReceiptRecord> receiptMap = MsgDBHelper.queryReceiptRecords(accounts);
        for (ReceiptRecord messageReceipt : records) {
            // Keeps a record only if its account has no stored receipt or its receiptTime is
            // newer. For example, with a stored 100, an incoming 90 is dropped and an incoming 120
            // is kept with time set to 120.
            if (!receiptMap.containsKey(messageReceipt.account) ||
                    (messageReceipt.receiptTime > receiptMap.get(messageReceipt.account).receiptTime)) {
                messageReceipt.time = messageReceipt.receiptTime;
                messageReceipts.add(messageReceipt);
            }
        }
        saveReceipts(messageReceipts);
        // The total field is stored as the receipt timetag even when no record was new.
        SyncPreferences.saveMsgReceiptTimetag(packet.getTotal());
    }

    /**
     * An empty or null list returns before touching the database, the cache or observers.
     */
    private void saveReceipts(List<ReceiptRecord> receiptList) {
        if (receiptList == null || receiptList.isEmpty()) {
            return;
        }
        // 存储到数据库
        MsgDBHelper.saveReceiptRecords(receiptList);
        // 更新缓存
        MessageReceiptCache.getInstance().updateReceipts(receiptList);
        // 通知调用者
        ObserverNotifier.notifyMessageReceipts(toMessageReceipts(receiptList));
    }

    private List<MessageReceipt> toMessageReceipts(List<ReceiptRecord> messageReceipts) {
        if (messageReceipts != null && !messageReceipts.isEmpty()) {
            List<MessageReceipt> receipts = new ArrayList<>(messageReceipts.size());
            for (ReceiptRecord receipt : messageReceipts) {
                receipts.add(new MessageReceipt(receipt.account, receipt.time));
            }
            return receipts;
        }
        return null;
    }

    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            sendResponse(response, null);
            return;
        }
        if (response instanceof TimePacketO) { // 发送最后确认与某人的最后聊天时间
            // The session attached to this response is cast to SendReceiptRequest to read the time
            // and session id the receipt was sent with.
            SendReceiptRequest session = (SendReceiptRequest) getSession(response);
            TimePacketO packetO = (TimePacketO) response;
            // Uses the smaller of the two times; for example request 500 and server 480 record
            // 480.
            long lastTime = Math.min(session.getTime(), packetO.getTime());
            MessageReceipt receipt = new MessageReceipt(session.getSessionId(), lastTime);
            // 存储到数据库
            MsgDBHelper.saveMessageReceipt(receipt);
            // 更新缓存
            MessageReceiptCache.getInstance().updateReceipt(receipt);
            sendResponse(response, null);
        } else if (response instanceof NameDetailPacket) {
            handleMessageReceipt((NameDetailPacket) response);
        } else if (response instanceof RecordsTotalPacket) {
            handleMessageReceiptBatch((RecordsTotalPacket) response);
        }
    }
}
