/*
 * Tests kicking between two clients of the same account: the SDK logged in as alice, and a raw
 * peer that logs in as a client of type PC. In the first case the SDK kicks the peer; in the
 * second the peer kicks the SDK. loginTwice() creates a server that knows only alice, logs the SDK
 * in, and connects the peer without logging it in, which each test does itself so the peer's login
 * is what the SDK reacts to.
 */
package com.netease.nimlib.biz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.ImPeer;
import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class KickClientTest {

    /**
     * Passed as the peer's client type at login and expected back as the type that kicked the SDK.
     */
    private static final int PC = 4;

    private ImServer server;
    private AuthService auth;
    private ImPeer peer;

    @Before
    public void loginTwice() throws Exception {
        server = new ImServer(0, Collections.singletonMap("alice", "alice-token"));
        SdkTesting.init(server.getPort());
        auth = NIMClient.getService(AuthService.class);
        Outcome<Object> login = new Outcome<>();
        auth.login(new LoginInfo("alice", "alice-token")).setCallback(login);
        SdkTesting.await("the SDK's login", () -> login.done);
        // The peer is only connected here; each test logs it in itself.
        peer = new ImPeer(server.getPort());
    }

    @After
    public void stop() throws Exception {
        peer.close();
        server.close();
    }

    /**
     * Scans the SDK's list of the account's other clients for the given client id and returns null
     * when absent; tests poll it because the list changes asynchronously.
     */
    private ClientInfo otherClient(String clientId) {
        List<?> others = SdkState.getUserList();
        for (Object other : others) {
            if (((ClientInfo) other).getClientId().equals(clientId)) {
                return (ClientInfo) other;
            }
        }
        return null;
    }

    @Test
    public void kickOtherClientRemovesTheOtherClientOfTheAccount() throws Exception {
        assertEquals(200, peer.login("alice", "alice-token", "pc-1", PC).getResponseCode());
        // The SDK must know the peer's ClientInfo before it can kick it.
        SdkTesting.await("the SDK to learn of the other client", () -> otherClient("pc-1") != null);

        Outcome<Object> kick = new Outcome<>();
        auth.kickOtherClient(otherClient("pc-1")).setCallback(kick);
        SdkTesting.await("the kick's outcome", () -> kick.done);
        assertEquals(200, kick.code);

        // After a leading int 1, the kick notice sent to the peer names ClientInfo.TYPE_ANDROID as
        // the type of the client that removed it.
        Packet notice = peer.receive(2, 5, 5000);
        assertNotNull(notice);
        PacketReader reader = new PacketReader(notice.getBody());
        assertEquals(1, reader.readInt());
        assertEquals(ClientInfo.TYPE_ANDROID, reader.readInt());
        // Besides the notice, the server closes the peer, the SDK forgets it, and the SDK itself
        // stays logged in.
        assertTrue(peer.isClosedByServer(5000));
        assertNull(otherClient("pc-1"));
        assertEquals(StatusCode.LOGINED, SdkState.getStatus());
    }

    @Test
    public void kickedClientIsToldWhichClientTypeRemovedIt() throws Exception {
        Packet reply = peer.login("alice", "alice-token", "pc-1", PC);
        PacketReader reader = new PacketReader(reply.getBody());
        // The peer's login reply lists the account's other clients; the only one is the SDK, whose
        // client id is tag 1 of its entry.
        assertEquals(1, reader.readSize());
        String sdkClientId = PacketCodec.readBuffer(reader).getString(1);

        Packer ids = new Packer();
        PacketCodec.putList(ids, Collections.singletonList(sdkClientId));
        // The peer asks the server to kick the clients in this list, that is, the SDK.
        peer.send(2, 3, ids);
        SdkTesting.await("KICK_BY_OTHER_CLIENT", () -> SdkState.getStatus() == StatusCode.KICK_BY_OTHER_CLIENT);
        // The SDK reports the peer's type as the kicker and enters a status that will not log in
        // again by itself.
        assertEquals(PC, auth.getKickedClientType());
        assertTrue(SdkState.getStatus().wontAutoLogin());
        SdkTesting.await("the link to end", () -> !SdkState.isConnected());
        // Once the SDK's client is gone, the server counts only the peer for alice.
        SdkTesting.await("the server to drop the SDK's client", () -> server.clientsOf("alice").size() == 1);
    }
}
