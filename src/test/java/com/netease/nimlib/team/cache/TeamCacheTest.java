package com.netease.nimlib.team.cache;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.TEAM;
import static com.netease.nimlib.MessageTesting.from;
import static com.netease.nimlib.MessageTesting.list;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.push;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.MessageTesting.Events;
import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import standin.ImPeer;
import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class TeamCacheTest {

    private ImServer server;
    private ImPeer bob;

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
        bob = MessageTesting.bob(server);
        // Sent before login, so alice receives them in her sync; the second is stamped later and
        // carries the rename.
        send(bob, notification("n1", 1000, "{\"id\":0,\"data\":{\"ids\":[\"alice\",\"bob\"],"
                + "\"tinfo\":{\"1\":\"t1\",\"3\":\"Maths\",\"4\":\"1\",\"8\":\"1\"}}}"));
        send(bob, notification("n2", 2000, "{\"id\":3,\"data\":{\"tinfo\":{\"3\":\"Maths 101\"}}}"));
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.close();
    }

    /**
     * A team text message with no text, stamped with the given time and carrying the attach JSON
     * at tag 10.
     */
    private static PacketBuffer notification(String uuid, long time, String attach) {
        PacketBuffer message = text(TEAM, "t1", uuid, null);
        message.put(7, time);
        message.put(8, 5);
        message.put(10, attach);
        return message;
    }

    /**
     * A member packet for t1 that sets the account's notify bits at tag 7, for
     * updateMemberFromPacket.
     */
    private static PacketBuffer memberBits(String account, long bits) {
        PacketBuffer member = new PacketBuffer();
        member.put(1, "t1");
        member.put(3, account);
        member.put(7, bits);
        return member;
    }

    @Test
    public void teamNotificationsAtSyncBuildTheTeamCache() {
        Events<List<Team>> updates = new Events<>();
        // Registered before login so the updates produced by the sync are caught.
        NIMClient.getService(TeamServiceObserver.class).observeTeamUpdate(updates, true);
        login();

        // Waiting for the later name shows that both notifications were applied in time order.
        SdkTesting.await("the renamed team", () -> "Maths 101".equals(TeamStorage.getTeamName("t1")));
        TeamInfo team = TeamStorage.getTeam("t1");
        assertTrue(team.isMyTeam());
        assertEquals(TeamMessageNotifyTypeEnum.All, team.getMessageNotifyType());
        assertEquals(TeamMemberType.Normal, TeamStorage.getMemberType("t1", "bob"));
        // The first team in the first update event must be t1.
        assertEquals("t1", updates.first("a team update").get(0).getId());
    }

    @Test
    public void messagesOfATeamThisAccountMutedAreNotNotified() throws Exception {
        login();
        // The sync is handled once its messages are acked; its team notifications came before the mute.
        SdkTesting.await("the sync's acks", () -> server.messages().undelivered("alice").isEmpty());
        // Set after the sync, so the messages sent below are the ones checked for notifications.
        NimClientContext.getOptions().statusBarNotificationConfig = new StatusBarNotificationConfig();
        TeamSyncHelper.updateMemberFromPacket(memberBits("alice", TeamNotifyFlags.MUTE));
        assertEquals(TeamMessageNotifyTypeEnum.Mute, TeamStorage.getTeam("t1").getMessageNotifyType());

        PacketBuffer teamMessage = text(TEAM, "t1", "t-msg", "in the team");
        teamMessage.put(7, 3000);
        send(bob, teamMessage);
        PacketBuffer direct = text(P2P, "alice", "p-msg", "just to you");
        direct.put(7, 4000);
        send(bob, direct);
        // Pushes alice's undelivered messages, the team message and the direct one, as a single
        // list.
        server.push("alice", push(4, 4, list(server.messages().undelivered("alice"))));

        SdkTesting.await("both messages handled", () -> server.messages().undelivered("alice").isEmpty());
        assertTrue(MsgDBHelper.queryMessage("t-msg") != null && MsgDBHelper.queryMessage("p-msg") != null);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Both messages were stored, yet only the direct one posted a notification, because the
        // team is muted for alice.
        assertEquals(1, notifications.size());
        assertEquals("just to you", notifications.getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void managerOnlyLetsThroughOnlyManagersAndMuteWinsOverIt() {
        login();
        // The team is stored before its members, and the sync's rename follows: wait until the
        // whole sync is handled, which its acks tell, before this account's member is changed.
        SdkTesting.await("the sync's acks", () -> server.messages().undelivered("alice").isEmpty());
        // carol is stored as a manager of t1 so a message from her can be compared with one from
        // bob, whom the sync made a normal member.
        TeamStorage.storeMember(new TeamMember2("t1", "carol", TeamMemberType.Manager, null, 0, true, null, 0));
        TeamSyncHelper.updateMemberFromPacket(memberBits("alice", TeamNotifyFlags.MANAGER_ONLY));

        // Server ids 91 and 92 with times 5000 and 6000; these messages are parsed locally, not
        // sent through the server.
        IMMessageImpl fromMember = MessageReceiver.parseMessage(from("bob", text(TEAM, "t1", "x1", "hi"), 91, 5000),
                true, false);
        IMMessageImpl fromManager = MessageReceiver.parseMessage(from("carol", text(TEAM, "t1", "x2", "hi"), 92, 6000),
                true, false);
        // Under MANAGER_ONLY a message from a normal member is muted and one from a manager is
        // not.
        assertTrue(TeamMessageMuteChecker.isMessageMuted(fromMember));
        assertFalse(TeamMessageMuteChecker.isMessageMuted(fromManager));

        // With both bits set, MUTE wins: even the manager's message is muted and the team's notify
        // type reads Mute.
        TeamSyncHelper.updateMemberFromPacket(memberBits("alice", TeamNotifyFlags.MUTE | TeamNotifyFlags.MANAGER_ONLY));
        assertTrue(TeamMessageMuteChecker.isMessageMuted(fromManager));
        assertEquals(TeamMessageNotifyTypeEnum.Mute, TeamStorage.getTeam("t1").getMessageNotifyType());
    }
}
