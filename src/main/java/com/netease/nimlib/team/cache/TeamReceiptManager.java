/*
 * Batches team message read receipts and delivers them after a delay through a singleton
 * DelayedBatcher set up with a delay of 300 and a named worker. When a batch flushes, receipts are
 * reduced to one per message id, written to ReceiptStore, and then broadcast through
 * EventNotifier. Callers add lists via notifyReceipts and can force delivery early with flush.
 */
package com.netease.nimlib.team.cache;

import com.netease.nimlib.notifier.EventNotifier;
import com.netease.nimlib.sdk.msg.model.TeamMessageReceipt;
import com.netease.nimlib.cache.DelayedBatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamReceiptManager {
    private ReceiptNotifier notifier = new ReceiptNotifier();

    public static TeamReceiptManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void flush() {
        notifier.flush();
    }

    public void notifyReceipts(List<TeamMessageReceipt> teamMessageReceipts) {
        notifier.add(teamMessageReceipts);
    }

    static class SingletonHolder {
        static final TeamReceiptManager INSTANCE = new TeamReceiptManager();
    }

    class ReceiptNotifier extends DelayedBatcher {

        private ReceiptNotifier() {
            super(300, "NIM_TEAM_MSG_RECEIPT_NOTIFIER");
        }

        @Override
        public void onFlush(List data) {
            if (data == null) {
                return;
            }

            // keep only the receipt with the highest ack count per message
            Map<String, TeamMessageReceipt> receiptMap = new HashMap<>(data.size());
            for (Object value : data) {
                TeamMessageReceipt receipt = (TeamMessageReceipt) value;
                TeamMessageReceipt currentReceipt = receiptMap.get(receipt.getMsgId());
                // For message A arriving with ack counts 2, 5 and 3, only the 5 is kept; on equal
                // counts the first receipt seen stays.
                if (currentReceipt == null || receipt.getAckCount() > currentReceipt.getAckCount()) {
                    receiptMap.put(receipt.getMsgId(), receipt);
                }
            }

            // The batch list is refilled in place, so the same list object goes to the store and
            // then to listeners.
            data.clear();
            data.addAll(receiptMap.values());

            // Stored before notifying, so listeners that read ReceiptStore see the new counts.
            ReceiptStore.getInstance().updateReceipts(data);

            EventNotifier.notifyTeamReceipts(data);
        }
    }
}
