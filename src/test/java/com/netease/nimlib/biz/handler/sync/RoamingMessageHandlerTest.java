/*
 * Tests how the SDK handles messages that reach it through sync rather than live delivery. Offline
 * messages are saved, counted as unread and acknowledged so the server holds none, and the
 * sessions with roaming messages and those with more left at the server are reported. Roaming
 * batches lose duplicates and reach observers in time order, a message deleted for self stays
 * deleted when roaming sends it again, and a push with a failure response code is ignored. start()
 * only initialises the SDK; each test logs in itself, so it can first have bob send messages and
 * register observers that must see what arrives during login.
 */
package com.netease.nimlib.biz.handler.sync;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.from;
import static com.netease.nimlib.MessageTesting.list;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.one;
import static com.netease.nimlib.MessageTesting.push;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.MessageTesting.Events;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RoamMsgHasMoreOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ImPeer;
import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class RoamingMessageHandlerTest {

    private ImServer server;
    private final MsgServiceObserver observers = NIMClient.getService(MsgServiceObserver.class);

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Keeps the messages' order so tests can assert the order of delivery as well as its content.
     */
    private static List<String> uuids(List<IMMessage> messages) {
        List<String> uuids = new ArrayList<>();
        for (IMMessage message : messages) {
            uuids.add(message.getUuid());
        }
        return uuids;
    }

    @Test
    public void offlineMessagesAtSyncAreSavedCountedAndAcked() throws Exception {
        ImPeer bob = MessageTesting.bob(server);
        // The two messages get times 1000 and 2000, so m2 is the later one.
        PacketBuffer first = text(P2P, "alice", "m1", "hi");
        first.put(7, 1000);
        PacketBuffer second = text(P2P, "alice", "m2", "there");
        second.put(7, 2000);
        // Tag 12 of the stored buffer is the id the server later reports as acked; both messages
        // are sent while alice is offline.
        long firstId = send(bob, first).getLong(12);
        long secondId = send(bob, second).getLong(12);
        Events<List<RecentContact>> recents = new Events<>();
        observers.observeRecentContact(recents, true);

        // Login syncs both offline messages; the recent contact shows the later one's text and
        // counts both as unread.
        login();
        RecentContact recent = recents.first("the recent contact").get(0);
        assertEquals("bob", recent.getContactId());
        assertEquals("there", recent.getContent());
        assertEquals(2, recent.getUnreadCount());
        assertEquals("hi", MsgDBHelper.queryMessage("m1").getContent());
        // Waiting for both acks, then finding nothing undelivered for alice, shows each synced
        // message was acknowledged.
        SdkTesting.await("the acks", () -> server.messages().acked().containsAll(Arrays.asList(firstId, secondId)));
        assertTrue(server.messages().undelivered("alice").isEmpty());
        bob.close();
    }

    @Test
    public void syncKeepsTheRoamingSessionsAndWhatIsLeftAtTheServer() throws Exception {
        ImPeer bob = MessageTesting.bob(server);
        send(bob, text(P2P, "alice", "m1", "hi"));
        Events<List<RecentContact>> roamContacts = new Events<>();
        // Both observers are registered before login because the roaming sessions are reported
        // during the login sync.
        observers.observeRoamContacts(roamContacts, true);
        Events<List<RoamMsgHasMoreOption>> hasMore = new Events<>();
        observers.observeRoamMsgHasMore(hasMore, true);

        login();
        assertEquals("bob", roamContacts.first("the roaming sessions").get(0).getContactId());
        // The option names bob's P2P session; tag 12 is read back as the server id 7.
        PacketBuffer option = new PacketBuffer();
        option.put(0, P2P);
        option.put(1, "bob");
        option.put(7, 500);
        option.put(12, 7);
        server.push("alice", push(4, 22, list(option)));
        RoamMsgHasMoreOption more = hasMore.first("the sessions with more").get(0);
        assertEquals("bob", more.getSessionId());
        assertEquals(7, more.getServerId());
        bob.close();
    }

    @Test
    public void roamingMessagesDropDuplicatesAndReachObserversInTimeOrder() {
        login();
        Events<List<IMMessage>> received = new Events<>();
        observers.observeReceiveMessage(received, true);
        PacketBuffer older = from("bob", text(P2P, "alice", "r1", "one"), 11, 1000);
        PacketBuffer newer = from("bob", text(P2P, "alice", "r2", "two"), 12, 2000);
        // newer is sent twice and ahead of older; the observer gets r2 once and r1 first, its time
        // 1000 being earlier than r2's 2000.
        server.push("alice", push(4, 9, list(newer, older, newer)));

        assertEquals(Arrays.asList("r1", "r2"), uuids(received.first("the roaming messages")));
        assertEquals("two", MsgDBHelper.queryMessage("r2").getContent());
        assertEquals("bob", MsgDBHelper.queryMessage("r2").getSessionId());
    }

    @Test
    public void aMessageDeletedForSelfDoesNotComeBackWithRoaming() {
        login();
        PacketBuffer kept = from("bob", text(P2P, "alice", "r1", "one"), 11, 1000);
        server.push("alice", push(4, 9, list(kept)));
        // r1 must be stored before the delete, or the later absence of r1 would prove nothing.
        SdkTesting.await("the roaming message saved", () -> MsgDBHelper.queryMessage("r1") != null);
        PacketBuffer deleted = new PacketBuffer();
        deleted.put(0, P2P);
        deleted.put(1, "bob");
        deleted.put(7, 1000);
        deleted.put(11, "r1");
        deleted.put(21, 5000);
        server.push("alice", push(7, 24, one(deleted)));
        // This wait makes sure the delete is applied before roaming sends r1 again.
        SdkTesting.await("the delete for self", () -> MsgDBHelper.queryMessage("r1") == null);

        Events<List<IMMessage>> received = new Events<>();
        // Registered only now, so the observer sees nothing but the second batch.
        observers.observeReceiveMessage(received, true);
        PacketBuffer other = from("bob", text(P2P, "alice", "r3", "three"), 13, 3000);
        // The batch repeats r1 beside a new r3; only r3 is delivered and r1 is not stored again.
        server.push("alice", push(4, 9, list(kept, other)));
        assertEquals(Arrays.asList("r3"), uuids(received.first("the second roaming batch")));
        assertNull(MsgDBHelper.queryMessage("r1"));
    }

    @Test
    public void aFailedSyncPushIsNeitherSavedNorAcked() {
        login();
        Packer body = list(from("bob", text(P2P, "alice", "f1", "lost"), 21, 1000));
        Packet failed = push(4, 4, body);
        // A response code of 500 marks the push as failed, so its message f1 with server id 21
        // must be neither saved nor acked.
        failed.setResponseCode((short) 500);
        server.push("alice", failed);
        PacketBuffer good = from("bob", text(P2P, "alice", "f2", "kept"), 22, 2000);
        server.push("alice", push(4, 4, list(good)));
        // Waiting for the later push's ack shows the client has handled pushes past the failed
        // one, so the checks below are not just racing it.
        SdkTesting.await("the later push acked", () -> server.messages().acked().contains(22L));
        assertNull(MsgDBHelper.queryMessage("f1"));
        assertFalse(server.messages().acked().contains(21L));
    }
}
