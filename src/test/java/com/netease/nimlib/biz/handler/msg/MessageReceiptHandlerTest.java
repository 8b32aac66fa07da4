/*
 * Tests read receipts: for a P2P session they travel both ways between alice and bob, synced
 * receipts older than the stored one are dropped, and team receipts are merged per message. The
 * receipt observer is registered in start() before any login, and each test logs in itself so that
 * the first one can have bob send a message while alice is still offline. bob is a second client
 * that sends and receives raw packets on the same server.
 */
package com.netease.nimlib.biz.handler.msg;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.one;
import static com.netease.nimlib.MessageTesting.push;
import static com.netease.nimlib.MessageTesting.request;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.MessageTesting.Events;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.biz.request.msg.SendReceiptRequest;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.TeamMessageReceipt;
import com.netease.nimlib.sdk.team.TeamServiceObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ImPeer;
import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiptHandlerTest {

    private ImServer server;
    private final Events<List<MessageReceipt>> receipts = new Events<>();

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
        NIMClient.getService(MsgServiceObserver.class).observeMessageReceipt(receipts, true);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * One synced receipt record: tag 2 is the peer account and tag 7 the receipt time.
     */
    private static PacketBuffer record(String account, long time) {
        PacketBuffer record = new PacketBuffer();
        record.put(2, account);
        record.put(7, time);
        return record;
    }

    @Test
    public void readReceiptsGoBothWaysAndAreRecorded() throws Exception {
        ImPeer bob = MessageTesting.bob(server);
        PacketBuffer message = text(P2P, "alice", "m1", "hi");
        // m1 gets time 2000, the value the receipt observed later reports.
        message.put(7, 2000);
        // bob sends before alice logs in, so m1 reaches alice only through the sync after login().
        send(bob, message);
        login();
        SdkTesting.await("bob's message saved", () -> MsgDBHelper.queryMessage("m1") != null);

        // alice marks bob's session read up to 3000; the server forwards this to bob, and the
        // forwarded body's tag 2 names alice as the reader.
        assertEquals(200, request(new SendReceiptRequest("bob", 3000)).code);
        Packet told = bob.receive(7, 12, 5000);
        assertNotNull(told);
        assertEquals("alice", PacketCodec.readBuffer(new PacketReader(told.getBody())).getString(2));

        // bob tells alice he read up to 2500; the receipt alice observes carries 2000, the time of
        // m1, not the 2500 sent.
        PacketBuffer read = new PacketBuffer();
        read.put(1, "alice");
        read.put(7, 2500);
        bob.send(7, 11, one(read));
        MessageReceipt receipt = receipts.first("bob's receipt").get(0);
        assertEquals("bob", receipt.getSessionId());
        assertEquals(2000, receipt.getTime());
        bob.close();
    }

    @Test
    public void aSyncedReceiptOlderThanTheStoredOneIsDropped() {
        login();
        Packer first = MessageTesting.list(record("bob", 5000));
        // Each receipt batch ends with a long written after the list, 1 here and 2 in the second
        // batch.
        first.put(1L);
        server.push("alice", push(4, 12, first));
        // This stores 5000 as the latest receipt time for bob's session.
        assertEquals(5000, receipts.first("the first receipts").get(0).getTime());

        // bob's 4000 is older than the stored 5000 and is dropped, while carol's 6000 is new, so
        // the second event holds carol alone.
        Packer second = MessageTesting.list(record("bob", 4000), record("carol", 6000));
        second.put(2L);
        server.push("alice", push(4, 12, second));
        SdkTesting.await("the second receipts", () -> receipts.seen.size() == 2);
        List<MessageReceipt> newer = receipts.seen.get(1);
        assertEquals(1, newer.size());
        assertEquals("carol", newer.get(0).getSessionId());
    }

    @Test
    public void teamReceiptsAreBatchedToTheHighestCountPerMessage() {
        login();
        Events<List<TeamMessageReceipt>> teamReceipts = new Events<>();
        NIMClient.getService(TeamServiceObserver.class).observeTeamMessageReceipt(teamReceipts, true);
        // Both entries describe message 77 in t1: the first lists one account under tag 100 and
        // two under tag 101, the second two and one.
        PacketBuffer once = new PacketBuffer();
        once.put(0, 77L);
        once.put(102, "t1");
        once.put(100, "[\"bob\"]");
        once.put(101, "[\"carol\",\"dave\"]");
        PacketBuffer twice = new PacketBuffer();
        twice.put(0, 77L);
        twice.put(102, "t1");
        twice.put(100, "[\"bob\",\"carol\"]");
        twice.put(101, "[\"dave\"]");
        Packer body = new Packer();
        // The count 2 precedes the two entries.
        body.put(2);
        body.put(once);
        body.put(twice);
        server.push("alice", push(8, 31, body));

        List<TeamMessageReceipt> batch = teamReceipts.first("the team receipts");
        // The two entries merge into one receipt for the message carrying the higher counts, 2
        // acked and 1 not, taken from the second entry.
        assertEquals(1, batch.size());
        assertEquals("77", batch.get(0).getMsgId());
        assertEquals(2, batch.get(0).getAckCount());
        assertEquals(1, batch.get(0).getUnAckCount());
    }
}
