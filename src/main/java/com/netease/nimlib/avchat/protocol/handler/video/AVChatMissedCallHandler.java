/*
 * Processes a batch of call records pushed by the server. Each record's JSON string at tag 10 is
 * parsed and reported through AVChatHelper. For a missed call, the stored message whose id equals
 * the channel id is first re-announced to observers as incoming, and then the missed-call handling
 * runs. The long at tag 12 of each parsed record is collected. After the loop, one ListRequest
 * carrying all collected ids is sent on service 9, command 11.
 */
package com.netease.nimlib.avchat.protocol.handler.video;

import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.avchat.protocol.response.video.AVChatKeepResponse;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.biz.policy.SendPolicy;
import com.netease.nimlib.biz.request.common.ListRequest;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;

import java.util.ArrayList;
import java.util.List;

//未接来电

public class AVChatMissedCallHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            return;
        }

        AVChatKeepResponse aVChatKeepPacket = (AVChatKeepResponse) response;
        // The list is sized for the whole batch, but it only receives ids of records that parsed.
        List<Long> ids = new ArrayList<>(aVChatKeepPacket.getRecords().size());
        for (PacketBuffer buffer : (List<PacketBuffer>) aVChatKeepPacket.getRecords()) {
            AVChatRecord record = AVChatRecord.fromJsonString(buffer.getString(10));
            if (record == null) {
                // A record whose JSON fails to parse is skipped before its tag-12 id is added, so
                // it is left out of the ListRequest.
                continue;
            } else {
                // The flag is false only for Missed records, which get the extra handling below.
                AVChatHelper.notifyRecord(record, record.getState() != AVChatRecordState.Missed);
            }
            if (record.getState() == AVChatRecordState.Missed) {
                // The message lookup uses the channel id as a string; if nothing is stored under
                // it, no incoming-message notification is sent, but handleMissedCall still runs.
                IMMessageImpl ms = (IMMessageImpl) MsgDBHelper.queryMessage(String.valueOf(record.getChannelId()));
                if (ms != null) {
                    List<IMMessageImpl> msg = new ArrayList<>();
                    msg.add(ms);
                    ObserverNotifier.notifyIncomingMessages(msg);
                }

                AVChatHelper.handleMissedCall(record);
            }
            ids.add(buffer.getLong(12));
        }

        // Nothing is sent when the batch was empty or no record parsed.
        if (!ids.isEmpty()) {
            ListRequest request = new ListRequest();
            request.setServiceId((byte) 9);
            request.setCommandId((byte) 11);
            request.setIds(ids);
            TaskDispatcher.getInstance().send(request, SendPolicy.DEFAULT);
        }
    }
}
