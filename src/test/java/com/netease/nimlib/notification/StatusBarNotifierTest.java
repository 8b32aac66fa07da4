package com.netease.nimlib.notification;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.from;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NotificationFoldStyle;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import standin.ImPeer;
import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotifierTest {

    private ImServer server;
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow of the one application-wide manager, so it sees every notification posted during a
     * test, including those left over from an earlier fold style.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Must run before login or any MessageNotifier call, because the fold style is read from the
     * options handed to NIMClient.init.
     */
    private void start(NotificationFoldStyle style) throws Exception {
        server = MessageTesting.server();
        SDKOptions options = SdkTesting.options(server.getPort());
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.statusBarNotificationConfig.notificationFoldStyle = style;
        NIMClient.init(RuntimeEnvironment.getApplication(), null, options);
    }

    /**
     * Builds a one-to-one text message to alice whose text is "from <sender>", stamped with
     * serverId and a time of 1000 times it (serverId 21 gives 21000), and parses it as the client
     * would on receipt. Tag 6 holds the upper-cased sender, e.g. "BOB", while the titles asserted
     * below read "Bob" as passed to notifyMessages.
     */
    private static IMMessageImpl received(String sender, String uuid, long serverId) {
        PacketBuffer message = from(sender, text(P2P, "alice", uuid, "from " + sender), serverId, 1000 * serverId);
        message.put(6, sender.toUpperCase());
        return MessageReceiver.parseMessage(message, true, false);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String content(Notification notification) {
        // String.valueOf turns a missing text into the string "null", so an absent text fails the
        // assertion instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void offlineMessagesShowInOneNotificationWithTheirCount() throws Exception {
        start(NotificationFoldStyle.ALL);
        ImPeer bob = MessageTesting.bob(server);
        // Both messages are queued on the server before alice logs in, so they reach her as
        // offline messages; they carry "Bob" at tag 6 and the times 1000 and 2000.
        PacketBuffer first = text(P2P, "alice", "m1", "hi");
        first.put(6, "Bob");
        first.put(7, 1000);
        PacketBuffer second = text(P2P, "alice", "m2", "are you there?");
        second.put(6, "Bob");
        second.put(7, 2000);
        send(bob, first);
        send(bob, second);
        login();

        // The two messages must fold into one notification whose title adds the count, Bob(2), and
        // whose text is the later message.
        SdkTesting.await("the notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Bob(2)", title(notification));
        assertEquals("are you there?", content(notification));
        bob.close();
    }

    @Test
    public void theFoldStylesPostOnePerSessionsAllOnePerMessageOrOnePerSession() throws Exception {
        start(NotificationFoldStyle.ALL);
        login();
        // With ALL, messages from two sessions share one notification that counts the sessions
        // instead of showing a message text.
        MessageNotifier.notifyMessages(Collections.singletonList(received("bob", "a1", 11)), "Bob");
        MessageNotifier.notifyMessages(Collections.singletonList(received("carol", "a2", 12)), "Carol");
        assertEquals(1, notifications.size());
        assertEquals("New messages from 2 sessions", content(notifications.getAllNotifications().get(0)));

        // Re-initialising with EXPAND posts one notification per message under the tag MESSAGE,
        // keyed by the message's server id, 21 and 22 here.
        start(NotificationFoldStyle.EXPAND);
        MessageNotifier.notifyMessages(Collections.singletonList(received("bob", "e1", 21)), "Bob");
        MessageNotifier.notifyMessages(Collections.singletonList(received("bob", "e2", 22)), "Bob");
        assertEquals("from bob", content(notifications.getNotification("MESSAGE", 21)));
        assertEquals("from bob", content(notifications.getNotification("MESSAGE", 22)));

        // Clears the ALL and EXPAND posts so the size check below counts only the CONTACT ones.
        manager.cancelAll();
        start(NotificationFoldStyle.CONTACT);
        MessageNotifier.notifyMessages(Collections.singletonList(received("bob", "c1", 31)), "Bob");
        MessageNotifier.notifyMessages(Collections.singletonList(received("carol", "c2", 32)), "Carol");
        MessageNotifier.notifyMessages(Collections.singletonList(received("bob", "c3", 33)), "Bob");
        // With CONTACT, bob's two messages share one notification and carol gets her own; here
        // bob's session is id 0 and carol's is id 1.
        assertEquals(2, notifications.size());
        assertEquals("Bob(2)", title(notifications.getNotification("MESSAGE", 0)));
        assertEquals("Carol", title(notifications.getNotification("MESSAGE", 1)));
    }
}
