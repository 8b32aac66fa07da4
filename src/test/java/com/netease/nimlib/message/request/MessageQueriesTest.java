package com.netease.nimlib.message.request;

import static com.netease.nimlib.MessageTesting.P2P;
import static com.netease.nimlib.MessageTesting.login;
import static com.netease.nimlib.MessageTesting.request;
import static com.netease.nimlib.MessageTesting.send;
import static com.netease.nimlib.MessageTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.netease.nimlib.MessageTesting;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.SdkTesting.Outcome;
import com.netease.nimlib.biz.request.msg.MsgHistoryRequest;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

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
public class MessageQueriesTest {

    private ImServer server;
    private ImPeer bob;

    @Before
    public void start() throws Exception {
        server = MessageTesting.server();
        SdkTesting.init(server.getPort());
        bob = MessageTesting.bob(server);
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.close();
    }

    private void sendFromBob(String uuid, long time) throws Exception {
        PacketBuffer message = text(P2P, "alice", uuid, "text " + uuid);
        message.put(7, time);
        send(bob, message);
    }

    private static List<IMMessageImpl> history(boolean persist) {
        Outcome<List<IMMessageImpl>> outcome = request(new MsgHistoryRequest("bob", SessionTypeEnum.P2P, 0, 0, 10,
                false, persist));
        assertEquals(200, outcome.code);
        return outcome.result;
    }

    @Test
    public void historyAndMessageQueriesGoOutAndTheirRepliesComeBack() throws Exception {
        login();
        sendFromBob("h1", 1000);
        sendFromBob("h2", 2000);

        List<IMMessageImpl> messages = history(true);
        assertEquals("h1", messages.get(0).getUuid());
        assertEquals("h2", messages.get(1).getUuid());
        SdkTesting.await("the history saved", () -> MsgDBHelper.queryMessage("h1") != null);

        Outcome<List<IMMessageImpl>> byServer = request(new MsgHistoryRequest("bob", SessionTypeEnum.P2P, 1500, 0, 10,
                true, false) {
            @Override
            public byte getCommandId() {
                return 8;
            }
        });
        assertEquals("h2", byServer.result.get(0).getUuid());

        IMMessageImpl stored = MsgDBHelper.queryMessage("h2");
        IMMessageImpl unknown = MsgDBHelper.queryMessage("h1");
        unknown.setUuid("nowhere");
        assertEquals(200, request(new HistoryQueryRequest(stored, 0, 5000, 10, QueryDirectionEnum.QUERY_OLD, true)).code);
        assertEquals(200, request(new MessageKeysRequest(Collections.singletonList(stored.getMessageKey()), true)).code);
        assertEquals(404, request(new MessageStatusRequest(unknown, 1, "like", false, false, null, null, null)).code);
        assertEquals(200, request(new MessageStatusUpdateRequest(stored, 1, "like", true, false, "+1", null, null)).code);
        assertEquals(200, request(new QuickCommentRequest(Collections.singletonList(stored))).code);
        assertEquals(200, request(new TimePairRequest(Collections.singletonList(new Pair<>(0L, 5000L)))).code);
        assertEquals(200, request(new RoamingSyncRequest(0L, null, null, 10, false, null, true)).code);
    }

    @Test
    public void historyKeepsTheLocalStatusOfStoredMessagesAndSavesOnlyWhenAsked() throws Exception {
        sendFromBob("s1", 1000);
        login();
        SdkTesting.await("the offline message saved", () -> MsgDBHelper.queryMessage("s1") != null);
        sendFromBob("s2", 2000);

        assertEquals(2, history(false).size());
        assertNull(MsgDBHelper.queryMessage("s2"));
        List<IMMessageImpl> messages = history(true);
        assertEquals(MsgStatusEnum.unread, messages.get(0).getStatus());
        assertEquals(MsgStatusEnum.success, messages.get(1).getStatus());
        SdkTesting.await("the new message saved", () -> MsgDBHelper.queryMessage("s2") != null);
    }
}
