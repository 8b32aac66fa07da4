/*
 * Checks that the client's frame reader copes with TCP splitting and joining frames, using a plain
 * loopback socket in place of the login server. The test reads the client's login request off the
 * socket and builds a reply that carries the same serial. It sends that reply as a 7-byte piece
 * and then, after a pause, sends the remainder glued to a whole sync-done frame. It then expects
 * the login to succeed and the status to reach LOGINED. It also expects the later push to mark the
 * SDK ready while the link stays connected.
 */
package com.netease.nimlib.push.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    /** A server that answers the login with its reply cut in two, the second half sent with a whole push. */
    @Test
    public void framesSplitAndJoinedAcrossReadsArriveWhole() throws Exception {
        // Port 0 asks for any free port, a backlog of 1 is enough for the single client, and
        // binding to loopback keeps the socket local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SdkTesting.init(server.getLocalPort());
            Outcome<LoginInfo> outcome = new Outcome<>();
            NIMClient.getService(AuthService.class).login(new LoginInfo("alice", "token")).setCallback(outcome);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                // The first four bytes are a little-endian frame length that counts themselves, so
                // 4 is taken off to size the rest; the serial is read at offset 2 of the rest,
                // which is offset 6 of the frame.
                byte[] rest = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4];
                in.readFully(rest);
                short serial = ByteBuffer.wrap(rest, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

                Packer noClients = new Packer();
                // Body of the login reply: a list size of zero and nothing more.
                noClients.putSize(0);
                byte[] reply = bytes(new Packet((byte) 2, (byte) 2, serial, noClients));
                byte[] syncDone = bytes(new Packet((byte) 4, (byte) 2, (short) 0, null));
                OutputStream out = socket.getOutputStream();
                // Seven bytes are the length field plus three more, so the client gets less than
                // one frame; the 100 ms sleep lets it read that piece on its own before the rest
                // arrives.
                out.write(reply, 0, 7);
                out.flush();
                Thread.sleep(100);
                // One write holds the reply's tail and the whole syncDone frame, so a single read
                // can both end one frame and contain the next.
                byte[] joined = new byte[reply.length - 7 + syncDone.length];
                System.arraycopy(reply, 7, joined, 0, reply.length - 7);
                System.arraycopy(syncDone, 0, joined, reply.length - 7, syncDone.length);
                out.write(joined);
                out.flush();

                SdkTesting.await("the login's outcome", () -> outcome.done);
                assertEquals(200, outcome.code);
                assertEquals(StatusCode.LOGINED, SdkState.getStatus());
                SdkTesting.await("the sync-done push", SdkState::isReady);
                assertTrue(SdkState.isConnected());
            }
        }
    }

    /**
     * Copies the encoded frame from its current position to its limit; this consumes the returned
     * buffer.
     */
    private static byte[] bytes(Packet packet) {
        ByteBuffer frame = packet.encode();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }
}
