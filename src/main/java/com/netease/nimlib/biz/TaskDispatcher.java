package com.netease.nimlib.biz;

import android.text.TextUtils;

import com.netease.nimlib.RuntimeReporter;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.biz.policy.SendPolicy;
import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.callback.SessionCallback;
import com.netease.nimlib.invoke.Transaction;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.protocol.task.RequestTask;
import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response.ResponseFactory;
import com.netease.nimlib.response.ResponseFactoryLocal;
import com.netease.nimlib.response.ResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests and routes what the server sends back. Each request goes out under its own
 * serial and waits in a serial table; a reply with that serial finds it. Each packet that comes in
 * is looked up in the link table (ResponseFactoryLocal) and, when that passes it on, in the UI
 * table; its response class is parsed and given to the handler registered for it. A reply that no
 * handler takes still completes its request with the reply's code. All of it runs on one thread,
 * the executor.
 */
public class TaskDispatcher {

    private static final TaskDispatcher INSTANCE = new TaskDispatcher();

    /**
     * One daemon thread, so arriving packets are routed one at a time in the order they came, and
     * the thread never holds the process open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "NIM-core");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Concurrent maps, because send runs on the caller's thread while route and failPending work
     * on the executor.
     */
    private final Map<Short, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Keyed by the Session object itself, since Session defines no equals.
     */
    private final Map<Session, RequestTask> tasks = new ConcurrentHashMap<>();

    /**
     * Read and written only inside the synchronized nextSerial.
     */
    private short lastSerial;

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void dispatch(Session session) {
        send(session, SendPolicy.DEFAULT);
    }

    /** Sends the task's request; its reply goes to the task rather than to a handler. */
    public void dispatch(RequestTask task) {
        // Registered before sending, so a reply that comes back at once already finds its task.
        tasks.put(task.getSession(), task);
        send(task.getSession(), SendPolicy.DEFAULT);
    }

    public void send(Session session) {
        send(session, SendPolicy.DEFAULT);
    }

    /** Sends the request; without a link it fails at once with LinkClient.CODE_UNCONNECTED. */
    public void send(Session session, SendPolicy policy) {
        short serial = nextSerial();
        // Put in before the packet goes out, so a fast reply finds it; if the send fails, fail
        // takes it out again.
        sessions.put(serial, session);
        if (!LinkClient.getInstance().send(new Packet(session.getServiceId(), session.getCommandId(), serial,
                session.packRequest()))) {
            fail(session, LinkClient.CODE_UNCONNECTED);
        }
    }

    /** The request that a response answers, while it waits; null for a push. */
    public Session getSession(BaseResponse response) {
        Packet packet = response.getPacket();
        // Serial 0 marks a push and is never given to a request.
        return packet == null || packet.getSerialId() == 0 ? null : sessions.get(packet.getSerialId());
    }

    public void login(Transaction transaction, LoginInfo loginInfo) {
        LinkClient.getInstance().login(transaction, loginInfo);
    }

    public void logout() {
        LinkClient.getInstance().logout();
    }

    /**
     * Makes the account's local data the current one without logging in. Refused for an empty
     * account, or while another account is logged in.
     */
    public boolean openLocalCache(String account) {
        // && binds tighter than ||: refused when the account is empty, or when logged in as a
        // different account. The same account while logged in is accepted.
        if (TextUtils.isEmpty(account)
                || SdkState.getStatus() == StatusCode.LOGINED && !account.equals(SdkState.getAccount())) {
            return false;
        }
        SdkState.setAccount(account);
        return true;
    }

    /** The UI side was woken: make sure its response table is there to take what comes. */
    public void processUiAwake() {
        ResponseFactory.getInstance(false);
    }

    /** Called by the link for each packet that arrives. */
    public void onReceive(final Packet packet) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                route(packet);
            }
        });
    }

    private void route(Packet packet) {
        BaseResponse.ResponseWrapper wrapper = BaseResponse.ResponseWrapper.create(packet, packet.getResponseCode());
        if (!wrapper.isValid()) {
            RuntimeReporter.getInstance().reportPacketError(packet.getServiceId(), packet.getCommandId(),
                    "invalid packet " + packet);
            return;
        }
        ResponseFactoryLocal local = (ResponseFactoryLocal) ResponseFactory.getInstance(true);
        // A packet goes to the link table only when that table has it registered; handled is true
        // if either table takes it.
        boolean handled = local.isRegistered(packet) && handle(local, packet);
        if (local.canHandle(packet)) {
            // |= does not short-circuit, so the UI table still gets a packet the link table
            // already handled.
            handled |= handle(ResponseFactory.getInstance(false), packet);
        }
        // Removed only after both tables had the packet, because handle still looks the request up
        // by serial.
        Session session = packet.getSerialId() == 0 ? null : sessions.remove(packet.getSerialId());
        if (session != null && !handled) {
            // A reply a handler or task took is completed there; only an unclaimed one is finished
            // here, with the packet's code.
            finish(session, packet.getResponseCode());
        }
    }

    private boolean handle(ResponseFactory factory, Packet packet) {
        BaseResponse response = factory.newResponse(packet);
        if (response == null) {
            return false;
        }
        response.setPacket(packet);
        response.setCode(factory.getExtra(packet));
        // The body is parsed only on success; a failed response reaches its task or handler
        // unparsed.
        if (response.isSuccessful()) {
            try {
                response.parse(new PacketReader(packet.getBody()));
            } catch (Exception e) {
                Logger.e("dispatcher", "cannot parse " + packet + ": " + e);
                RuntimeReporter.getInstance().reportPacketError(packet.getServiceId(), packet.getCommandId(),
                        e.toString());
                // Returning false lets route finish the waiting request with the packet's code.
                return false;
            }
        }
        Session waiting = packet.getSerialId() == 0 ? null : sessions.get(packet.getSerialId());
        // Removed so the task is answered once, and its reply skips the handler.
        RequestTask task = waiting == null ? null : tasks.remove(waiting);
        if (task != null) {
            task.onConfigResponse(response);
            return true;
        }
        ResponseHandler handler = factory.getHandler(packet);
        if (handler == null) {
            return false;
        }
        handler.handle(response);
        return true;
    }

    /** Takes the request out of the serial table and completes it with the code. */
    public void fail(Session session, short code) {
        // Removed by value, as the serial is not known here; this walks the whole table.
        sessions.values().remove(session);
        tasks.remove(session);
        finish(session, code);
    }

    /** Fails, on the executor, the requests waiting now; the link they were sent on is gone. */
    public void failPending(final short code) {
        // A snapshot taken now: requests sent after this call are not failed.
        final List<Map.Entry<Short, Session>> waiting = new ArrayList<>(sessions.entrySet());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Short, Session> entry : waiting) {
                    // Removes only while the serial still maps to this same request, so a request
                    // already answered, or a serial reused by a newer one, is left alone.
                    if (sessions.remove(entry.getKey(), entry.getValue())) {
                        finish(entry.getValue(), code);
                    }
                }
            }
        });
    }

    /** Hands the code to the request's callback, if it has one. */
    public static void finish(Session session, short code) {
        // A request sent without a transaction has no callback, and nothing is done.
        if (session.getCallback() instanceof SessionCallback) {
            ((SessionCallback) session.getCallback()).setResultCode(code).invoke();
        }
    }

    /**
     * Synchronized because send can be called from several threads at once.
     */
    private synchronized short nextSerial() {
        // serial 0 marks a push
        lastSerial = (short) (lastSerial == Short.MAX_VALUE ? 1 : lastSerial + 1);
        return lastSerial;
    }
}
