/*
 * Handles broadcast messages that arrive either one at a time in a BodyPacketB or as a synced
 * BroadcastListResponse. A JSON array of ids kept in SyncPreferences stops a message from being
 * notified twice. A single message is notified, its id is recorded and an ack is sent for it.
 * During a list sync, ids already recorded are skipped and dropped from the working set, while new
 * ones are notified and collected into one batch ack. The highest id seen is then saved, and the
 * stored id list is rewritten to keep only ids above that maximum.
 */
package com.netease.nimlib.biz.handler.msg;

import android.text.TextUtils;

import com.netease.nimlib.biz.SyncPreferences;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.biz.policy.SendPolicy;
import com.netease.nimlib.biz.request.common.ListRequest;
import com.netease.nimlib.biz.request.sync.BroadcastAckRequest;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.three.BodyPacketB;
import com.netease.nimlib.biz.response.sync.BroadcastListResponse;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.util.JsonUtils2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class BroadcastMessageHandler extends AbstractResponseHandler {

    /**
     * Reads fields 1, 2, 4 and 5 of the buffer. The id and time are parsed from decimal strings,
     * so a non-numeric value makes Long.parseLong throw NumberFormatException. Returns null only
     * for a null buffer.
     */
    private BroadcastMessage parseBroadcastMessage(PacketBuffer packetBuffer) {
        if (packetBuffer == null) {
            return null;
        }
        BroadcastMessage message = new BroadcastMessage();
        message.setId(Long.parseLong(packetBuffer.getString(1)));
        message.setFromAccount(packetBuffer.getString(2));
        message.setTime(Long.parseLong(packetBuffer.getString(4)));
        message.setContent(packetBuffer.getString(5));
        return message;
    }

    /**
     * Returns the recorded ids as a set; an empty preference or unparsable text gives an empty
     * set.
     */
    private HashSet<Long> loadBroadcastIds() {
        HashSet<Long> ids = new HashSet<>();
        String jsonStr = SyncPreferences.getBroadcastMsgIds();
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONArray array = JsonUtils2.parseArray(jsonStr);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Long id = JsonUtils2.getLong(array, i);
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Appends id to the stored JSON array unless it is already there, so the array holds no
     * duplicates. If nothing is stored or the text fails to parse, the stored value is replaced by
     * an array holding only this id.
     */
    private void saveBroadcastId(long id) {
        String jsonStr = SyncPreferences.getBroadcastMsgIds();
        JSONArray idArray = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            idArray = JsonUtils2.parseArray(jsonStr);
            if (idArray != null) {
                boolean findId = false;
                for (int i = 0; i < idArray.length(); i++) {
                    Long sourceId = JsonUtils2.getLong(idArray, i);
                    if (id == sourceId) {
                        findId = true;
                        break;
                    }
                }
                if (!findId) {
                    idArray.put(id);
                }
            }
        }
        if (idArray == null) {
            idArray = new JSONArray();
            idArray.put(id);
        }
        SyncPreferences.saveBroadcastMsgIds(idArray.toString());
    }

    private void sendBroadcastAck(BaseResponse response, BroadcastMessage message) {
        BroadcastAckRequest s = new BroadcastAckRequest();
        s.setPacket(response.getPacket());
        s.setMessageId(message.getId());
        TaskDispatcher.getInstance().send(s, SendPolicy.DEFAULT);
    }

    /**
     * Rewrites the stored list with only ids strictly greater than threshold; for example ids {5,
     * 15} with threshold 12 leave [15].
     */
    private void cleanBroadcastIds(HashSet<Long> ids, long threshold) {
        if (ids != null) {
            JSONArray idArray = new JSONArray();
            for (long id : ids) {
                if (id > threshold) {
                    idArray.put(id);
                }
            }
            SyncPreferences.saveBroadcastMsgIds(idArray.toString());
        }
    }

    /**
     * Acknowledges a whole batch in one ListRequest with service 7 and command 17. It is sent
     * whatever the size of acks, including when every id had already been seen.
     */
    private void sendBroadcastAcks(List<Long> acks) {
        ListRequest s = new ListRequest();
        s.setServiceId((byte) 7);
        s.setCommandId((byte) 17);
        s.setIds(acks);
        TaskDispatcher.getInstance().send(s, SendPolicy.DEFAULT);
    }

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof BodyPacketB) {
            BodyPacketB resUidReq = (BodyPacketB) response;
            BroadcastMessage broadcastMessage = parseBroadcastMessage(resUidReq.getBody());
            if (broadcastMessage != null) {
                long id = broadcastMessage.getId();
                ObserverNotifier.notifyBroadcastMessage(broadcastMessage);
                // Recorded after notifying, so a later list sync that returns this id again skips
                // it instead of notifying a second time.
                saveBroadcastId(id);
                // 发送回复
                sendBroadcastAck(response, broadcastMessage);
            }
        } else if (response instanceof BroadcastListResponse) {
            BroadcastListResponse itemResponse = (BroadcastListResponse) response;
            List<PacketBuffer> items = itemResponse.getItems();
            long maxId = SyncPreferences.getMaxBroadcastMsgId();
            if (items != null && !items.isEmpty()) {
                HashSet<Long> ids = loadBroadcastIds();
                List<Long> acks = new ArrayList<>();
                for (PacketBuffer item : items) {
                    BroadcastMessage broadcastMessage = parseBroadcastMessage(item);
                    if (broadcastMessage != null) {
                        // The maximum is tracked over every parsed message, including ones already
                        // seen.
                        if (broadcastMessage.getId() > maxId) {
                            maxId = broadcastMessage.getId();
                        }
                        // Ids found in the set were already delivered through the single-message
                        // path. Removing them leaves only recorded ids that this sync did not
                        // return.
                        if (!ids.contains(broadcastMessage.getId())) {
                            ObserverNotifier.notifyBroadcastMessage(broadcastMessage);
                            acks.add(broadcastMessage.getId());
                        } else {
                            ids.remove(broadcastMessage.getId());
                        }
                    }
                }
                // Example: stored max 10, batch ids 8 and 12, stored ids {12, 15}. Id 8 is
                // notified and acked, 12 is skipped and removed from the set, the max becomes 12,
                // and cleanBroadcastIds keeps only 15.
                SyncPreferences.saveMaxBroadcastMsgId(maxId);
                cleanBroadcastIds(ids, maxId);
                sendBroadcastAcks(acks);
            }
        }
    }
}
