/*
 * Tests the SDK's rooms as alice, against a loopback IM server whose calls hand out the media
 * servers' TURN address and room server. start enables the engine with the loopback config and
 * registers a StateEvents observer. createAndJoin and bobJoins bring users into a room, and extra
 * engines from MediaServers act as other members. Some tests call manager.rtcEventHandler directly
 * to feed engine events. stop leaves any room still held in chatInfo and waits for onLeaveChannel
 * before it disables the engine.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.avchat.CallTesting.MediaServers;
import com.netease.nimlib.avchat.CallTesting.Result;
import com.netease.nimlib.avchat.CallTesting.StateEvents;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ImPeer;
import standin.ImServer;
import standin.MediaServer;

/**
 * Rooms of the SDK (alice) on the engine: its events under accounts, media control, relogin and
 * the room server.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private ImServer server;
    private MediaServers media;
    private AVChatManagerImpl manager;
    /**
     * Registered with the manager in start; the assertions search its entries with has and count.
     */
    private final StateEvents states = new StateEvents();

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        media = new MediaServers();
        // The calls the IM server serves report the loopback TURN address and the RtcServer as the
        // room server.
        server.calls().setTurnServer(media.rtc.turnAddress());
        server.calls().setRoomServer(media.rtc);
        SdkTesting.init(server.getPort());
        MessageTesting.login();
        manager = AVChatManagerImpl.InstanceHolder.instance;
        manager.observeAVChatState(states.observer, true);
        // Every test needs the engine enabled with the loopback server addresses.
        assertTrue(manager.enableRtc(media.engineConfig()));
    }

    @After
    public void stop() {
        // chatInfo is non-null while alice holds a session, so the engine is out of its channel
        // before disableRtc runs.
        if (manager.chatInfo != null) {
            manager.leaveRoom2(manager.chatInfo.getSessionId(), null);
            SdkTesting.await("the engine out of the room", () -> states.has("onLeaveChannel"));
        }
        manager.disableRtc();
        manager.observeAVChatState(states.observer, false);
        server.close();
        media.close();
    }

    /** alice creates the room and joins it; returns the room's data. */
    private AVChatData createAndJoin(String room) {
        Result<Object> create = new Result<>();
        manager.createRoom(room, "lesson", create);
        // Both create and join must finish with 200 before the room's data is returned; that data
        // is the join callback's value.
        SdkTesting.await("the room", () -> create.done);
        assertEquals(200, create.code);
        Result<Object> join = new Result<>();
        manager.joinRoom2(room, AVChatType.AUDIO, join);
        SdkTesting.await("the join", () -> join.done);
        assertEquals(200, join.code);
        // The prefix "onJoinedChannel [200" matches a join event whose first argument is 200.
        SdkTesting.await("the engine in the room", () -> states.has("onJoinedChannel [200"));
        return (AVChatData) join.value;
    }

    /** bob joins the room over his own link (9/14), then goes offline; returns his uid in it. */
    private long bobJoins(String room) throws Exception {
        // try-with-resources closes bob's link, so he is offline once this returns but is still a
        // member of the room.
        try (ImPeer bob = MessageTesting.bob(server)) {
            Packer body = new Packer();
            body.put(room);
            body.put(new PacketBuffer());
            body.put("");
            bob.send(9, 14, body);
            Packet reply = bob.receive(9, 14, 5000);
            assertEquals(200, reply.getResponseCode());
            // The reply body holds three longs; the first two are skipped and the third is bob's
            // uid.
            PacketReader reader = new PacketReader(reply.getBody());
            reader.readLong();
            reader.readLong();
            return reader.readLong();
        }
    }

    @Test
    public void aNewUserOfTheRoomReachesObserversUnderItsAccount() throws Exception {
        AVChatData room = createAndJoin("hall");
        long bobUid = bobJoins("hall");
        // bob's engine joins the room's channel under his uid; alice's engine sees a uid she has
        // no account for, asks the server (9/16) and is told (9/15)
        media.join(bobUid, room.getChatId(), true, new StateEvents());

        // Passes only once the event carries bob's account rather than his bare uid.
        SdkTesting.awaitAdvancing("bob under his account", 100, () -> states.has("onUserJoined [bob]"));
        assertEquals(Long.valueOf(bobUid), manager.getUidByAccount("bob"));
    }

    @Test
    public void eventsOfAUidWithoutAccountWaitForItsMapping() throws Exception {
        createAndJoin("lab");
        long bobUid = bobJoins("lab");
        // bob's uid has no account mapping yet, so these events fed straight to the handler are
        // not delivered.
        manager.rtcEventHandler.onRemotePublishVideo(bobUid, new int[]{1});
        manager.rtcEventHandler.onNetworkQuality(bobUid, 1, new com.netease.nrtc.sdk.common.statistics.NetStats());
        assertFalse(states.has("onRemotePublishVideo"));

        // The join of the uid makes the manager look up its account; once the mapping arrives, the
        // held video event is delivered under bob.
        manager.rtcEventHandler.onUserJoined(bobUid);
        SdkTesting.awaitAdvancing("the held event", 100, () -> states.has("onRemotePublishVideo [bob, [1]]"));
        assertTrue(states.has("onUserJoined [bob]"));
        // a quality report of an unknown uid is not held
        assertFalse(states.has("onNetworkQuality"));
    }

    @Test
    public void mediaControlsOfTheRoomReachTheEngine() throws Exception {
        createAndJoin("studio");
        // Each control is checked through its matching getter, with the engine in the joined room.
        assertTrue(manager.enableAudienceRole(false));
        assertFalse(manager.isAudienceRole());
        manager.muteLocalAudio(true);
        assertTrue(manager.isLocalAudioMuted());
        manager.setSpeaker(true);
        assertTrue(manager.speakerEnabled());

        assertTrue(manager.enableVideo());
        assertTrue(manager.setupVideoCapturer(AVChatVideoCapturerFactory.createCameraCapturer(true)));
        assertTrue(manager.setupLocalVideoRender(new AVChatSurfaceViewRenderer(RuntimeEnvironment.getApplication()), false, 0));
        manager.muteLocalVideo(true);
        assertTrue(manager.isLocalVideoMuted());

        // The start and the end of the recording arrive as state events, and are awaited in that
        // order.
        assertTrue(manager.startAudioRecording());
        SdkTesting.await("the recording", () -> states.has("onAudioRecordingStart"));
        assertTrue(manager.stopAudioRecording());
        SdkTesting.await("the recording's end", () -> states.has("onAudioRecordingCompletion"));

        AVChatParameters parameters = new AVChatParameters();
        parameters.setString(AVChatParameters.KEY_VIDEO_ENCODER_MODE, RtcParameters.MEDIA_CODEC_SOFTWARE);
        // A parameter set through the manager reads back as the same string.
        manager.setParameters(parameters);
        assertEquals(RtcParameters.MEDIA_CODEC_SOFTWARE, manager.getParameter(AVChatParameters.KEY_VIDEO_ENCODER_MODE));
    }

    @Test
    public void reloginFetchesTheRoomsConfigAndHandsItToTheEngine() throws Exception {
        AVChatData room = createAndJoin("gym");
        // After the join, the server's TURN address changes to the localhost form of the same
        // port.
        server.calls().setTurnServer("localhost:" + media.rtc.turnAddress().split(":")[1]);
        // The media server asks the engine in that channel to relogin, and the test requires the
        // call to return 1.
        assertEquals(1, MediaServer.requestRelogin(room.getChatId(), 1));
        SdkTesting.await("the new config", () -> manager.getConnectStatus() == 3);
        // The engine's config now holds only the new address, as one group of one.
        assertEquals(Collections.singletonList(Collections.singletonList("localhost:" + media.rtc.turnAddress().split(":")[1])),
                manager.rtcConfig.turn);
    }

    @Test
    public void setAsMainAreaMakesAUserOfTheRoomTheMainArea() throws Exception {
        AVChatParameters live = new AVChatParameters();
        // Live mode and its URL are set before the room is joined.
        live.setBoolean(AVChatParameters.KEY_SESSION_LIVE_MODE, true);
        live.setString(AVChatParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1/live/hall");
        manager.setParameters(live);
        AVChatData room = createAndJoin("stage");
        long bobUid = bobJoins("stage");
        manager.rtcEventHandler.onUserJoined(bobUid);
        SdkTesting.awaitAdvancing("bob's account", 100, () -> manager.getUidByAccount("bob") != null);

        List<String> results = new CopyOnWriteArrayList<>();
        manager.setAsMainArea("bob", (code, message) -> results.add(code + " " + message));
        SdkTesting.await("the room server's answer", () -> !results.isEmpty());
        // The room server's last request carries the room's path, the command, a token of the form
        // room-<chat id> and bob's uid; for example, chat id 7 gives the path
        // /v1/sdk/command/rooms/7 and the token room-7.
        Map<String, String> request = media.rtc.requests().get(media.rtc.requests().size() - 1);
        assertEquals("/v1/sdk/command/rooms/" + room.getChatId(), request.get("path"));
        assertEquals("10001", request.get("cmd"));
        assertEquals("room-" + room.getChatId(), request.get("Token"));
        assertEquals(String.valueOf(bobUid), request.get("uid"));
        assertEquals("200 success", results.get(0));
        assertEquals(Long.valueOf(bobUid), media.rtc.mainArea(room.getChatId()));

        // carol has a uid but is not in the room
        manager.rtcEventHandler.onUserJoined(server.calls().uidOf("carol"));
        SdkTesting.awaitAdvancing("carol's account", 100, () -> manager.getUidByAccount("carol") != null);
        manager.setAsMainArea("carol", (code, message) -> results.add(code + " " + message));
        SdkTesting.await("the refusal", () -> results.size() == 2);
        assertEquals("404 user not in room", results.get(1));
    }

    @Test
    public void roomsAreRefusedByTheirRules() {
        Result<Object> unknown = new Result<>();
        // Joining a room that does not exist fails with 404 from the server.
        manager.joinRoom2("nowhere", AVChatType.AUDIO, unknown);
        SdkTesting.await("the refusal", () -> unknown.done);
        assertEquals(404, unknown.code);

        createAndJoin("hall");
        Result<Object> again = new Result<>();
        // Creating a room name that is already taken fails with 417.
        manager.createRoom("hall", null, again);
        SdkTesting.await("the second create", () -> again.done);
        assertEquals(417, again.code);
        Result<Object> busy = new Result<>();
        manager.joinRoom2("hall", AVChatType.AUDIO, busy);
        // Checked right after the call, so the 9 for joining while already in a room is reported
        // before joinRoom2 returns.
        assertEquals(9, busy.code);
        Result<Void> wrongName = new Result<>();
        manager.leaveRoom2("gym", wrongName);
        // Leaving under another room's name, and hanging up with hangUp2, are both reported
        // through onException before the call returns.
        assertNotNull(wrongName.exception);
        Result<Void> hangUp = new Result<>();
        manager.hangUp2(manager.getCurrentChatId(), hangUp);
        assertNotNull(hangUp.exception);
    }

    @Test
    public void oneMemberLeavingTheRoomLeavesTheOthersInIt() throws Exception {
        AVChatData room = createAndJoin("pottery");
        long bobUid = bobJoins("pottery");
        StateEvents lea = new StateEvents();
        IRtcEngine bobEngine = media.join(bobUid, room.getChatId(), true, new StateEvents());
        // lea joins under bobUid + 1, a uid with no account, and records her own engine's events.
        media.join(bobUid + 1, room.getChatId(), true, lea);
        // lea's engine sees two joins, from alice and from bob.
        SdkTesting.awaitAdvancing("bob in the room", 100, () -> states.has("onUserJoined [bob]")
                && lea.count("onUserJoined") == 2);

        // Only bob's engine leaves; alice and lea stay in the channel.
        bobEngine.leaveChannel();
        SdkTesting.await("bob's leave", () -> states.has("onUserLeave [bob") && lea.has("onUserLeave [" + bobUid));
        // Waits 500 ms of wall time, so any late second leave event is recorded before the counts
        // are checked.
        long end = System.currentTimeMillis() + 500;
        SdkTesting.await("a while", () -> System.currentTimeMillis() > end);
        assertEquals(1, lea.count("onUserLeave"));
        assertFalse(states.has("onLeaveChannel"));
        assertEquals(room.getChatId(), manager.getCurrentChatId());
    }
}
