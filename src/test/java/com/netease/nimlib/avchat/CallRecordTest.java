/*
 * Checks how the SDK, as alice, stores her calls with bob. Each call becomes a message of type
 * avchat in the bob session, and that message's uuid is the channel id. A row in AVChatRecordDao
 * holds the same state as the message's attachment. Setup hands the message server the media
 * servers' TURN address, initialises the SDK and logs bob in over his own link. Alice's login is
 * left to each test, so one test can place a call before she is online. Teardown unregisters the
 * incoming-call observer and force-interrupts the manager before it closes the links and servers.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.avchat.CallTesting.Events;
import com.netease.nimlib.avchat.CallTesting.MediaServers;
import com.netease.nimlib.avchat.CallTesting.Result;
import com.netease.nimlib.avchat.CallTesting.StateEvents;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ImPeer;
import standin.ImServer;

/**
 * Call records of the SDK (alice): each call with bob ends as a call-record message in alice's
 * bob session, and the calls she missed while away arrive at login.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {

    private ImServer server;
    private MediaServers media;
    private ImPeer bob;
    private AVChatManager manager;
    /**
     * Registered only by ringingCall, but stop unregisters it after every test.
     */
    private final Events<AVChatData> incoming = new Events<>();

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        media = new MediaServers();
        server.calls().setTurnServer(media.rtc.turnAddress());
        SdkTesting.init(server.getPort());
        bob = MessageTesting.bob(server);
        manager = AVChatManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        // The manager comes from AVChatManager.getInstance, so its observers and call state are
        // cleared here before the links under it close.
        manager.observeIncomingCall(incoming, false);
        AVChatManagerImpl.InstanceHolder.instance.forceInterrupt();
        bob.close();
        server.close();
        media.close();
    }

    /** Logs alice in and has bob call her; returns the channel once it rings and its record is saved. */
    private long ringingCall() throws Exception {
        MessageTesting.login();
        manager.observeIncomingCall(incoming, true);
        // Bob's call goes out only after the observer is registered, so the ring cannot be missed.
        long channelId = CallTesting.call(bob, "alice");
        SdkTesting.await("the incoming call", () -> !incoming.seen.isEmpty());
        // The record is looked up by the channel id as a string, and the wait lasts until the
        // message is stored, so the tests can read it at once.
        SdkTesting.await("the call's record", () -> MsgDBHelper.queryMessage(String.valueOf(channelId)) != null);
        return channelId;
    }

    /** The state of the call's record, in its table and as its message's attachment. */
    private static AVChatRecordState recorded(long channelId) {
        IMMessageImpl message = MsgDBHelper.queryMessage(String.valueOf(channelId));
        assertEquals(MsgTypeEnum.avchat, message.getMsgType());
        assertEquals("bob", message.getSessionId());
        AVChatRecordState state = ((AVChatRecord) message.getAttachment()).getState();
        assertEquals(state, AVChatRecordDao.findRecordByChannel(channelId).getState());
        return state;
    }

    @Test
    public void aCallBobAnswersIsSavedAsFinishedWhenAliceHangsUp() throws Exception {
        MessageTesting.login();
        // The engine must be enabled before call2; CallSignallingTest shows that without it the
        // call is refused.
        assertTrue(manager.enableRtc(media.engineConfig()));
        StateEvents states = new StateEvents();
        manager.observeAVChatState(states.observer, true);
        Result<Void> call = new Result<>();
        manager.call2("bob", AVChatType.AUDIO, null, call);
        SdkTesting.await("the call's outcome", () -> call.done);
        // The channel id is known only once the call's outcome arrives, so bob answers on it only
        // after this point.
        long channelId = ((AVChatData) call.value).getChatId();
        CallTesting.answer(bob, channelId, "alice", true);
        // The record turns Success as soon as bob's answer is handled, before the engine has
        // joined the channel.
        SdkTesting.await("the answer in the record", () -> AVChatRecordDao.findRecordByChannel(channelId) != null
                && AVChatRecordDao.findRecordByChannel(channelId).getState() == AVChatRecordState.Success);
        SdkTesting.await("the engine in the channel", () -> states.has("onJoinedChannel [200"));
        manager.hangUp2(channelId, new Result<>());
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
        manager.observeAVChatState(states.observer, false);
        assertEquals(AVChatRecordState.Success, recorded(channelId));
        // Alice placed this call, so its message is outgoing, unlike the records of calls bob
        // makes.
        assertEquals(MsgDirectionEnum.Out, MsgDBHelper.queryMessage(String.valueOf(channelId)).getDirect());
    }

    @Test
    public void aRejectedCallIsSavedAsRejected() throws Exception {
        long channelId = ringingCall();
        Result<Void> reject = new Result<>();
        // Hanging up a call that is still ringing and never accepted counts as a reject, and the
        // record saves it as Rejected.
        manager.hangUp2(channelId, reject);
        SdkTesting.await("the reject's outcome", () -> reject.done);
        assertEquals(AVChatRecordState.Rejected, recorded(channelId));
    }

    @Test
    public void aCallTheCallerEndsUnansweredIsSavedAsMissedAndUnread() throws Exception {
        long channelId = ringingCall();
        // Command 6 on the channel is bob's hang-up. Because alice never answered, the call counts
        // as missed and raises the unread count of the bob session to 1.
        CallTesting.sendOnChannel(bob, 6, channelId, null);
        SdkTesting.await("the missed call", () -> MsgDBHelper.queryRecentContact("bob", SessionTypeEnum.P2P) != null
                && MsgDBHelper.queryRecentContact("bob", SessionTypeEnum.P2P).getUnreadCount() == 1);
        assertEquals(AVChatRecordState.Missed, recorded(channelId));
    }

    @Test
    public void aCallMissedWhileAwayArrivesAtLoginAndIsAcked() throws Exception {
        // Bob calls while the SDK is not logged in, so the server holds the record for alice; this
        // line checks that exactly one is held.
        long channelId = CallTesting.call(bob, "alice");
        assertEquals(1, server.calls().recordsOf("alice").size());
        MessageTesting.Events<List<IMMessage>> received = new MessageTesting.Events<>();
        // The observer is registered before the login, because the missed call arrives as a
        // received message during the login.
        NIMClient.getService(MsgServiceObserver.class).observeReceiveMessage(received, true);
        try {
            MessageTesting.login();
            assertEquals(String.valueOf(channelId), received.first("the missed call").get(0).getUuid());
            // Alice's SDK acks the record after it arrives, and the server then holds none for
            // her.
            SdkTesting.await("the ack", () -> server.calls().recordsOf("alice").isEmpty());
            assertEquals(AVChatRecordState.Missed, recorded(channelId));
            assertEquals(1, MsgDBHelper.queryRecentContact("bob", SessionTypeEnum.P2P).getUnreadCount());
        } finally {
            NIMClient.getService(MsgServiceObserver.class).observeReceiveMessage(received, false);
        }
    }
}
