/*
 * Implements AVChatService by building one signalling request per call, stamping it with
 * getTransaction() from BaseService and handing it to TaskDispatcher. hangUp, accept and reject
 * also update the stored AVChatRecord for the channel, which they find through AVChatRecordDao.
 * accept marks the record Success and sets the start time that hangUp later turns into a duration.
 * The methods returning InvocationFuture return null, while call and joinChannelByName return an
 * AbortableRequestFuture that wraps their request.
 */
package com.netease.nimlib.avchat.signal;

import com.netease.nimlib.avchat.AVChatService;
import com.netease.nimlib.avchat.signal.protocol.request.AVChatAcceptRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatCallListRequest;
import com.netease.nimlib.avchat.signal.protocol.request.AVChatControlRequest;
import com.netease.nimlib.avchat.signal.protocol.request.AVChatHangUpRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatLiveTaskRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatMembersRequest;
import com.netease.nimlib.avchat.signal.protocol.request.AVChatNetDetectRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatNotifyRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatUidRequest;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatRecordDao;
import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.service.AbortableRequestFuture;
import com.netease.nimlib.invoke.BaseService;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.util.TimeUtil;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.ArrayList;
import java.util.List;

public class AVChatServiceImpl extends BaseService implements AVChatService {

    @Override
    public InvocationFuture hangUp(long channelId) {
        AVChatHangUpRequest hangUpRequest = new AVChatHangUpRequest(channelId);
        hangUpRequest.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(hangUpRequest);

        AVChatRecord record = AVChatRecordDao.findRecordByChannel(channelId);
        if (record != null && !record.isArchiving()) {
            // Example: a start of 10000 ms and a now of 75500 ms give (int)65500/1000 = 65 s. The
            // cast happens before the division, and Math.max stops a backward clock step from
            // producing a negative duration. A Success record with start time 0 skips both
            // branches and only gets updateRecordDuration.
            if (record.getState() == AVChatRecordState.Success && record.getStartTime() > 0) {
                record.setDuration(Math.max((int) (TimeUtil.now() - record.getStartTime()) / 1000, 0));
                AVChatHelper.notifyRecord(record, false);
            } else if (record.getState() != AVChatRecordState.Success) {
                record.setState(AVChatRecordState.Canceled);
                AVChatHelper.notifyRecord(record, false);
            }
            AVChatHelper.updateRecordDuration(record);
        }
        return null;
    }

    @Override
    public InvocationFuture accept(AVChatDataImpl avChatData, String extra) {
        if (avChatData != null) {
            AVChatAcceptRequest acceptRequest = new AVChatAcceptRequest(avChatData.getAccount(),
                    (byte) avChatData.getChatType().getValue(), avChatData.getChatId(), true, extra);
            acceptRequest.setTransaction(getTransaction());
            TaskDispatcher.getInstance().dispatch(acceptRequest);

            AVChatRecord record = AVChatRecordDao.findRecordByChannel(avChatData.getChatId());
            if (record != null) {
                record.setState(AVChatRecordState.Success);
                record.setStartTime(TimeUtil.now());
                AVChatHelper.notifyRecord(record, false);
            }
        }
        return null;
    }

    @Override
    public InvocationFuture reject(AVChatDataImpl avChatData, String extra) {
        if (avChatData != null) {
            AVChatAcceptRequest acceptRequest = new AVChatAcceptRequest(avChatData.getAccount(),
                    (byte) avChatData.getChatType().getValue(), avChatData.getChatId(), false, extra);
            acceptRequest.setTransaction(getTransaction());
            TaskDispatcher.getInstance().dispatch(acceptRequest);

            AVChatRecord record = AVChatRecordDao.findRecordByChannel(avChatData.getChatId());
            if (record != null) {
                record.setState(AVChatRecordState.Rejected);
                AVChatHelper.notifyRecord(record, true);
            }
        }
        return null;
    }

    @Override
    public AbortableFuture call(String callee, AVChatType chatType, AVChatNotifyOption notifyOption, String groupId) {
        // The single callee is wrapped in a one-element list because the notify request takes a
        // list of users.
        List<String> users = new ArrayList<>(1);
        users.add(callee);
        final AVChatNotifyRequest chatNotifyRequest = new AVChatNotifyRequest(users, (byte) chatType.getValue(), notifyOption, groupId);
        chatNotifyRequest.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(chatNotifyRequest);
        return new AbortableRequestFuture(chatNotifyRequest) {
            @Override
            public boolean abort() {
                chatNotifyRequest.cancel();
                return false;
            }
        };
    }

    @Override
    public InvocationFuture sendKeepCallingNotifyToIOS(AVChatDataImpl avChatData) {
        AVChatCallListRequest request = new AVChatCallListRequest(avChatData.getUserList(), (byte) avChatData.getChatType().getValue(), avChatData.getChatId());
        request.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(request);
        return null;
    }

    @Override
    public AbortableFuture joinChannelByName(final String channelName, boolean recordEnabled, final String extra) {
        final AVChatUidRequest request = new AVChatUidRequest(channelName, recordEnabled, extra);
        request.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(request);
        return new AbortableRequestFuture(request) {
            @Override
            public boolean abort() {
                request.markAcked();
                return false;
            }
        };
    }

    @Override
    public InvocationFuture sendControlCommand(long channelId, byte command) {
        Logger.d("AVChatService", "send control command: " + command);
        AVChatControlRequest request = new AVChatControlRequest(channelId, command);
        request.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(request);
        return null;
    }

    @Override
    public InvocationFuture createChannelByName(final String channelName, boolean recordEnabled, final String extra, final List tasks) {
        AVChatLiveTaskRequest request = new AVChatLiveTaskRequest(channelName, recordEnabled, extra, tasks);
        request.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(request);
        return null;
    }

    @Override
    public void queryUserAccountUidMapping(String extra_key, List ids ){
        AVChatMembersRequest membersRequest = new AVChatMembersRequest(extra_key, ids);
        membersRequest.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(membersRequest);
    }

    @Override
    public void uploadNetDetectResult(String info) {
        AVChatNetDetectRequest request = new AVChatNetDetectRequest(info);
        request.setTransaction(getTransaction());
        TaskDispatcher.getInstance().dispatch(request);
    }
}
