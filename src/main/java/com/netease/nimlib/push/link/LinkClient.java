/*
 * Owns the single link to the IM server and its login state. login resolves an address from
 * LbsManager, connects, sends the LoginRequest and arms a login timer. onLoginReply then either
 * closes the link or records the other clients and starts heartbeats. Each heartbeat arms a ping
 * timer, which onHeartbeatReply cancels. A ping timeout, a lost link, a kick or a logout all go
 * through closeChannel, which cancels the timers and fails pending requests. The generation
 * counter, loginRequest and channel decide whether a late callback still belongs to the live link.
 */
package com.netease.nimlib.push.link;

import android.os.SystemClock;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.RuntimeReporter;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.TimeoutConfig;
import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.biz.request.auth.HeartbeatRequest;
import com.netease.nimlib.biz.request.auth.LoginRequest;
import com.netease.nimlib.invoke.Transaction;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.pipeline.SocketClient;
import com.netease.nimlib.message.pipeline.channel.Channel;
import com.netease.nimlib.message.pipeline.channel.ChannelFuture;
import com.netease.nimlib.message.pipeline.channel.ChannelFutureListener;
import com.netease.nimlib.message.pipeline.channel.ScheduledTask;
import com.netease.nimlib.push.DeviceIdProvider;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.net.lbs.LbsManager;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.service.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The link to the IM server: connects, logs in, keeps the link alive with heartbeats, and follows
 * the server's word on this account's clients. The connect and login timeouts come from
 * TimeoutConfig; each timeout, and each unreadable frame, is reported through RuntimeReporter.
 * Every status change is posted to AuthServiceObserver.observeOnlineStatus.
 */
public final class LinkClient implements FrameCodec.Listener {

    /**
     * Codes used to finish or fail requests. CODE_PWD_ERROR is also compared with the login
     * reply's error code to tell a bad password from other failures.
     */
    public static final short CODE_PWD_ERROR = 302;
    public static final short CODE_TIMEOUT = 408;
    public static final short CODE_UNCONNECTED = 415;

    /** ServerInfoResponse reason: removed by another client of the account. */
    private static final int REASON_OTHER_CLIENT = 1;

    /** Time between heartbeats, and how long a heartbeat may wait for its reply. */
    static long heartbeatInterval = 60 * 1000;
    /**
     * With the defaults, a heartbeat goes out every 60 seconds. If no reply arrives within 20
     * seconds, the link is closed as broken.
     */
    static long pingTimeout = 20 * 1000;

    private static final LinkClient INSTANCE = new LinkClient();

    /**
     * The codec reports packets, closes and frame errors back to this instance, its Listener.
     */
    private final SocketClient socketClient = new SocketClient().setCodec(new FrameCodec(this));

    /**
     * Volatile because onPacket compares against it without taking the lock.
     */
    private volatile Channel channel;
    /** Counts logins and logouts, so that news of an earlier link is ignored. */
    private int generation;
    /**
     * Kept from login so that onLoginReply can return it on success.
     */
    private LoginInfo loginInfo;
    private LoginRequest loginRequest;
    private ScheduledTask loginTimer;
    private ScheduledTask heartbeatTimer;
    private ScheduledTask pingTimer;

    public static LinkClient getInstance() {
        return INSTANCE;
    }

    /**
     * The compare and the set happen under the class lock, so two threads cannot both post the
     * same change. A status equal to the current one posts nothing. The post itself happens
     * outside the lock.
     */
    public static void setStatus(StatusCode status) {
        synchronized (LinkClient.class) {
            if (SdkState.getStatus() == status) {
                return;
            }
            SdkState.setStatus(status);
        }
        Logger.info("link", "status " + status);
        EventDispatcher.post(AuthServiceObserver.class.getSimpleName() + "/observeOnlineStatus", status);
    }

    /** Ends any earlier link, then connects and logs in; the transaction gets the outcome. */
    public synchronized void login(Transaction transaction, LoginInfo info) {
        // Closing first cancels the earlier link's timers and fails its pending requests before
        // the new attempt starts.
        closeChannel();
        // The captured generation lets the connect callback notice that a newer login or a logout
        // happened in the meantime.
        final int current = ++generation;
        loginInfo = info;
        SdkState.setAccount(info.getAccount());
        // An app key in the login info takes precedence over the SDK-wide app key.
        String appKey = info.getAppKey() != null ? info.getAppKey() : NimClientContext.getAppKey();
        final LoginRequest request = new LoginRequest(appKey, info.getAccount(), info.getToken(),
                DeviceIdProvider.getDeviceId());
        request.setTransaction(transaction);
        loginRequest = request;
        String address = LbsManager.getInstance().getLinkAddress();
        // The port follows the last colon, so "host:8080" gives host "host" and port 8080. A null
        // address, or one without a colon, finishes the request as unconnected.
        int colon = address == null ? -1 : address.lastIndexOf(':');
        if (colon < 0) {
            loginRequest = null;
            TaskDispatcher.finish(request, CODE_UNCONNECTED);
            setStatus(StatusCode.UNLOGIN);
            return;
        }
        setStatus(StatusCode.CONNECTING);
        // The same timeout bounds the connect and later decides whether a failure counts as a
        // timeout.
        final long timeout = TimeoutConfig.getInstance().getConnectTimeout();
        final long start = SystemClock.elapsedRealtime();
        socketClient.setTimeout(timeout);
        socketClient.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        // the future does not tell its cause: a failure that took the whole
                        // timeout is the connect timeout
                        onConnectDone(current, request, future,
                                SystemClock.elapsedRealtime() - start >= timeout);
                    }
                });
    }

    private synchronized void onConnectDone(int current, LoginRequest request, ChannelFuture future,
                                            boolean timedOut) {
        // A superseded attempt has its channel dropped and its request finished as unconnected.
        // Status is left to the newer login.
        if (current != generation || loginRequest != request) {
            future.getChannel().disconnect();
            TaskDispatcher.finish(request, CODE_UNCONNECTED);
            return;
        }
        // timedOut is true only when the whole timeout elapsed. With a 10000 ms timeout, a refusal
        // after 200 ms is not reported as a timeout.
        if (!future.isSuccess()) {
            future.getChannel().disconnect();
            if (timedOut) {
                RuntimeReporter.getInstance().reportImConnectTimeout();
            }
            loginRequest = null;
            TaskDispatcher.finish(request, CODE_UNCONNECTED);
            setStatus(StatusCode.UNLOGIN);
            return;
        }
        // Set before the login is sent, so onPacket accepts the reply that arrives on this
        // channel.
        channel = future.getChannel();
        SdkState.setConnected(true);
        setStatus(StatusCode.LOGINING);
        TaskDispatcher.getInstance().send(request);
        // schedule uses the channel's executor, which is why the timer is armed only after channel
        // is set.
        loginTimer = schedule(TimeoutConfig.getInstance().getLoginTimeout(), new Runnable() {
            @Override
            public void run() {
                onLoginTimeout(request);
            }
        });
    }

    private synchronized void onLoginTimeout(LoginRequest request) {
        // If the reply already came, or a newer login or a logout replaced or cleared
        // loginRequest, the timer does nothing.
        if (loginRequest != request) {
            return;
        }
        RuntimeReporter.getInstance().reportImLoginTimeout();
        loginRequest = null;
        TaskDispatcher.getInstance().fail(request, CODE_TIMEOUT);
        closeChannel();
        setStatus(StatusCode.UNLOGIN);
    }

    /** The login reply: the login info on success, null otherwise or when no login waits. */
    public synchronized LoginInfo onLoginReply(FlagResponse response) {
        // A reply with no login waiting, for example after the login timer fired, is ignored.
        if (loginRequest == null) {
            return null;
        }
        loginRequest = null;
        // loginRequest is cleared before the timer is cancelled, so a timer that already fired
        // finds no matching request and returns.
        cancel(loginTimer);
        if (!response.isSuccessful()) {
            closeChannel();
            // Error code 302 maps to PWD_ERROR, and any other failure maps to UNLOGIN.
            setStatus(response.getErrorCode() == CODE_PWD_ERROR ? StatusCode.PWD_ERROR : StatusCode.UNLOGIN);
            return null;
        }
        // The reply's list of the account's other clients seeds SdkState's user list, which
        // onClientsChanged edits later.
        SdkState.setUserList(new ArrayList<>(response.getClients()));
        setStatus(StatusCode.LOGINED);
        // Heartbeats carry the current generation, so a later login or logout silences them.
        scheduleHeartbeat(generation);
        return loginInfo;
    }

    private void scheduleHeartbeat(final int current) {
        // Each heartbeat schedules the next one. This keeps one pending heartbeat task at a time,
        // which closeChannel cancels through heartbeatTimer.
        heartbeatTimer = schedule(heartbeatInterval, new Runnable() {
            @Override
            public void run() {
                onHeartbeatDue(current);
            }
        });
    }

    private synchronized void onHeartbeatDue(final int current) {
        // The chain stops once its link is gone or a newer login has begun.
        if (current != generation || channel == null) {
            return;
        }
        TaskDispatcher.getInstance().send(new HeartbeatRequest());
        // An unanswered earlier heartbeat keeps its ping timer running rather than restarting it.
        // So with the defaults the link breaks 20 seconds after the first unanswered heartbeat.
        if (pingTimer == null) {
            pingTimer = schedule(pingTimeout, new Runnable() {
                @Override
                public void run() {
                    onPingTimeout(current);
                }
            });
        }
        scheduleHeartbeat(current);
    }

    public synchronized void onHeartbeatReply() {
        // Any heartbeat reply clears the timer, including one that answers an earlier heartbeat.
        cancel(pingTimer);
        pingTimer = null;
    }

    private synchronized void onPingTimeout(int current) {
        if (current != generation || channel == null) {
            return;
        }
        RuntimeReporter.getInstance().reportImPingTimeout();
        // A ping timeout leaves the status NET_BROKEN rather than UNLOGIN.
        closeChannel();
        setStatus(StatusCode.NET_BROKEN);
    }

    /** The server removed this client; the kicking client's type is kept as SdkState's count. */
    public synchronized void onKicked(int reason, int clientType, String message) {
        Logger.info("link", "kicked: " + message);
        SdkState.setRetryCount(clientType);
        closeChannel();
        // Reason 1 maps to KICK_BY_OTHER_CLIENT, and any other reason maps to KICKOUT.
        setStatus(reason == REASON_OTHER_CLIENT ? StatusCode.KICK_BY_OTHER_CLIENT : StatusCode.KICKOUT);
    }

    @SuppressWarnings("unchecked")
    public synchronized void onClientsChanged(boolean online, List<ClientInfo> clients) {
        // Builds a new list instead of editing the stored one. The given clients are removed
        // first, using ClientInfo equality, so a listed client is never added twice. For example,
        // stored [A, B] with [B, C] online gives [A, B, C], and then [B] offline gives [A, C].
        ArrayList<ClientInfo> others = SdkState.getUserList() == null ? new ArrayList<ClientInfo>()
                : new ArrayList<ClientInfo>(SdkState.getUserList());
        others.removeAll(clients);
        if (online) {
            others.addAll(clients);
        }
        SdkState.setUserList(others);
    }

    public synchronized void logout() {
        // Bumping generation makes any pending connect callback or timer of the old link stale.
        generation++;
        loginRequest = null;
        loginInfo = null;
        closeChannel();
        setStatus(StatusCode.UNLOGIN);
    }

    /** Writes the packet; false when there is no link. */
    public synchronized boolean send(Packet packet) {
        // Copied to a local so that the null check and the write use the same channel.
        Channel current = channel;
        if (current == null) {
            return false;
        }
        current.write(packet);
        return true;
    }

    @Override
    public void onPacket(Channel from, Packet packet) {
        // Packets still arriving from an earlier channel after a reconnect are discarded.
        if (from == channel) {
            TaskDispatcher.getInstance().onReceive(packet);
        }
    }

    /** Taken in turn with the packets that came before it, so a notice sent before a close is read first. */
    @Override
    public void onInactive(final Channel from) {
        // Queued on the dispatcher's executor rather than handled on the event loop.
        TaskDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onLinkLost(from);
            }
        });
    }

    private synchronized void onLinkLost(Channel from) {
        // A close of a channel that has already been replaced or dropped changes nothing.
        if (from != channel) {
            return;
        }
        closeChannel();
        // LOGINED becomes NET_BROKEN. LOGINING becomes UNLOGIN and the waiting login is abandoned.
        // Any other status stays as it is.
        StatusCode status = SdkState.getStatus();
        if (status == StatusCode.LOGINED) {
            setStatus(StatusCode.NET_BROKEN);
        } else if (status == StatusCode.LOGINING) {
            loginRequest = null;
            setStatus(StatusCode.UNLOGIN);
        }
    }

    @Override
    public void onFrameError(Channel from, String message) {
        // Only reported here; FrameCodec disconnects the channel itself after this call.
        RuntimeReporter.getInstance().reportPacketError(0, 0, message);
    }

    /** Drops the current channel, its timers and the requests that wait on it. */
    private void closeChannel() {
        // Timers are cleared whether or not a channel exists.
        cancel(loginTimer);
        cancel(heartbeatTimer);
        cancel(pingTimer);
        loginTimer = heartbeatTimer = pingTimer = null;
        Channel current = channel;
        if (current != null) {
            // channel is cleared before disconnect. The onInactive that follows then finds a
            // different channel, and onLinkLost returns without changing status.
            channel = null;
            SdkState.setConnected(false);
            SdkState.setReady(false);
            current.disconnect();
            // Pending requests fail with CODE_UNCONNECTED only when a channel was actually
            // dropped.
            TaskDispatcher.getInstance().failPending(CODE_UNCONNECTED);
        }
    }

    private ScheduledTask schedule(long delay, final Runnable action) {
        // The deadline is absolute on elapsedRealtime, which keeps counting through device sleep
        // and ignores wall-clock changes.
        ScheduledTask task = new ScheduledTask(SystemClock.elapsedRealtime() + delay) {
            @Override
            public void run() {
                action.run();
            }
        };
        // Tasks run on the channel's executor, so a channel must be set when this is called.
        channel.getExecutor().schedule(task);
        return task;
    }

    private static void cancel(ScheduledTask task) {
        if (task != null) {
            task.cancel();
        }
    }
}
