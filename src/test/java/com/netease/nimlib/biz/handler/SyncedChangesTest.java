/*
 * Tests that server pushes other than plain messages change the SDK's local state or reach the
 * matching observers. Covered cases are a delete-for-self that removes a stored message, a pin set
 * by another client that a session pin query returns, and passthrough, robot-change and
 * friend-sync pushes. Each test gets a fresh server from start(), with the SDK pointed at its port
 * and logged in, and stop() closes that server. Delivery is asynchronous, so tests register any
 * observer before pushing and then block on Events.first or SdkTesting.await.
 */
package com.netease.nimlib.biz.handler;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.from;
import static com.netease.nimlib.MessageTesting.list;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.one;
import static com.netease.nimlib.MessageTesting.push;
import static com.netease.nimlib.MessageTesting.request;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.MessageTesting.Events;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.biz.ResponseType;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.message.request.SessionTimeRequest;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.robot.RobotInfoImpl;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendServiceObserver;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MsgPinSyncResponseOption;
import com.netease.nimlib.sdk.msg.model.MsgPinSyncResponseOptionWrapper;
import com.netease.nimlib.sdk.passthrough.PassthroughServiceObserver;
import com.netease.nimlib.sdk.passthrough.model.PassthroughNotifyData;
import com.netease.nimlib.sdk.robot.RobotServiceObserver;
import com.netease.nimlib.sdk.robot.model.RobotChangedNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.ImPeer;
import standin.ImServer;

/** What the server sends beside messages: deletes for self, pins, passthrough data, robots, friends. */
@RunWith(RobolectricTestRunner.class)
public class SyncedChangesTest {

    private ImServer server;

    /**
     * The SDK must be initialised with the server's port before login(), or login has nowhere to
     * connect.
     */
    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
        login();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void aMessageDeletedForSelfElsewhereIsDeletedHere() {
        Events<IMMessage> deleted = new Events<>();
        // The observer is registered before either push so the delete event cannot be missed.
        NIMClient.getService(MsgServiceObserver.class).observeDeleteMsgSelf(deleted, true);
        server.push("alice", push(4, 9, list(from("bob", text(P2P, "alice", "d1", "oops"), 31, 1000))));
        // The delete is only meaningful once d1 is stored; without this wait, the final assertNull
        // could pass because the message never arrived rather than because it was removed.
        SdkTesting.await("the message saved", () -> MsgDBHelper.queryMessage("d1") != null);
        // The delete names the message by session type, peer account, time and uuid; tag 7 repeats
        // the 1000 given as d1's time in the roaming push, and tag 11 repeats its uuid.
        PacketBuffer option = new PacketBuffer();
        option.put(0, P2P);
        option.put(1, "bob");
        option.put(7, 1000);
        option.put(11, "d1");
        option.put(21, 9000);
        server.push("alice", push(7, 24, one(option)));

        IMMessage message = deleted.first("the delete");
        assertEquals("d1", message.getUuid());
        assertEquals("bob", message.getSessionId());
        assertNull(MsgDBHelper.queryMessage("d1"));
    }

    @Test
    public void aSessionsPinsComeBackToTheCaller() throws Exception {
        ImPeer bob = MessageTesting.bob(server);
        // bob is a second client on the same server; send returns the message buffer as the server
        // stored it, which the pin request must carry.
        PacketBuffer stored = send(bob, text(P2P, "alice", "p1", "pin me"));
        PacketBuffer pin = new PacketBuffer();
        pin.put(2, "important");
        // The pin body is the stored message followed by the pin's own fields, where tag 2 is the
        // extension string checked later.
        Packer body = new Packer();
        body.put(stored);
        body.put(pin);
        bob.send(23, 18, body);
        // Waiting for bob's 200 reply ensures the server holds the pin before alice queries, so
        // the query cannot race the pin.
        assertEquals(200, bob.receive(23, 18, 5000).getResponseCode());

        // A query time of 0 asks for the pins of the whole session; isChanged reports that the
        // server returned something newer than that time.
        Outcome<MsgPinSyncResponseOptionWrapper> pins = request(new SessionTimeRequest("bob", SessionTypeEnum.P2P, 0));
        assertTrue(pins.result.isChanged());
        MsgPinSyncResponseOption option = (MsgPinSyncResponseOption) pins.result.getMsgPinInfoList().get(0);
        assertEquals("p1", option.getKey().getUuid());
        assertEquals("bob", option.getKey().getFromAccount());
        assertEquals("bob", option.getPinOption().getAccount());
        assertEquals("important", option.getPinOption().getExt());
        bob.close();
    }

    @Test
    public void passthroughDataReachesItsObservers() {
        Events<PassthroughNotifyData> data = new Events<>();
        NIMClient.getService(PassthroughServiceObserver.class).observePassthroughNotify(data, true);
        // Tag 1 is read back as the sender and tag 2 as the body, which is passed through
        // unchanged, here a JSON string.
        PacketBuffer notify = new PacketBuffer();
        notify.put(1, "app-server");
        notify.put(2, "{\"score\":3}");
        notify.put(3, 5000L);
        server.push("alice", push(22, 2, one(notify)));

        PassthroughNotifyData received = data.first("the passthrough data");
        assertEquals("app-server", received.getFromAccount());
        assertEquals("{\"score\":3}", received.getBody());
    }

    @Test
    public void robotChangesTellRobotsApartFromPlainAccounts() {
        Events<RobotChangedNotify> changes = new Events<>();
        NIMClient.getService(RobotServiceObserver.class).observeRobotChangedNotify(changes, true);
        // The first entry carries tag 5 and is reported among the added or updated robots; the
        // second lacks it and is reported only by account, as the assertions show.
        PacketBuffer robot = new PacketBuffer();
        robot.put(1, "helper");
        robot.put(5, "bot-1");
        robot.put(7, 300L);
        PacketBuffer plain = new PacketBuffer();
        plain.put(1, "former-bot");
        plain.put(7, 200L);
        Packer body = new Packer();
        // The count 2 is written before the two entries it introduces.
        body.put(2);
        body.put(robot);
        body.put(plain);
        server.push("alice", push(4, 15, body));

        RobotChangedNotify notify = changes.first("the robot change");
        assertEquals("helper", ((RobotInfoImpl) notify.getAddedOrUpdatedRobots().get(0)).getAccount());
        assertEquals(Arrays.asList("former-bot"), notify.getAccounts());
    }

    @Test
    public void aFriendSyncIsHandedOnPerAccount() {
        Events<List<ResponseType>> friends = new Events<>();
        NIMClient.getService(FriendServiceObserver.class).observeFriendSync(friends, true);
        Packer body = new Packer();
        // The friend sync carries a list of accounts; the observer receives one ResponseType per
        // account in list order, bob then carol.
        PacketCodec.putList(body, Arrays.asList("bob", "carol"));
        server.push("alice", push(2, 8, body));

        List<ResponseType> synced = friends.first("the friend sync");
        assertEquals("bob", synced.get(0).getAccount());
        assertEquals("carol", synced.get(1).getAccount());
    }
}
