/*
 * Tests how the SDK routes packets over its link, against a loopback IM server that knows only
 * alice. Replies reach the request with the same serial even when they are answered out of order.
 * Pushes are dispatched through the response tables: an unknown push is dropped and the known one
 * after it still arrives. A request sent without a link fails at once. Probe is a bare service-30
 * request whose Transaction callback records the outcome.
 */
package com.netease.nimlib.biz;

import static org.junit.Assert.assertEquals;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.invoke.Transaction;
import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ImServer;

/**
 * The Robolectric runner lets the SDK's Android calls run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /** A request of service 30, which no response table knows. */
    private static final class Probe extends Session {
        private final byte command;
        final Outcome<Object> outcome = new Outcome<>();

        /**
         * The Transaction carries the callback, so the reply code or failure of the request lands
         * in outcome.
         */
        Probe(int command) {
            this.command = (byte) command;
            Transaction transaction = new Transaction("probe");
            transaction.setCallback(outcome);
            setTransaction(transaction);
        }

        @Override
        public byte getServiceId() {
            return 30;
        }

        @Override
        public byte getCommandId() {
            return command;
        }
    }

    private ImServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; only alice with her token can log in.
        server = new ImServer(0, Collections.singletonMap("alice", "alice-token"));
        SdkTesting.init(server.getPort());
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Waits until the login callback has run; the login's code is not checked.
     */
    private void login() {
        Outcome<Object> login = new Outcome<>();
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "alice-token")).setCallback(login);
        SdkTesting.await("the login", () -> login.done);
    }

    @Test
    public void repliesFindTheirRequestsBySerial() {
        // the server holds the first request and answers both, last first, with code 600 + command
        final List<Packet> held = new ArrayList<>();
        // The handler collects requests and, once the second arrives, replies to it before the
        // first, so each reply can only find its request by serial.
        server.setService(30, (srv, from, request) -> {
            held.add(request);
            if (held.size() == 2) {
                from.reply(held.get(1), 600 + held.get(1).getCommandId(), null);
                from.reply(held.get(0), 600 + held.get(0).getCommandId(), null);
            }
        });
        login();
        Probe first = new Probe(1);
        Probe second = new Probe(2);
        TaskDispatcher.getInstance().send(first);
        TaskDispatcher.getInstance().send(second);
        SdkTesting.await("both replies", () -> first.outcome.done && second.outcome.done);
        // 601 is 600 + command 1 and 602 is 600 + 2, which shows each reply reached its own
        // request.
        assertEquals(601, first.outcome.code);
        assertEquals(602, second.outcome.code);
    }

    @Test
    public void pushesFindTheirHandlerThroughTheResponseTables() {
        login();
        PacketBuffer client = new PacketBuffer();
        // One client entry: tag 1 holds the id web-9 and tag 2 the value 16. The 2/6 body is true,
        // a list size of 1, then that entry.
        client.put(1, "web-9");
        client.put(2, 16);
        Packer body = new Packer();
        body.put(true);
        body.putSize(1);
        body.put(client);
        // an unknown push is dropped, the known one after it still arrives
        server.push("alice", new Packet((byte) 30, (byte) 9, (short) 0, null));
        server.push("alice", new Packet((byte) 2, (byte) 6, (short) 0, body));
        // Arrival is judged from SdkState's list of the user's other clients.
        SdkTesting.await("the other client in the list", () -> SdkState.getUserList().toString().contains("web-9"));
    }

    @Test
    public void aRequestWithoutLinkFailsAtOnce() {
        // Without a login there is no link, so the request fails with LinkClient.CODE_UNCONNECTED
        // and never reaches the server.
        Probe probe = new Probe(1);
        TaskDispatcher.getInstance().send(probe);
        SdkTesting.await("the failure", () -> probe.outcome.done);
        assertEquals(LinkClient.CODE_UNCONNECTED, probe.outcome.code);
    }
}
