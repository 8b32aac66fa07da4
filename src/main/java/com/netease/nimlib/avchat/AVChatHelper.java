/*
 * Keeps stored messages, recent contacts and observers in step with call records. notifyRecord
 * first persists the record, then for one-to-one calls finds or builds the chat message whose id
 * is the channel id, saves it with the record as attachment and notifies observers.
 * updateRecordDuration back-fills a missing duration into that message, and handleMissedCall
 * updates unread count or read state for missed calls. The static notifiedChannelIds list is
 * shared by both notifying paths and is only added to, so each channel id triggers their
 * notifications at most once.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageProcessor;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.message.SessionReadHelper;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import java.util.ArrayList;

public class AVChatHelper {

    private static ArrayList<Long> notifiedChannelIds = new ArrayList<>();

    public static void handleMissedCall(final AVChatRecord r) {
        if (r == null) {
            return;
        }
        // The message id is the channel id as a string; nothing happens unless such a message
        // exists and the record state is Missed.
        IMMessageImpl p2pMessage = (IMMessageImpl) MsgDBHelper.queryMessage(String.valueOf(r.getChannelId()));
        if (p2pMessage == null || r.getState() != AVChatRecordState.Missed) {
            return;
        }
        // For a session other than the user's own account, the recent contact's unread index moves
        // by 1 if the message should count as unread, else by 0, and observers get the updated
        // contact.
        if (!p2pMessage.getSessionId().equals(SdkState.getAccount())) {
            ObserverNotifier.notifyRecentContact(MessageProcessor.updateIndex(p2pMessage,
                    MessageProcessor.shouldCountUnread(p2pMessage, true) ? 1 : 0));
        } else {
            long ts = p2pMessage.getTime();
            // Only when sessionReadAck is enabled is the session marked read up to the message's
            // time and an ack with that time sent; otherwise nothing changes.
            if (NimClientContext.getSdkOptions().sessionReadAck) {
                SessionReadHelper.markSessionRead(p2pMessage.getSessionId(), p2pMessage.getSessionType(), ts);
                SessionReadHelper.sendSessionReadAck(p2pMessage.getSessionId(), p2pMessage.getSessionType(), ts);
            }
        }

    }

    public static void notifyRecord(AVChatRecord r, boolean allowNotify) {
        // The record is stored for every call, rooms included; only one-to-one calls go on to the
        // message path.
        AVChatRecordDao.updateRecord(r);
        if (!r.isTwoPeople()) {
            return;
        }
        IMMessageImpl msg = (IMMessageImpl) MsgDBHelper.queryMessage(String.valueOf(r.getChannelId()));
        boolean insertSuccess = true;
        ArrayList changeMessages = new ArrayList<>(1);
        if (msg == null) {
            // With no message yet, one is parsed from the record's packet form; if parsing fails,
            // the record is logged as JSON and the method stops.
            msg = MessageReceiver.parseReceivedMessage(r.toPacket(), false);
            if (msg == null) {
                Logger.e("AVChatHelper", "Record to message is null. [" + r.toJson(false) + "]");
                return;
            }
            changeMessages.add(msg);
            // A new message is saved only after a successful insert; on failure nothing is saved
            // or notified.
            insertSuccess = MessageProcessor.insertMessages(changeMessages);
            if (!insertSuccess) {
                return;
            }
            MsgDBHelper.saveMessage(msg);
        } else {
            changeMessages.add(msg);
            // For an existing message, the insert result is kept but the record replaces the
            // attachment and is saved either way; only the notify step below depends on the
            // result.
            insertSuccess = MessageProcessor.insertMessages(changeMessages);
            msg.setAttachmentContent(null);
            msg.setAttachment(r);
            MsgDBHelper.saveMessage(msg);
        }
        if (!insertSuccess) {
            return;
        }
        RecentContactImpl recentContact = MessageProcessor.createRecentContact(msg);
        // The check short-circuits: with allowNotify false the channel is neither checked nor
        // marked, so a later call with allowNotify true can still notify.
        if (allowNotify
                && !checkAndMarkNotified(r.getChannelId())) {
            notifiedChannelIds.add(r.getChannelId());
            ObserverNotifier.notifyRecentContact(recentContact);
            ObserverNotifier.notifyMessagesChanged(changeMessages);
        }
    }

    // Returns true if the channel was already notified; otherwise remembers it and returns false.
    private static boolean checkAndMarkNotified(long channelId) {
        // Linear scan over all remembered ids, comparing the unboxed value with the channel id.
        for (Long id : notifiedChannelIds) {
            if (id.longValue() == channelId) {
                return true;
            }
        }
        notifiedChannelIds.add(channelId);
        return false;
    }

    public static void updateRecordDuration(AVChatRecord r) {
        IMMessageImpl msg = (IMMessageImpl) MsgDBHelper.queryMessage(String.valueOf(r.getChannelId()));
        // Shares the notified list with notifyRecord, so once a channel has been notified this
        // method does nothing, not even the duration fill.
        if (msg != null
                && !checkAndMarkNotified(r.getChannelId())) {
            MsgAttachment attachment = msg.getAttachment();
            if (attachment instanceof AVChatRecord) {
                // Duration is filled only when the new record has a positive duration and the
                // stored one has none: stored 0 and new 35 saves 35; stored 20 and new 35 leaves
                // 20.
                if (r.getDuration() > 0
                        && ((AVChatRecord) attachment).getDuration() <= 0) {
                    ((AVChatRecord) attachment).setDuration(r.getDuration());
                    MsgDBHelper.saveMessage(msg);
                }
            }

            // Observers are notified even when no duration was written, with the recent contact
            // read fresh from the database.
            ObserverNotifier.notifyRecentContact(MsgDBHelper.queryRecentContact(msg.getSessionId(), msg.getSessionType()));
            ArrayList changedMessages = new ArrayList<>(1);
            changedMessages.add(msg);
            ObserverNotifier.notifyMessagesChanged(changedMessages);
        }
    }


}
