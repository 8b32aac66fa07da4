/*
 * Checks under Robolectric that starting the app sets up the SDK with the app key and account from
 * resources, logs in, and opens exactly one server connection for that account.
 */
package com.netease.nim.chatroom.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static ImServer server;

    /** Runs before the app is made, as the start command starts the stand-in first. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ImServer.fromSettings();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void appStartsTheSdkWithItsSettingsAndLogsIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Login is asynchronous, so the test waits for it before any check.
        SdkTesting.await("the login at start", NimClientContext::isLoggedIn);
        assertTrue(SdkState.isInitialized());
        assertEquals(app.getString(R.string.nim_app_key), NimClientContext.getAppKey());
        assertEquals(app.getString(R.string.nim_account), NimClientContext.getAccount());
        // One client for the account shows the app logged in once, not twice.
        assertEquals(1, server.clientsOf(app.getString(R.string.nim_account)).size());
        assertTrue(NIMClient.getService(AuthService.class).getDeviceID().length() > 0);
        // Asking for a type that is not an SDK service, here Runnable, gives null rather than an
        // exception.
        assertNull(NIMClient.getService(Runnable.class));
    }
}
