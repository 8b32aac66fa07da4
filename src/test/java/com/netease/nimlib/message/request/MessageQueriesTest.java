/*
 * Tests request types that ask the server about stored messages and return the answers through
 * SdkTesting.request: session history, a thread of replies, lookups by message key, quick
 * comments, a count over a time range and roaming sync. It also checks that a history reply keeps
 * the local status of messages already stored and saves the rest only when asked. start() connects
 * bob as a second client on the server; each test logs alice in at the point it needs, so messages
 * can be sent while she is offline or online.
 */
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
import com.netease.nimlib.message.MessageReceiver;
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

    /**
     * Sends a text from bob to alice with the given time in tag 7; the body is text plus the uuid,
     * which later assertions do not depend on.
     */
    private void sendFromBob(String uuid, long time) throws Exception {
        PacketBuffer message = text(P2P, "alice", uuid, "text " + uuid);
        message.put(7, time);
        send(bob, message);
    }

    /**
     * Queries the last 10 messages of bob's P2P session; persist decides whether the reply is also
     * stored, and any code other than 200 fails the test.
     */
    private static List<IMMessageImpl> history(boolean persist) {
        Outcome<List<IMMessageImpl>> outcome = request(new MsgHistoryRequest("bob", SessionTypeEnum.P2P, 0, 0, 10,
                false, persist));
        assertEquals(200, outcome.code);
        return outcome.result;
    }

    @Test
    public void historyQueriesGoOutAndTheirRepliesComeBack() throws Exception {
        login();
        sendFromBob("h1", 1000);
        sendFromBob("h2", 2000);

        // The reply lists h1 before h2, in time order.
        List<IMMessageImpl> messages = history(true);
        assertEquals("h1", messages.get(0).getUuid());
        assertEquals("h2", messages.get(1).getUuid());
        SdkTesting.await("the history saved", () -> MsgDBHelper.queryMessage("h1") != null);

        // The anonymous subclass changes only the command id the request is sent with; the extra
        // arguments, starting at time 1500, make the reply hold h2 but not h1 at 1000.
        Outcome<List<IMMessageImpl>> byServer = request(new MsgHistoryRequest("bob", SessionTypeEnum.P2P, 1500, 0, 10,
                true, false) {
            @Override
            public byte getCommandId() {
                return 8;
            }
        });
        assertEquals("h2", byServer.result.get(0).getUuid());
    }

    @Test
    public void messageQueriesAnswerWithWhatTheServerHolds() throws Exception {
        login();
        // Parsing the server's stored copy gives root the server-side fields that the later
        // queries key on.
        IMMessageImpl root = MessageReceiver.parseMessage(send(bob, text(P2P, "alice", "q1", "question")), false, false);
        PacketBuffer reply = text(P2P, "alice", "q2", "answer");
        reply.put(7, root.getTime() + 1);
        // The reply comes 1 after q1 in time and names q1 in tag 24, which makes it part of q1's
        // thread; the thread query returns q2 alone.
        reply.put(24, "q1");
        send(bob, reply);

        Outcome<List<IMMessageImpl>> thread = request(new HistoryQueryRequest(root, 0, 0, 10,
                QueryDirectionEnum.QUERY_NEW, true));
        assertEquals(1, thread.result.size());
        assertEquals("q2", thread.result.get(0).getUuid());
        Outcome<List<IMMessageImpl>> byKeys = request(new MessageKeysRequest(Collections.singletonList(root.getMessageKey()), true));
        assertEquals("question", byKeys.result.get(0).getContent());

        // Each status request returns a long that reappears as tag 3 of the matching quick
        // comment, in the order the comments were added.
        Outcome<Long> like = request(new MessageStatusRequest(root, 1, "like", false, false, null, null, null));
        Outcome<Long> plusOne = request(new MessageStatusUpdateRequest(root, 1, "like", true, false, "+1", null, null));
        Outcome<List<PacketBuffer>> comments = request(new QuickCommentRequest(Collections.singletonList(root)));
        assertEquals(2, comments.result.size());
        assertEquals(like.result.longValue(), comments.result.get(0).getLong(3));
        assertEquals(plusOne.result.longValue(), comments.result.get(1).getLong(3));
        // The server holds no message under this uuid, so the same status request now gets 404.
        root.setUuid("nowhere");
        assertEquals(404, request(new MessageStatusRequest(root, 1, "like", false, false, null, null, null)).code);

        // The range 0 to Long.MAX_VALUE covers every message, q1 and q2, so the count is 2.
        Outcome<Integer> count = request(new TimePairRequest(Collections.singletonList(new Pair<>(0L, Long.MAX_VALUE))));
        assertEquals(Integer.valueOf(2), count.result);
        Outcome<List<IMMessageImpl>> range = request(new RoamingSyncRequest(0L, null, null, 10, false, null, true));
        assertEquals(2, range.result.size());
        assertEquals("q1", range.result.get(0).getUuid());
    }

    @Test
    public void historyKeepsTheLocalStatusOfStoredMessagesAndSavesOnlyWhenAsked() throws Exception {
        // s1 is sent while alice is offline and is stored through the sync after login as unread.
        sendFromBob("s1", 1000);
        login();
        SdkTesting.await("the offline message saved", () -> MsgDBHelper.queryMessage("s1") != null);
        // s2 is sent after login and, as the next assertions show, is not stored until a history
        // query persists it.
        sendFromBob("s2", 2000);

        // A history query that does not persist returns both messages yet leaves s2 unstored.
        assertEquals(2, history(false).size());
        assertNull(MsgDBHelper.queryMessage("s2"));
        List<IMMessageImpl> messages = history(true);
        // The persisting query keeps s1's local unread status, while s2, new to the store, comes
        // back as success.
        assertEquals(MsgStatusEnum.unread, messages.get(0).getStatus());
        assertEquals(MsgStatusEnum.success, messages.get(1).getStatus());
        SdkTesting.await("the new message saved", () -> MsgDBHelper.queryMessage("s2") != null);
    }
}
