/*
 * Drives one-to-one call signalling between the SDK, logged in as alice during setup, and bob, a
 * client the test plays by sending and receiving raw packets of service 9. Setup registers one
 * recording observer for each notification the manager offers. Each test acts on the manager and
 * then checks either the packet bob receives, read field by field with PacketReader, or the
 * observer lists and the manager's current chat id, which drops to 0 when a call ends. Tests that
 * need media first call enableRtc with the media servers' config; the engine's joining and leaving
 * show in the state strings recorded by states. Teardown unregisters the same observers,
 * force-interrupts the manager and closes the links.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.avchat.CallTesting.Events;
import com.netease.nimlib.avchat.CallTesting.MediaServers;
import com.netease.nimlib.avchat.CallTesting.Result;
import com.netease.nimlib.avchat.CallTesting.StateEvents;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ImPeer;
import standin.ImServer;

/**
 * One-to-one calls between the SDK (alice) and bob, a client the test plays over its own link.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSignallingTest {

    private ImServer server;
    private MediaServers media;
    private ImPeer bob;
    private AVChatManager manager;
    private final Events<AVChatData> incoming = new Events<>();
    private final Events<AVChatCalleeAckEvent> calleeAcks = new Events<>();
    private final Events<AVChatCommonEvent> hangUps = new Events<>();
    private final Events<AVChatControlEvent> controls = new Events<>();
    private final Events<AVChatOnlineAckEvent> onlineAcks = new Events<>();
    private final Events<Long> timeouts = new Events<>();
    /**
     * Records the engine's callbacks as strings. Checks such as has("onJoinedChannel [200") match
     * the start of an entry: the callback's name and its first argument.
     */
    private final StateEvents states = new StateEvents();

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        media = new MediaServers();
        server.calls().setTurnServer(media.rtc.turnAddress());
        SdkTesting.init(server.getPort());
        MessageTesting.login();
        bob = MessageTesting.bob(server);
        manager = AVChatManager.getInstance();
        // The observers are registered after login and bob's link, so every test starts with all
        // of them listening.
        observe(true);
    }

    @After
    public void stop() throws Exception {
        observe(false);
        AVChatManagerImpl.InstanceHolder.instance.forceInterrupt();
        bob.close();
        server.close();
        media.close();
    }

    /**
     * One method both registers and unregisters, so teardown undoes exactly what setup registered.
     */
    private void observe(boolean register) {
        manager.observeIncomingCall(incoming, register);
        manager.observeCalleeAckNotification(calleeAcks, register);
        manager.observeHangUpNotification(hangUps, register);
        manager.observeControlNotification(controls, register);
        manager.observeOnlineAckNotification(onlineAcks, register);
        manager.observeAVChatState(states.observer, register);
    }

    /**
     * Waits for the first incoming call only; later rings go to the same list but are not checked.
     */
    private AVChatData ringing(long channelId) {
        SdkTesting.await("the incoming call", () -> !incoming.seen.isEmpty());
        AVChatData call = incoming.seen.get(0);
        assertEquals(channelId, call.getChatId());
        return call;
    }

    private void enableRtc() {
        assertTrue(manager.enableRtc(media.engineConfig()));
    }

    @Test
    public void callReachesTheCalleeWhoAcceptsThenControlAndHangUpReachThePeer() throws Exception {
        enableRtc();
        Result<Void> call = new Result<>();
        manager.call2("bob", AVChatType.AUDIO, null, call);
        Packet ring = bob.receive(9, 2, 5000);
        assertNotNull(ring);
        SdkTesting.await("the call's outcome", () -> call.done);
        assertEquals(200, call.code);
        long channelId = ((AVChatData) call.value).getChatId();
        assertEquals(channelId, new PacketReader(ring.getBody()).readLong());
        assertEquals(channelId, manager.getCurrentChatId());

        CallTesting.answer(bob, channelId, "alice", true);
        SdkTesting.await("the callee's answer", () -> !calleeAcks.seen.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_AGREE, calleeAcks.seen.get(0).getEvent());

        Result<Void> control = new Result<>();
        // Control 3 reaches bob as 9/9, carrying the channel id, the sender alice and the command
        // byte, in that order.
        manager.sendControlCommand(channelId, (byte) 3, control);
        Packet command = bob.receive(9, 9, 5000);
        PacketReader reader = new PacketReader(command.getBody());
        assertEquals(channelId, reader.readLong());
        assertEquals("alice", reader.readString());
        assertEquals(3, reader.readByte());
        SdkTesting.await("the control's outcome", () -> control.done);
        assertEquals(200, control.code);

        // Command 8 is a control from bob, here with byte 4, and it reaches the SDK's control
        // observer.
        CallTesting.sendOnChannel(bob, 8, channelId, (byte) 4);
        SdkTesting.await("bob's control", () -> !controls.seen.isEmpty());
        assertEquals(4, controls.seen.get(0).getControlCommand());

        manager.hangUp2(channelId, new Result<>());
        assertNotNull(bob.receive(9, 7, 5000));
        // The current chat id is 0 right after hangUp2, while the engine only leaves later, which
        // is why its leave is awaited.
        assertEquals(0, manager.getCurrentChatId());
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
    }

    @Test
    public void acceptingAnIncomingCallJoinsItsChannelAndThePeersHangUpEndsIt() throws Exception {
        enableRtc();
        long channelId = CallTesting.call(bob, "alice");
        ringing(channelId);
        Result<Void> accept = new Result<>();
        manager.accept2(channelId, accept);
        SdkTesting.await("the accept's outcome", () -> accept.done);
        assertEquals(200, accept.code);
        // Accepting sends bob a 9/5 answer made of the channel id, alice's account, a byte that
        // this test skips unchecked, and true for agree.
        PacketReader ack = new PacketReader(bob.receive(9, 5, 5000).getBody());
        assertEquals(channelId, ack.readLong());
        assertEquals("alice", ack.readString());
        ack.readByte();
        assertTrue(ack.readBoolean());
        assertEquals(channelId, manager.getCurrentChatId());
        SdkTesting.await("the engine in the channel", () -> states.has("onJoinedChannel [200"));

        // Command 6 is bob's hang-up. The SDK reports it with the channel id, clears the current
        // id and makes the engine leave.
        CallTesting.sendOnChannel(bob, 6, channelId, null);
        SdkTesting.await("bob's hang-up", () -> !hangUps.seen.isEmpty());
        assertEquals(channelId, hangUps.seen.get(0).getChatId());
        assertEquals(0, manager.getCurrentChatId());
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
    }

    @Test
    public void thePeerLeavingTheCallsChannelEndsItHere() throws Exception {
        enableRtc();
        long channelId = CallTesting.call(bob, "alice");
        ringing(channelId);
        manager.accept2(channelId, new Result<>());
        SdkTesting.await("the engine in the channel", () -> states.has("onJoinedChannel [200"));
        // Bob's uid comes from the manager's mapping of accounts to uids. Joining and then leaving
        // the media channel as that uid ends alice's call, with an onUserLeave entry naming bob.
        Long bobUid = AVChatManagerImpl.InstanceHolder.instance.getUidByAccount("bob");
        media.join(bobUid, channelId, false, new StateEvents()).leaveChannel();
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
        assertTrue(states.has("onUserLeave [bob"));
    }

    @Test
    public void rejectingAnIncomingCallTellsTheCaller() throws Exception {
        long channelId = CallTesting.call(bob, "alice");
        AVChatData call = ringing(channelId);
        assertEquals("bob", call.getAccount());
        assertEquals(AVChatType.AUDIO, call.getChatType());

        Result<Void> reject = new Result<>();
        // Hanging up a ringing call that was never accepted goes out as the same 9/5 answer, but
        // with false where an accept carries true.
        manager.hangUp2(channelId, reject);
        PacketReader ack = new PacketReader(bob.receive(9, 5, 5000).getBody());
        assertEquals(channelId, ack.readLong());
        assertEquals("alice", ack.readString());
        ack.readByte();
        assertFalse(ack.readBoolean());
        SdkTesting.await("the reject's outcome", () -> reject.done);
        assertEquals(200, reject.code);
    }

    @Test
    public void controlAndHangUpOfTheCallerReachTheRingingCallee() throws Exception {
        long channelId = CallTesting.call(bob, "alice");
        ringing(channelId);
        CallTesting.sendOnChannel(bob, 8, channelId, (byte) 3);
        SdkTesting.await("the control", () -> !controls.seen.isEmpty());
        assertEquals("bob", controls.seen.get(0).getAccount());
        assertEquals(3, controls.seen.get(0).getControlCommand());

        CallTesting.sendOnChannel(bob, 6, channelId, null);
        SdkTesting.await("the hang-up", () -> !hangUps.seen.isEmpty());
        // Bob's hang-up while the call still rings arrives as PEER_HANG_UP. After it the call
        // cannot be accepted, and accept2 reports -1 at once, without any wait.
        assertEquals(AVChatEventType.PEER_HANG_UP, hangUps.seen.get(0).getEvent());
        Result<Void> accept = new Result<>();
        manager.accept2(channelId, accept);
        assertEquals(-1, accept.code);
    }

    @Test
    public void busyControlOfTheCalleeEndsTheCallAsABusyAnswer() throws Exception {
        enableRtc();
        Result<Void> call = new Result<>();
        manager.call2("bob", AVChatType.AUDIO, null, call);
        SdkTesting.await("the call's outcome", () -> call.done);
        // Bob answers the call with control 9 instead of an answer packet. The SDK reports it as a
        // busy callee ack, not as a control, and ends the call.
        CallTesting.sendOnChannel(bob, 8, ((AVChatData) call.value).getChatId(), (byte) 9);
        SdkTesting.await("the busy answer", () -> !calleeAcks.seen.isEmpty());
        assertEquals(AVChatEventType.CALLEE_ACK_BUSY, calleeAcks.seen.get(0).getEvent());
        assertTrue(controls.seen.isEmpty());
        assertEquals(0, manager.getCurrentChatId());
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
    }

    @Test
    public void anotherClientOfTheCalleeAnsweringEndsTheCallHere() throws Exception {
        try (ImPeer alicePc = new ImPeer(server.getPort())) {
            // A second client of alice logs in with client type 4. It gets the ring too, and its
            // agreeing answer reaches the SDK as an online ack carrying that type and the channel
            // id. After that, the SDK can no longer accept the call.
            assertEquals(200, alicePc.login("alice", "alice-token", "alice-pc", 4).getResponseCode());
            long channelId = CallTesting.call(bob, "alice");
            ringing(channelId);
            assertNotNull(alicePc.receive(9, 2, 5000));
            CallTesting.answer(alicePc, channelId, "bob", true);
            SdkTesting.await("the other client's answer", () -> !onlineAcks.seen.isEmpty());
            assertEquals(AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE, onlineAcks.seen.get(0).getEvent());
            assertEquals(4, onlineAcks.seen.get(0).getClientType());
            assertEquals(channelId, onlineAcks.seen.get(0).getChatId());
            Result<Void> accept = new Result<>();
            manager.accept2(channelId, accept);
            assertEquals(-1, accept.code);
        }
    }

    @Test
    public void keepCallingRingsTheCalleeAgainUntilItAnswers() throws Exception {
        enableRtc();
        Result<Void> call = new Result<>();
        manager.call2("bob", AVChatType.AUDIO, null, call);
        assertNotNull(bob.receive(9, 2, 5000));
        SdkTesting.await("the call's outcome", () -> call.done);
        // Each round moves the clock 1 s and polls bob for a further 9/2 within 50. A second ring
        // appears only when the SDK rings again on its timer.
        SdkTesting.awaitAdvancing("a second ring", 1000, () -> CallTesting.receives(bob, 9, 2, 50));
        // Bob answers false this time, which ends the call. The last wait then checks that the
        // keep-calling task is no longer queued on the manager's main handler.
        CallTesting.answer(bob, ((AVChatData) call.value).getChatId(), "alice", false);
        SdkTesting.await("the callee's answer", () -> !calleeAcks.seen.isEmpty());
        SdkTesting.await("the engine out of the channel", () -> states.has("onLeaveChannel"));
        SdkTesting.awaitAdvancing("keep-calling to stop", 1000,
                () -> !AVChatManagerImpl.InstanceHolder.instance.mainHandler.hasCallbacks(
                        AVChatManagerImpl.InstanceHolder.instance.keepCallingTask));
    }

    @Test
    public void anUnansweredCallTimesOut() throws Exception {
        manager.observeTimeoutNotification(timeouts, true);
        try {
            long channelId = CallTesting.call(bob, "alice");
            ringing(channelId);
            // The clock moves 5 s per round until the timeout notification arrives; its value is
            // the channel id of the call left ringing.
            SdkTesting.awaitAdvancing("the timeout", 5000, () -> !timeouts.seen.isEmpty());
            assertEquals(Long.valueOf(channelId), timeouts.seen.get(0));
        } finally {
            manager.observeTimeoutNotification(timeouts, false);
        }
    }

    @Test
    public void callsAreRefusedWithoutEngineCallOrChannel() throws Exception {
        Result<Void> call = new Result<>();
        // Without enableRtc, call2 reports an exception, and bob gets no ring within the 200
        // allowed.
        manager.call2("bob", AVChatType.AUDIO, null, call);
        assertNotNull(call.exception);
        assertNull(bob.receive(9, 2, 200));

        Result<Void> hangUp = new Result<>();
        // With no call open, hanging up channel 0 reports an exception, while a control on 0 and
        // an accept of an unknown channel report code -1.
        manager.hangUp2(0, hangUp);
        assertNotNull(hangUp.exception);
        Result<Void> control = new Result<>();
        manager.sendControlCommand(0, (byte) 1, control);
        assertEquals(-1, control.code);
        Result<Void> accept = new Result<>();
        manager.accept2(12345, accept);
        assertEquals(-1, accept.code);

        long channelId = CallTesting.call(bob, "alice");
        ringing(channelId);
        Result<Void> acceptWithoutEngine = new Result<>();
        // Accepting a call that really rings still fails without the engine, and reports an
        // exception rather than a code.
        manager.accept2(channelId, acceptWithoutEngine);
        assertNotNull(acceptWithoutEngine.exception);
    }
}
