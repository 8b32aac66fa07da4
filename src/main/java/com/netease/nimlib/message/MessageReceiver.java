package com.netease.nimlib.message;

import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.notification.MessageNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.MsgThreadOption;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.team.cache.TeamInfo;
import com.netease.nimlib.team.cache.TeamSyncHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns the messages the server sends into IMMessageImpl. A message's tags: 0 session type,
 * 1 receiver, 2 sender, 6 sender's name, 7 time, 8 message type, 9 text, 10 attachment (JSON),
 * 11 uuid, 12 server id, 14 push text, 15 push with the sender's name (0 or 1), 20-24 the thread
 * root's sender, receiver, time, server id and uuid, 25 time of the last quick comment.
 */
public class MessageReceiver {

    /**
     * The message in the buffer; null without a uuid, or when skipStored and the database holds
     * it. A received message from another account is unread; one of a history is not.
     */
    public static IMMessageImpl parseMessage(PacketBuffer buffer, boolean received, boolean skipStored) {
        // The uuid is read first, so nothing else is parsed for a message that has none or is
        // already stored.
        String uuid = buffer.getString(11);
        // && binds tighter than ||: an empty uuid is always dropped, and a stored one only when
        // skipStored.
        if (TextUtils.isEmpty(uuid) || skipStored && MsgDBHelper.queryMessageId(uuid) > 0) {
            return null;
        }
        IMMessageImpl message = new IMMessageImpl();
        message.setUuid(uuid);
        message.setServerId(buffer.getLong(12));
        message.setSessionType(SessionTypeEnum.typeOfValue(buffer.getInteger(0)));
        message.setSessionId(sessionIdOf(buffer));
        message.setFromAccount(buffer.getString(2));
        message.setFromNick(buffer.getString(6));
        // A logged-in account is needed. Out means sent by this account, also from another device.
        boolean out = NimClientContext.getAccount().equals(buffer.getString(2));
        message.setDirect(out ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        // Example: received from bob gives unread; received from self, or any history message,
        // gives success.
        message.setStatus(received && !out ? MsgStatusEnum.unread : MsgStatusEnum.success);
        message.setTime(buffer.getLong(7));
        message.setMsgType(MsgTypeEnum.typeOfValue(buffer.getInteger(8)));
        message.setContent(buffer.getString(9));
        String attach = buffer.getString(10);
        if (!TextUtils.isEmpty(attach)) {
            message.setAttachmentContent(attach);
            // Parsed by the message type of tag 8; the raw JSON is kept as well.
            message.setAttachment(MsgAttachmentFactory.getInstance().parseAttachment(buffer.getInteger(8), attach));
        }
        message.setPushContent(buffer.getString(14));
        // An absent tag 15 means push with the nick; only 0 turns it off.
        message.getConfig().enablePushNick = !buffer.has(15) || buffer.getInteger(15) != 0;
        // The root uuid (tag 24) decides whether there is a thread option; tags 20-23 are taken as
        // given.
        if (buffer.has(24)) {
            message.setThreadOption(new MsgThreadOption(buffer.getString(20), buffer.getString(21), buffer.getLong(22),
                    buffer.getLong(23), buffer.getString(24)));
        }
        message.setQuickCommentUpdateTime(buffer.getLong(25));
        return message;
    }

    /** A message pushed to this client; a team notification in it is applied to the team cache. */
    public static IMMessageImpl parseReceivedMessage(PacketBuffer buffer, boolean skipStored) {
        IMMessageImpl message = parseMessage(buffer, true, skipStored);
        if (message != null) {
            applyTeamNotification(message);
        }
        return message;
    }

    /** The id of the message's session, with its type: "p2p|alice", "team|t1". */
    public static String getSessionKey(PacketBuffer buffer) {
        return MessageUtil.buildSessionId(SessionTypeEnum.typeOfValue(buffer.getInteger(0)), sessionIdOf(buffer));
    }

    /** Puts the messages in time order, oldest first. */
    public static void prepareMessages(List<IMMessageImpl> messages) {
        Collections.sort(messages, new Comparator<IMMessageImpl>() {
            @Override
            public int compare(IMMessageImpl a, IMMessageImpl b) {
                // Collections.sort is stable, so messages with equal times keep their order.
                return Long.compare(a.getTime(), b.getTime());
            }
        });
    }

    /**
     * Makes the session's newest message its recent contact's, adds its unread messages to the
     * unread count and shows them in the status bar under the sender's name.
     */
    public static RecentContactImpl updateRecentContact(ArrayList<IMMessageImpl> messages, String fromNick) {
        // Sorts the caller's list in place. The list must not be empty, or get(size - 1) throws.
        prepareMessages(messages);
        List<IMMessageImpl> unread = new ArrayList<>();
        for (IMMessageImpl message : messages) {
            // Only parseMessage sets unread, for messages received from other accounts.
            if (message.getStatus() == MsgStatusEnum.unread) {
                unread.add(message);
            }
        }
        // Only the newest message goes through updateIndex, with all the unread ones counted at
        // once.
        RecentContactImpl recent = MessageProcessor.updateIndex(messages.get(messages.size() - 1), unread.size());
        MessageNotifier.notifyMessages(unread, fromNick);
        return recent;
    }

    private static String sessionIdOf(PacketBuffer buffer) {
        boolean p2p = SessionTypeEnum.typeOfValue(buffer.getInteger(0)) == SessionTypeEnum.P2P;
        boolean out = NimClientContext.getAccount().equals(buffer.getString(2));
        // Examples: p2p from bob gives "bob" (tag 2); p2p from this account to bob gives tag 1,
        // "bob"; a team gives tag 1, its id.
        return p2p && !out ? buffer.getString(2) : buffer.getString(1);
    }

    /** Members that came or went, a team changed or dismissed: the team cache follows. */
    private static void applyTeamNotification(IMMessageImpl message) {
        // Only team sessions with a notification attachment change the team cache.
        if (message.getSessionType() != SessionTypeEnum.Team || !(message.getAttachment() instanceof NotificationAttachment)) {
            return;
        }
        String tid = message.getSessionId();
        NotificationAttachment attachment = (NotificationAttachment) message.getAttachment();
        boolean mine = false;
        switch (attachment.getType()) {
            case InviteMember:
            case PassTeamApply:
            case AcceptInvite:
                // These three types carry a MemberChangeAttachment; the cast depends on it.
                MemberChangeAttachment added = (MemberChangeAttachment) attachment;
                TeamInfo team = TeamSyncHelper.parseTeam(added.getTeam());
                if (team != null) {
                    TeamSyncHelper.saveTeam(team);
                }
                TeamSyncHelper.addTeamMembers(tid, added.getTargets());
                // When this account is among those added, the team becomes active for it.
                if (added.getTargets().contains(NimClientContext.getAccount())) {
                    TeamSyncHelper.updateTeamActive(tid, true);
                }
                break;
            case KickMember:
                for (String account : ((MemberChangeAttachment) attachment).getTargets()) {
                    TeamSyncHelper.setTeamMemberState(tid, account, false);
                    // mine when this account is among those kicked.
                    mine |= account.equals(NimClientContext.getAccount());
                }
                break;
            case LeaveTeam:
                TeamSyncHelper.setTeamMemberState(tid, message.getFromAccount(), false);
                // The sender is the one who left; Out means this account left.
                mine = message.getDirect() == MsgDirectionEnum.Out;
                break;
            case UpdateTeam:
                TeamSyncHelper.applyTeamPacket(tid, ((UpdateTeamAttachment) attachment).getUpdatedFields());
                break;
            case DismissTeam:
                // Dismissing ends the team for every member, this account included.
                mine = true;
                break;
            default:
                break;
        }
        // Runs after the member states are changed.
        if (mine) {
            TeamSyncHelper.updateTeamActive(tid, false);
        }
    }
}
