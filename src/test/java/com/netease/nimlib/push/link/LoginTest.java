package com.netease.nimlib.push.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.SdkTesting.Statuses;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ImServer server;
    private AuthService auth;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which getPort reads back for the SDK.
        server = new ImServer(0, Collections.singletonMap("alice", "alice-token"));
        SdkTesting.init(server.getPort());
        auth = NIMClient.getService(AuthService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Waits on outcome.done, so callers always get a finished outcome, with code 200 on success.
     */
    private Outcome<LoginInfo> login(String token) {
        Outcome<LoginInfo> outcome = new Outcome<>();
        auth.login(new LoginInfo("alice", token)).setCallback(outcome);
        SdkTesting.await("the login's outcome", () -> outcome.done);
        return outcome;
    }

    @Test
    public void loginReachesLoginedAndLogoutEndsTheLink() {
        // Registered before the login so the statuses the SDK passes through are recorded in
        // order.
        Statuses statuses = new Statuses().register(true);
        Outcome<LoginInfo> outcome = login("alice-token");
        assertEquals(200, outcome.code);
        assertEquals("alice", outcome.result.getAccount());
        SdkTesting.await("LOGINED", () -> statuses.seen.contains(StatusCode.LOGINED));
        // Only the last three statuses are compared, since earlier ones may come before the login.
        assertEquals(Arrays.asList(StatusCode.CONNECTING, StatusCode.LOGINING, StatusCode.LOGINED),
                statuses.seen.subList(statuses.seen.size() - 3, statuses.seen.size()));
        assertEquals(1, server.clientsOf("alice").size());

        // The wait is on the server losing alice's client, and only after that is the status
        // expected to be UNLOGIN.
        auth.logout();
        SdkTesting.await("the server to lose the client", () -> server.clientsOf("alice").isEmpty());
        assertEquals(StatusCode.UNLOGIN, SdkState.getStatus());
        statuses.register(false);
    }

    @Test
    public void wrongTokenFailsTheFutureAndLeavesTheSdkLoggedOut() {
        // A token the server does not accept must end with the password-error code in both the
        // callback and the SDK status, with no logged-in account and the link dropped.
        Outcome<LoginInfo> outcome = login("wrong");
        assertEquals(LinkClient.CODE_PWD_ERROR, outcome.code);
        assertEquals(StatusCode.PWD_ERROR, SdkState.getStatus());
        assertFalse(NimClientContext.isLoggedIn());
        SdkTesting.await("the link to end", () -> !SdkState.isConnected());
    }

    @Test
    public void heartbeatsKeepTheLinkLoggedIn() {
        assertEquals(200, login("alice-token").code);
        // The server must have counted at least two heartbeats from alice, with 2000 passed to
        // awaitAdvancing, and the login must still hold afterwards.
        SdkTesting.awaitAdvancing("two heartbeats", 2000, () -> server.heartbeatsOf("alice") >= 2);
        assertEquals(StatusCode.LOGINED, SdkState.getStatus());
    }
}
