package com.netease.nimlib.message;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What is done with messages the server sends, beside saving them: their raw bodies, the text
 * index (msg_index), the session index (each session's recent contact) and their local
 * extensions, and the split of a synced session into what is new and what was deleted here.
 */
public class MessageProcessor {

    /** The messages of one session of a sync: those to index, and the uuids to delete again. */
    public static class SplitResult {
        /**
         * Public and filled by splitMessages; uuids are in removeUuids or messages, never both.
         */
        public List<IMMessageImpl> messages = new ArrayList<>();
        public Set<String> removeUuids = new HashSet<>();

        public boolean hasMessages() {
            return !messages.isEmpty();
        }

        public boolean hasRemoveUuids() {
            return !removeUuids.isEmpty();
        }
    }

    /** The uuids of the messages that the database holds already. */
    public static Set<String> getLocalExistingUuids(List<IMMessageImpl> messages) {
        // One database query for the whole list.
        return MsgDBHelper.queryStoredUuids(uuidsOf(messages));
    }

    /**
     * localUuids must not be null here; splitMessages, unlike this, takes null as "none held".
     */
    public static List<IMMessageImpl> excludeLocalMessages(List<IMMessageImpl> messages, Set<String> localUuids) {
        List<IMMessageImpl> result = new ArrayList<>(messages.size());
        for (IMMessageImpl message : messages) {
            if (!localUuids.contains(message.getUuid())) {
                result.add(message);
            }
        }
        return result;
    }

    /** Keeps each message's packet as the server sent it, by uuid. */
    public static void saveMessageBodies(List<PacketBuffer> packets) {
        MsgDBHelper.saveMessageBodies(packets);
    }

    /**
     * Puts the messages made here (such as call records) in the text index; false, and nothing
     * indexed, when one of them was deleted here for self, so that it does not come back.
     */
    public static boolean insertMessages(List<IMMessageImpl> messages) {
        // One deleted uuid blocks the whole list; nothing is indexed then.
        if (!MsgDBHelper.queryDeletedUuids(uuidsOf(messages)).isEmpty()) {
            return false;
        }
        buildIndex(messages);
        return true;
    }

    /** Whether the message adds to its session's unread count: an incoming one, still unread. */
    public static boolean shouldCountUnread(IMMessageImpl message, boolean incoming) {
        // Both the caller's flag and the message's own direction must say incoming; a message this
        // account sent from another device is Out and never counted.
        return incoming && message.getDirect() == MsgDirectionEnum.In && message.getStatus() == MsgStatusEnum.unread;
    }

    /** Puts the messages' texts in the text index. */
    public static void buildIndex(List<IMMessageImpl> messages) {
        MsgDBHelper.saveIndex(messages);
    }

    public static void removeIndex(IMMessage message) {
        MsgDBHelper.deleteIndex(message.getUuid());
    }

    /** Gives each message the local extension its stored copy has. */
    public static void buildLocalExtension(List<IMMessageImpl> messages) {
        for (IMMessageImpl message : messages) {
            Map extension = MsgDBHelper.queryLocalExtension(message.getUuid());
            // With no stored extension, the message keeps the one it has.
            if (extension != null) {
                message.setLocalExtension(extension);
            }
        }
    }

    /**
     * New messages are those not held before the sync; messages deleted here for self are to be
     * deleted again, so that the sync does not bring them back.
     */
    public static SplitResult splitMessages(List<IMMessageImpl> messages, Set<String> localUuids) {
        SplitResult result = new SplitResult();
        Set<String> deleted = MsgDBHelper.queryDeletedUuids(uuidsOf(messages));
        for (IMMessageImpl message : messages) {
            // Checked first, so a message both deleted and held goes to removeUuids.
            if (deleted.contains(message.getUuid())) {
                result.removeUuids.add(message.getUuid());
            } else if (localUuids == null || !localUuids.contains(message.getUuid())) {
                result.messages.add(message);
            }
        }
        return result;
    }

    public static void deleteMessages(Set<String> uuids) {
        MsgDBHelper.deleteMessages(uuids);
    }

    /** The messages up to the time; all of them for a time of 0 or less. */
    public static List<IMMessageImpl> filterMessagesByTime(List<IMMessageImpl> messages, long maxTime) {
        List<IMMessageImpl> result = new ArrayList<>(messages.size());
        for (IMMessageImpl message : messages) {
            // Example: maxTime 1000 keeps times 1000 and below and drops 1001; maxTime 0 keeps
            // all.
            if (maxTime <= 0 || message.getTime() <= maxTime) {
                result.add(message);
            }
        }
        return result;
    }

    /** The session's recent contact from the message, its unread count unchanged. */
    public static RecentContactImpl createRecentContact(IMMessageImpl message) {
        // Unread 0 leaves the stored count as it is.
        return updateIndex(message, 0);
    }

    /**
     * The session index: the message becomes its session's last one unless a later one is, and
     * the unread count grows by unread. Returns the session's recent contact as saved.
     */
    public static RecentContactImpl updateIndex(IMMessageImpl message, int unread) {
        RecentContactImpl recent = MsgDBHelper.queryRecentContact(message.getSessionId(), message.getSessionType());
        if (recent == null) {
            recent = new RecentContactImpl();
            recent.setContactId(message.getSessionId());
            recent.setSessionType(message.getSessionType());
        }
        // An equal time replaces too, so of two messages with one time the later call wins. A new
        // contact has no message id and always takes this one.
        if (recent.getRecentMessageId() == null || message.getTime() >= recent.getTime()) {
            recent.setFromAccount(message.getFromAccount());
            recent.setRecentMessageId(message.getUuid());
            recent.setContent(message.getContent());
            recent.setMsgType(message.getMsgType().getValue());
            recent.setMsgStatus(message.getStatus());
            recent.setAttachStr(message.getAttachStr());
            recent.setTime(message.getTime());
        }
        // Added even when the message is older than the session's last one.
        recent.setUnreadCount(recent.getUnreadCount() + unread);
        // Saved on every call, even when nothing changed.
        MsgDBHelper.saveRecentContact(recent);
        return recent;
    }

    private static List<String> uuidsOf(List<IMMessageImpl> messages) {
        // Keeps order and duplicates.
        List<String> uuids = new ArrayList<>(messages.size());
        for (IMMessageImpl message : messages) {
            uuids.add(message.getUuid());
        }
        return uuids;
    }
}
