/*
 * Routes call-signalling responses by packet type to one private handler per type. Types 1, 3, 4,
 * 6, 8, 10, 13 and 14 finish by passing a result, or null, to sendResponse; types 1 and 14 also
 * read the originating request through getSession. Types 2, 5, 7, 9, 12 and 15 forward events to
 * AVChatObserverNotifier or the call manager instead. Several handlers also create an
 * AVChatRecord, or fetch one by channel id from AVChatRecordDao, change its state, start time or
 * duration, and pass it to AVChatHelper.notifyRecord. Any other packet type is dropped.
 */
package com.netease.nimlib.avchat.protocol.handler.video;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.avchat.AVChatRecordDao;
import com.netease.nimlib.avchat.ChannelInfoImpl;
import com.netease.nimlib.avchat.SerializableItemList;
import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.avchat.observer.AVChatObserverNotifier;
import com.netease.nimlib.avchat.signal.protocol.request.AVChatHangUpRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatNotifyRequest;
import com.netease.nimlib.avchat.protocol.request.video.AVChatUidRequest;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCallInfoResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCallStartResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCalleeAckResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatControlResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatHangUpResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNotifyListResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNotifyResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatOnlineAckResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatOnlineCallResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatServerNotifyResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatSimpleResponse;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.util.TimeUtil;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.ArrayList;
import java.util.List;

public class AVChatResponseHandler extends AbstractResponseHandler {

    private void handleServerNotify(AVChatServerNotifyResponse notify) {
        // Only the account-to-uid mapping is forwarded; nothing is stored here.
        AVChatObserverNotifier.notifyUserAccountUidMapping(notify.getUidMapping());
    }

    //接收一个来电通知
    private void handleOnlineIncomingCall(AVChatOnlineCallResponse response) {
        // Builds call data from the push; incoming is true and acked is false, marking a call not
        // yet answered on this client.
        AVChatDataImpl info = new AVChatDataImpl();
        info.setTimeTag(response.getTimeTag());
        info.setChatType(AVChatType.typeOfValue(response.getCallType()));
        info.setChatId(response.getChannelId());
        info.setAccount(response.getAccount());
        info.setPeerUid(response.getPeerUid());
        info.setRemoteExtra(response.getRemoteExtra());
        info.setUserList(response.getUserList());
        info.setLocalExtra(response.getLocalExtra());
        info.setExtras(response.getExtras());
        info.setIncoming(true);
        info.setAcked(false);

        // An offline push is not posted to the manager as an incoming call, but it still produces
        // the record below.
        if (!response.isOffline()) {
            handleIncomingCall(info);
            Logger.info("AVChatResponseHandler", "receive an online incoming call");
        }

        // Every incoming push reports a record in the Missed state; later handlers that look it up
        // by channel id may change its state.
        AVChatRecord record = new AVChatRecord();
        record.setState(AVChatRecordState.Missed);
        record.setType(AVChatType.typeOfValue(response.getCallType()));
        record.setChannelId(response.getChannelId());
        record.setTime(response.getTimeTag());
        ArrayList<String> accIds = new ArrayList<>();
        accIds.add(response.getAccount());
        // Account ids list the caller first, then the local account.
        accIds.add(NimClientContext.getAccount());
        record.setAccountIds(accIds);
        record.setExtendMessage(info.getExtra());
        AVChatHelper.notifyRecord(record, false);
    }

    //被叫通知
    private void handleCalleeAck(AVChatCalleeAckResponse response) {
        // The event type follows isAgreed; the data carries channel id, account and call type.
        AVChatCalleeAckEvent event = new AVChatCalleeAckEvent(response.isAgreed() ? AVChatEventType.CALLEE_ACK_AGREE : AVChatEventType.CALLEE_ACK_REJECT,
                new AVChatDataImpl(response.getChannelId(), response.getAccount(), AVChatType.typeOfValue(response.getCallType())));
        AVChatObserverNotifier.notifyCalleeAck(event);
        // Observers are notified even when no record exists for the channel; only the record
        // update is skipped.
        AVChatRecord record = AVChatRecordDao.findRecordByChannel(response.getChannelId());
        if (record == null) return;
        if (response.isAgreed()) {
            record.setState(AVChatRecordState.Success);
            // The start time set on agreement is what handlePeerHangUp later subtracts to get the
            // call duration.
            record.setStartTime(TimeUtil.currentTimeMillis());
        } else {
            record.setState(AVChatRecordState.Rejected);
        }

        // The flag is true only for a rejected call.
        AVChatHelper.notifyRecord(record, record.getState() == AVChatRecordState.Rejected);
    }

    //一些简单的回应并没有操作，只返回一个成功或者失败
    private void handleSimpleEvent(AVChatSimpleResponse response) {
        // The pending request gets the response status only; the result object is null.
        sendResponse(response, null);
    }

    //控制通知
    private void handleControlNotification(AVChatControlResponse response) {
        // Call type is set to UNKNOWN; only the channel id, account and command reach observers.
        AVChatControlEvent event = new AVChatControlEvent(AVChatEventType.CONTROL_NOTIFICATION, new AVChatDataImpl(response.getChannelId(), response.getAccount(), AVChatType.UNKNOWN), response.getCommand());

        AVChatObserverNotifier.notifyControl(event);
    }

    private void handleNotifyList(AVChatNotifyListResponse response) {
        // Only the timetag is filled in before the info is handed to the session.
        ChannelInfoImpl info = new ChannelInfoImpl();
        info.setTimetagMs(response.getTimetag());
        sendResponse(response, info);
    }

    //挂断通知
    private void handlePeerHangUp(AVChatHangUpResponse response) {
        // The event carries the hang-up timestamp from the response.
        AVChatCommonEvent event = new AVChatCommonEvent(AVChatEventType.PEER_HANG_UP, new AVChatDataImpl(response.getChannelId(), response.getAccount(), AVChatType.UNKNOWN, response.getTimestamp()));
        AVChatObserverNotifier.notifyHangUp(event);
        AVChatRecord record = AVChatRecordDao.findRecordByChannel(response.getChannelId());
        if (record == null) return;
        // A zero duration is treated as not yet set: the duration is filled in when possible, the
        // record is reported and missed-call handling runs; a record that already has a duration
        // skips this block.
        if (record.getDuration() == 0) {
            // Duration stays 0 when the record is archiving or has no start time, for example a
            // call never agreed to.
            if (!record.isArchiving() && record.getStartTime() > 0) {
                // Integer division truncates to whole seconds, e.g. a start at 1,000,000 ms and a
                // hang-up at 1,065,500 ms give 65500 / 1000 = 65.
                long duration = (response.getTimestamp() - record.getStartTime()) / 1000L;
                record.setDuration((int) duration);
            }
            AVChatHelper.notifyRecord(record, false);
            AVChatHelper.handleMissedCall(record);
        }

        // Missed records keep their stored duration unchanged.
        if (record.getState() != AVChatRecordState.Missed) {
            AVChatHelper.updateRecordDuration(record);
        }
    }

    private void handleCallInfo(AVChatCallInfoResponse response) {
        // The session is cast to AVChatUidRequest, so this path expects only responses to that
        // request.
        AVChatUidRequest session = (AVChatUidRequest) getSession(response);

        AVChatDataImpl info = null;
        // Call data is built only on success and while the session is not acked; otherwise
        // sendResponse gets null.
        if (response.isHttpOk() && !session.isAcked()) {
            info = new AVChatDataImpl();
            info.setTimeTag(response.getTimeTag());
            info.setPeerUid(((Long) response.getUidMap().get(NimClientContext.getAccount())).longValue());
            info.setChatId(response.getChannelId());
            info.setPeerUid(response.getPeerUid());
            info.setExtras(response.getUidMap());
            info.setLocalExtra(response.getLocalExtra());
            info.setPeerUid(response.getPeerUid());
            info.setExtra(response.getExtra());
            // Outgoing and acked, unlike the incoming push data built in handleOnlineIncomingCall.
            info.setIncoming(false);
            info.setAcked(true);
        }
        sendResponse(response, info);
    }

    private void handleCallStart(AVChatCallStartResponse response) {
        // On success the items are wrapped in SerializableItemList; on failure the session
        // receives null.
        sendResponse(response, response.isHttpOk() ? new SerializableItemList(response.getItems()) : null);
    }

    //在线通知ACK
    private void handleOnlineAck(AVChatOnlineAckResponse response) {
        // The account is null, and the event adds the client type and the timestamp of the
        // responding client.
        AVChatOnlineAckEvent event = new AVChatOnlineAckEvent(response.isAgreed() ? AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT,
                new AVChatDataImpl(response.getChannelId(), null, AVChatType.typeOfValue(response.getCallType()), response.getTimestamp()), response.getClientType());

        AVChatObserverNotifier.notifyOnlineAck(event);
        // Same record update as handleCalleeAck: agreement marks success and start time, refusal
        // marks Rejected.
        AVChatRecord record = AVChatRecordDao.findRecordByChannel(response.getChannelId());
        if (record == null) return;
        if (response.isAgreed()) {
            record.setState(AVChatRecordState.Success);
            record.setStartTime(TimeUtil.currentTimeMillis());
        } else {
            record.setState(AVChatRecordState.Rejected);
        }

        AVChatHelper.notifyRecord(record, record.getState() == AVChatRecordState.Rejected);
    }

    //主叫通知的回应
    private void handleMissedCall(AVChatNotifyResponse response) {
        // The session must be the AVChatNotifyRequest that produced this response; its uids, call
        // type and options build the record.
        AVChatNotifyRequest request = (AVChatNotifyRequest) getSession(response);
        AVChatRecord record = new AVChatRecord();
        record.setType(AVChatType.typeOfValue(request.getCallType()));
        List<String> accIds = new ArrayList<>();
        accIds.add(NimClientContext.getAccount());
        // Account ids list the local account first, then every callee uid from the request.
        accIds.addAll(request.getUids());
        record.setAccountIds(accIds);
        // The local clock time is replaced by the server time tag on success.
        record.setTime(TimeUtil.currentTimeMillis());
        // The record starts as Missed in every case; on failure or cancellation it has no channel
        // id.
        record.setState(AVChatRecordState.Missed);
        AVChatNotifyOption option = request.getNotifyOption();
        if (option != null) {
            record.setExtendMessage(option.extendMessage);
        }

        AVChatDataImpl info = null;
        if (response.isHttpOk()) {
            // A call cancelled before this response arrived is hung up on the new channel, and
            // info stays null so the session gets no call data.
            if (request.isCancelled()) {
                TaskDispatcher.getInstance().send(new AVChatHangUpRequest(response.getChannelId()));
            } else {
                info = new AVChatDataImpl();
                info.setTimeTag(response.getTimeTag());
                info.setPeerUid(response.getPeerUid());
                info.setChatId(response.getChannelId());
                info.setRemoteExtra(response.getRemoteExtra());
                info.setAccount(response.getAccount());
                info.setExtras(response.getExtras());
                info.setLocalExtra(response.getLocalExtra());
                info.setUserList(request.getUids());
                info.setIncoming(false);
                info.setAcked(false);

                record.setTime(response.getTimeTag());
                record.setChannelId(response.getChannelId());
            }
        }

        // The session is answered before the record is reported; the record is reported on failure
        // and cancellation too.
        sendResponse(response, info);
        AVChatHelper.notifyRecord(record, false);
    }

    //来电通知给上层
    private void handleIncomingCall(AVChatDataImpl info) {
        // Guards against a null info by logging and returning without posting anything.
        if (info == null) {
            Logger.error("AVChatResponseHandler", "receive a incoming call but info is null");
            return;
        }


        // Incoming calls are delivered through the manager's shared instance.
        AVChatManagerImpl.InstanceHolder.instance.postIncomingChat(info);
    }

    @Override
    public void handle(BaseResponse response) {
        // Each case casts to the response class for its type, so a mismatched type and class would
        // throw ClassCastException.
        switch (response.getPacketType()) {
            case 1:
                handleMissedCall((AVChatNotifyResponse) response);
                break;
            case 2:
                handleOnlineIncomingCall((AVChatOnlineCallResponse) response);
                break;
            case 3:
                handleCallStart((AVChatCallStartResponse) response);
                break;
            case 4:
            // Types 4, 6, 8 and 10 share the simple path that only completes the pending request.
            case 6:
            case 8:
            case 10:
                handleSimpleEvent((AVChatSimpleResponse) response);
                break;
            case 5:
                handleCalleeAck((AVChatCalleeAckResponse) response);
                break;
            case 7:
                handlePeerHangUp((AVChatHangUpResponse) response);
                break;
            case 9:
                handleControlNotification((AVChatControlResponse) response);
                break;
            case 12:
                handleOnlineAck((AVChatOnlineAckResponse) response);
                break;
            case 13:
                handleNotifyList((AVChatNotifyListResponse) response);
                break;
            case 14:
                handleCallInfo((AVChatCallInfoResponse) response);
                break;
            case 15:
                handleServerNotify((AVChatServerNotifyResponse) response);
                break;
            // Unlisted packet types are ignored without logging.
            default:
                break;
        }
    }
}
