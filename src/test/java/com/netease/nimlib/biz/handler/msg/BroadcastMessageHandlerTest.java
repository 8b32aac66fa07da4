/*
 * Tests that broadcasts pushed by the server reach the broadcast observer and are acknowledged
 * back to the server by id. A second test shows that a synced batch repeating a broadcast already
 * delivered live passes on and acknowledges only the new one. The observer is registered in
 * start() before login(), so broadcasts that arrive as soon as the session opens are caught, and
 * stop() closes the server after each test.
 */
package com.netease.nimlib.biz.handler.msg;

import static com.netease.nimlib.MessageTesting.list;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.one;
import static com.netease.nimlib.MessageTesting.push;
import static org.junit.Assert.assertEquals;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.MessageTesting.Events;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class BroadcastMessageHandlerTest {

    private ImServer server;
    /**
     * Shared by both tests; it collects each broadcast in arrival order in seen.
     */
    private final Events<BroadcastMessage> broadcasts = new Events<>();

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
        NIMClient.getService(MsgServiceObserver.class).observeBroadcastMessage(broadcasts, true);
        login();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Builds one broadcast entry with the sender fixed to admin; tag 4 is set to 1000 times the
     * id, so ids 5 and 6 get 5000 and 6000 and later ids carry later values.
     */
    private static PacketBuffer broadcast(long id, String content) {
        PacketBuffer message = new PacketBuffer();
        message.put(1, id);
        message.put(2, "admin");
        message.put(4, 1000L * id);
        message.put(5, content);
        return message;
    }

    @Test
    public void aBroadcastReachesTheObserversAndIsAcked() {
        server.push("alice", push(7, 17, one(broadcast(5, "hello all"))));
        BroadcastMessage message = broadcasts.first("the broadcast");
        assertEquals(5, message.getId());
        assertEquals("admin", message.getFromAccount());
        assertEquals("hello all", message.getContent());
        // The ack goes back to the server separately from delivery, so it is polled for.
        SdkTesting.await("the ack", () -> server.messages().acked().contains(5L));
    }

    @Test
    public void aSyncedBatchDeliversAndAcksOnlyTheBroadcastsNotSeenYet() {
        server.push("alice", push(7, 17, one(broadcast(5, "first"))));
        broadcasts.first("the live broadcast");
        // The batch repeats id 5, already delivered by the live push, and adds id 6.
        server.push("alice", push(4, 18, list(broadcast(5, "first"), broadcast(6, "second"))));
        // Exactly two acks, 5 from the live push and 6 from the batch, show the repeated 5 was not
        // acknowledged a second time, which would make the size 3.
        SdkTesting.await("the batch acked", () -> server.messages().acked().size() == 2);
        assertEquals(Arrays.asList(5L, 6L), server.messages().acked());
        SdkTesting.await("the new broadcast", () -> broadcasts.seen.size() >= 2);
        // A second event holding the repeated broadcast would raise this count to 3, so only the
        // new broadcast reached the observer.
        assertEquals(2, broadcasts.seen.size());
        assertEquals("second", broadcasts.seen.get(1).getContent());
    }
}
