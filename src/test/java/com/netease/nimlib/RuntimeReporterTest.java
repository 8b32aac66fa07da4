/*
 * Checks that the SDK, pointed at a report receiver built from settings, sends runtime reports
 * when its link fails, and sends no packet_error report for ordinary acks. Each test starts an IM
 * server that knows only alice, re-initialises the SDK against some port and starts a login. The
 * failures come from pausing the server, from a listener whose accept queue is full, or from a raw
 * socket that writes a bad frame. Reports come from the receiver's queue as string maps, and
 * report(event) skips the reports of other events until the wanted one arrives.
 */
package com.netease.nimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.ImServer;
import standin.RuntimeReportServer;

@RunWith(RobolectricTestRunner.class)
public class RuntimeReporterTest {

    private ImServer server;
    private RuntimeReportServer reports;

    @Before
    public void start() throws Exception {
        // The server is built with 0 as its first argument, and every test reads the real port
        // back through getPort instead of fixing one.
        server = new ImServer(0, Collections.singletonMap("alice", "alice-token"));
        reports = RuntimeReportServer.fromSettings();
    }

    @After
    public void stop() {
        // Both are closed after each test, so the next test starts with a new server and a new
        // report queue.
        server.close();
        reports.close();
    }

    /**
     * Re-initialises the SDK on every login so that a test can aim it at the paused server, at a
     * full listener or at a raw socket. The outcome is returned without waiting, and each caller
     * chooses await or awaitAdvancing.
     */
    private Outcome<Object> login(int port) {
        SdkTesting.init(port);
        Outcome<Object> outcome = new Outcome<>();
        NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "alice-token")).setCallback(outcome);
        return outcome;
    }

    /** The next report of the event, skipping others. */
    private Map<String, String> report(String event) throws InterruptedException {
        Map<String, String> report;
        // A null from take ends the search and fails the test; reports of other events met on the
        // way are dropped.
        while ((report = reports.take(10000)) != null) {
            if (event.equals(report.get("event"))) {
                return report;
            }
        }
        // fail throws, so the return below it is never reached.
        fail("no " + event + " report");
        return null;
    }

    @Test
    public void pingTimeoutIsReported() throws Exception {
        Outcome<Object> login = login(server.getPort());
        SdkTesting.await("the login", () -> login.done);
        server.setPaused(true);
        // The looper's clock moves 2 s each round, so the SDK's timers come due without real
        // waiting until the status is NET_BROKEN.
        SdkTesting.awaitAdvancing("NET_BROKEN", 2000, () -> SdkState.getStatus() == StatusCode.NET_BROKEN);
        Map<String, String> report = report("ping_timeout");
        assertEquals("im", report.get("type"));
        assertEquals("127.0.0.1:" + server.getPort(), report.get("server"));
        assertEquals("test-app", report.get("appkey"));
        assertEquals("alice", report.get("uid"));
    }

    @Test
    public void loginTimeoutIsReportedAndFailsTheLogin() throws Exception {
        // The server is paused before the login starts, so the login gets no reply; it must end
        // with CODE_TIMEOUT and leave the status at UNLOGIN.
        server.setPaused(true);
        Outcome<Object> login = login(server.getPort());
        SdkTesting.awaitAdvancing("the login's outcome", 2000, () -> login.done);
        assertEquals(LinkClient.CODE_TIMEOUT, login.code);
        assertEquals(StatusCode.UNLOGIN, SdkState.getStatus());
        report("login_timeout");
    }

    /** A listener whose accept queue is full lets no connect through, so the connect times out. */
    @Test
    public void connectTimeoutIsReportedAndFailsTheLogin() throws Exception {
        List<Socket> fillers = new ArrayList<>();
        // The backlog is 1 and nothing calls accept, so the three fillers take up the queue. A
        // filler that cannot get in fails after its 300 ms limit; that failure is ignored, and the
        // socket is kept anyway so the finally block closes it.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (int i = 0; i < 3; i++) {
                Socket filler = new Socket();
                try {
                    filler.connect(full.getLocalSocketAddress(), 300);
                } catch (java.io.IOException ignored) {
                }
                fillers.add(filler);
            }
            Outcome<Object> login = login(full.getLocalPort());
            SdkTesting.awaitAdvancing("the login's outcome", 2000, () -> login.done);
            // Unlike the paused server, this failure happens at connect, so the code is
            // CODE_UNCONNECTED, not CODE_TIMEOUT.
            assertEquals(LinkClient.CODE_UNCONNECTED, login.code);
            report("connect_timeout");
        } finally {
            for (Socket filler : fillers) {
                filler.close();
            }
        }
    }

    @Test
    public void acksOfMessagesAndBroadcastsMakeNoPacketError() throws Exception {
        Outcome<Object> login = login(server.getPort());
        SdkTesting.await("the login", () -> login.done);
        // This is a text from bob with server id 7 and time 1000; the broadcast below carries id 5
        // under tag 1. The wait for acks checks for exactly these two ids.
        PacketBuffer message = MessageTesting.from("bob", MessageTesting.text(MessageTesting.P2P, "alice", "m1", "hi"), 7, 1000);
        server.push("alice", MessageTesting.push(4, 4, MessageTesting.list(message)));
        PacketBuffer broadcast = new PacketBuffer();
        broadcast.put(1, 5L);
        broadcast.put(4, 1000L);
        server.push("alice", MessageTesting.push(7, 17, MessageTesting.one(broadcast)));
        SdkTesting.await("the acks (7/2, 7/17)", () -> server.messages().acked().containsAll(Arrays.asList(7L, 5L)));
        Map<String, String> report;
        // Every report left in the queue is drained, with 2 s allowed per take, and none of them
        // may be a packet_error.
        while ((report = reports.take(2000)) != null) {
            assertNotEquals("packet_error", report.get("event"));
        }
    }

    @Test
    public void unreadableFrameIsReported() throws Exception {
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The login is not awaited, because the accept below only returns once the SDK has
            // connected to this socket.
            login(bad.getLocalPort());
            try (Socket socket = bad.accept()) {
                OutputStream out = socket.getOutputStream();
                // These five bytes are not a frame the SDK can read; the report's desc must name
                // the length 5.
                out.write(new byte[]{5, 0, 0, 0, 0});
                out.flush();
                assertEquals("bad frame length 5", report("packet_error").get("desc"));
            }
        }
    }
}
