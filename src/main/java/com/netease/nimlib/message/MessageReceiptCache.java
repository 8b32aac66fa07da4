package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest read receipts in memory: those this account sent, by session, and those it got, by
 * account.
 */
public class MessageReceiptCache {

    private static final MessageReceiptCache INSTANCE = new MessageReceiptCache();

    /**
     * Session id to the time of the last receipt sent; a later put replaces it, even one with an
     * older time.
     */
    private final Map<String, Long> sent = new ConcurrentHashMap<>();
    private final Map<String, ReceiptRecord> received = new ConcurrentHashMap<>();

    public static MessageReceiptCache getInstance() {
        return INSTANCE;
    }

    public void updateReceipt(MessageReceipt receipt) {
        sent.put(receipt.getSessionId(), receipt.getTime());
    }

    public void updateReceipts(List<ReceiptRecord> records) {
        for (ReceiptRecord record : records) {
            // For the same account, the last record in the list wins.
            received.put(record.account, record);
        }
    }
}
