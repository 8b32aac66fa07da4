package com.netease.nimlib;

import static org.junit.Assert.assertEquals;

import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.invoke.Transaction;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ImPeer;
import standin.ImServer;

/**
 * Helpers of the message tests: the IM server stand-in with the accounts alice (the SDK's) and
 * bob (a peer), messages in the server's tags, pushes, requests and observers.
 */
public final class MessageTesting {

    /**
     * Session types as put under tag 0 of a message by text().
     */
    public static final int P2P = 0;
    public static final int TEAM = 1;

    /** A server knowing alice and bob, each with the token "{account}-token". */
    public static ImServer server() throws IOException {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("alice", "alice-token");
        tokens.put("bob", "bob-token");
        return new ImServer(0, tokens);
    }

    /** Logs the SDK in as alice and waits for the outcome. */
    public static void login() {
        Outcome<Object> login = new Outcome<>();
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "alice-token")).setCallback(login);
        SdkTesting.await("the login", () -> login.done);
        // Outcome records success as 200, so any failure code of the login fails here.
        assertEquals(200, login.code);
    }

    /** bob, logged in over his own link. */
    public static ImPeer bob(ImServer server) throws IOException {
        ImPeer peer = new ImPeer(server.getPort());
        // The last argument comes back to the SDK as the client type of this link, as the
        // other-client test in CallSignallingTest checks with 4.
        assertEquals(200, peer.login("bob", "bob-token", "bob-pc", 4).getResponseCode());
        return peer;
    }

    /** A text message in the server's tags. */
    public static PacketBuffer text(int sessionType, String to, String uuid, String text) {
        PacketBuffer message = new PacketBuffer();
        message.put(0, sessionType);
        message.put(1, to);
        message.put(8, 0);
        message.put(9, text);
        message.put(11, uuid);
        return message;
    }

    /** The message as sent from alice's point of view: from the sender, with a server id and time. */
    public static PacketBuffer from(String sender, PacketBuffer message, long serverId, long time) {
        message.put(2, sender);
        message.put(12, serverId);
        message.put(7, time);
        return message;
    }

    /** Sends the message as the peer (7/1); returns it as the server stored it. */
    public static PacketBuffer send(ImPeer peer, PacketBuffer message) throws IOException {
        // The body is a single buffer; the reply must arrive on 7/1 within 5000 ms and carry code
        // 200.
        peer.send(7, 1, one(message));
        Packet reply = peer.receive(7, 1, 5000);
        assertEquals(200, reply.getResponseCode());
        return PacketCodec.readBuffer(new PacketReader(reply.getBody()));
    }

    public static Packet push(int serviceId, int commandId, Packer body) {
        // The ids are cast to byte, so only values a byte holds arrive as given.
        return new Packet((byte) serviceId, (byte) commandId, (short) 0, body);
    }

    /**
     * A list body, as pushes of several messages (4/4) take; one() gives a single-buffer body
     * instead.
     */
    public static Packer list(PacketBuffer... buffers) {
        return list(Arrays.asList(buffers));
    }

    public static Packer list(List<PacketBuffer> buffers) {
        Packer body = new Packer();
        PacketCodec.encodeList(body, buffers);
        return body;
    }

    public static Packer one(PacketBuffer buffer) {
        Packer body = new Packer();
        body.put(buffer);
        return body;
    }

    /** Sends the request through the dispatcher and waits for its outcome. */
    public static <T> Outcome<T> request(Session request) {
        Outcome<T> outcome = new Outcome<>();
        // The transaction is named after the request's class, which the wait message uses if the
        // reply never comes.
        Transaction transaction = new Transaction(request.getClass().getSimpleName());
        // The outcome is attached before dispatch so that a reply arriving at once is not lost.
        transaction.setCallback(outcome);
        request.setTransaction(transaction);
        TaskDispatcher.getInstance().send(request);
        SdkTesting.await("the reply to " + transaction, () -> outcome.done);
        return outcome;
    }

    /** Records the events of an observer interface's method. */
    public static final class Events<T> implements Observer<T> {
        /**
         * Copy-on-write, so the waiting test can read the list while events are added without
         * locking.
         */
        public final List<T> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(T event) {
            seen.add(event);
        }

        /** Waits for the first event and returns it. */
        public T first(String what) {
            // Returns the earliest event recorded since construction, not the first after the
            // call; fails after 10 s.
            SdkTesting.await(what, () -> !seen.isEmpty());
            return seen.get(0);
        }
    }
}
