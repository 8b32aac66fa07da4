/*
 * Gathers the helpers the call-layer tests share. MediaServers starts the engine's loopback
 * servers and builds the SDK's engine config that points at them. It also joins extra engines as
 * other users, and close() takes them all down. The static methods call, answer and sendOnChannel
 * act as the other party over an ImPeer link: each packs a body, sends it under service 9 and
 * asserts a 200 reply within five seconds. Events, StateEvents and Result record observer events,
 * proxied callbacks and callback outcomes in copy-on-write lists or volatile fields, so a test
 * thread can poll what SDK threads write.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CompatServer;
import standin.ImPeer;
import standin.ReportServer;
import standin.RtcServer;
import standin.StatsServer;

/**
 * Test helpers of the call layer: the other party's requests over its own link, and recorders of
 * events and call outcomes.
 */
final class CallTesting {

    /** The media engine's servers on loopback, and the engine config that points at them. */
    static final class MediaServers implements AutoCloseable {
        /**
         * Each server starts when it is constructed and is closed in close(); tests read its
         * addresses and recorded requests through these fields.
         */
        final RtcServer rtc = new RtcServer();
        final CompatServer compat = new CompatServer();
        final StatsServer stats = new StatsServer();
        final ReportServer reports = new ReportServer();
        /**
         * Holds the engines created by join, so close() can take each one out of its channel and
         * dispose it. The list is copy-on-write so it can be read while other threads add to it.
         */
        private final List<IRtcEngine> engines = new CopyOnWriteArrayList<>();

        MediaServers() throws Exception {
        }

        /** Another user's engine, joined to the channel under the uid; its events go to events. */
        IRtcEngine join(long uid, long channel, boolean meeting, StateEvents events) {
            // The event handler is a dynamic proxy over events, so each engine callback is
            // recorded as its name and arguments without implementing the interface.
            IRtcEngine engine = IRtcEngine.create(RuntimeEnvironment.getApplication(), "test-app",
                    RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, 1, null,
                    (IRtcEventHandler) Proxy.newProxyInstance(IRtcEventHandler.class.getClassLoader(),
                            new Class<?>[]{IRtcEventHandler.class}, events));
            engines.add(engine);
            RtcParameters parameters = new RtcParameters();
            // meeting turns on the engine's multi-user session mode; RoomTest passes true for its
            // rooms.
            parameters.setBoolean(RtcParameters.KEY_SESSION_MULTI_MODE, meeting);
            engine.setParameters(parameters);
            RtcConfig config = new RtcConfig();
            config.userId = uid;
            config.channel = channel;
            // A single TURN group that holds the one TURN address of the RtcServer.
            config.turn = Collections.singletonList(Collections.singletonList(rtc.turnAddress()));
            // The token is the channel id's decimal text as bytes; for example, channel 42 gives
            // the bytes of "42".
            config.encryptToken = Long.toString(channel).getBytes();
            // Any return value other than 0 fails the test at once, before the engine is handed
            // back.
            assertEquals(0, engine.joinChannel(config, SystemClock.elapsedRealtime()));
            return engine;
        }

        /**
         * Points each server address of the engine config at the loopback servers; the statistics
         * and function addresses both go to the StatsServer.
         */
        AVChatEngineConfig engineConfig() {
            AVChatServerAddresses addresses = new AVChatServerAddresses();
            addresses.roomServer = rtc.roomUrl();
            addresses.netDetectServer = rtc.detectUrl();
            addresses.reLoginConfigServer = rtc.rejoinUrl();
            addresses.compatServer = compat.url();
            addresses.statisticsServer = stats.url();
            addresses.functionServer = stats.url();
            addresses.reportServer = reports.url();
            return new AVChatEngineConfig.Builder().serverAddresses(addresses).build();
        }

        @Override
        public void close() {
            // The engines leave and are disposed first, while the servers they joined through are
            // still up.
            for (IRtcEngine engine : engines) {
                engine.leaveChannel();
                engine.dispose();
            }
            rtc.close();
            compat.close();
            stats.close();
            reports.close();
        }
    }

    /** The peer calls the account (9/1, audio); returns the channel id of the server's answer. */
    static long call(ImPeer peer, String account) throws IOException {
        // The body's fields in order: the byte 1 (audio, per the method's comment), a list holding
        // the one callee account, then empty strings and an empty property buffer for the
        // remaining fields.
        Packer body = new Packer();
        body.put((byte) 1);
        PacketCodec.putList(body, Collections.singletonList(account));
        body.put("");
        body.put("");
        body.put(new PacketBuffer());
        body.put("");
        peer.send(9, 1, body);
        // Waits up to 5000 ms for the 9/1 reply, and a null means none came in time. The channel
        // id is the first long of the reply body.
        Packet reply = peer.receive(9, 1, 5000);
        assertNotNull(reply);
        assertEquals(200, reply.getResponseCode());
        return new PacketReader(reply.getBody()).readLong();
    }

    /** The peer answers the caller's call (9/4) and waits for the server's answer. */
    static void answer(ImPeer peer, long channelId, String caller, boolean agree) throws IOException {
        // The fields in order: the channel, the caller, the byte 1, the agree flag, then an empty
        // string.
        Packer body = new Packer();
        body.put(channelId);
        body.put(caller);
        body.put((byte) 1);
        body.put(agree);
        body.put("");
        peer.send(9, 4, body);
        assertEquals(200, peer.receive(9, 4, 5000).getResponseCode());
    }

    /** The peer sends a channel request: 9/6 hang-up, or 9/8 control with the command. */
    static void sendOnChannel(ImPeer peer, int commandId, long channelId, Byte command) throws IOException {
        Packer body = new Packer();
        body.put(channelId);
        // A null command leaves only the channel id in the body, as a hang-up (6) sends; a control
        // request (8) appends the command byte.
        if (command != null) {
            body.put((byte) command);
        }
        peer.send(9, commandId, body);
        assertEquals(200, peer.receive(9, commandId, 5000).getResponseCode());
    }

    /** Whether a packet with the ids reaches the peer within the time. */
    static boolean receives(ImPeer peer, int serviceId, int commandId, int millis) {
        try {
            // Rethrows the peer's IOException as an AssertionError, so the method can be called
            // where checked exceptions are not allowed, such as in polling lambdas.
            return peer.receive(serviceId, commandId, millis) != null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the events it is given. */
    static final class Events<T> implements Observer<T> {
        /**
         * Copy-on-write because observers are notified on SDK threads while the test thread reads
         * the list.
         */
        final List<T> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(T event) {
            seen.add(event);
        }
    }

    /**
     * A state observer (or an engine's event handler) that records each event as its name and
     * arguments ("onUserJoined [bob]"); the frame filters pass their frames.
     */
    static final class StateEvents implements InvocationHandler {
        /**
         * Entries read like "onUserJoined [bob]"; count and has match the start of these strings.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * The proxy that this handler backs; registering it with the manager records that
         * manager's state events here.
         */
        final AVChatStateObserver observer = (AVChatStateObserver) Proxy.newProxyInstance(
                AVChatStateObserver.class.getClassLoader(), new Class<?>[]{AVChatStateObserver.class}, this);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object's own methods are answered here so the proxy works in observer collections:
            // equals compares identity, hashCode is the identity hash, and toString is a fixed
            // name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "StateEvents";
            }
            // Arrays.deepToString prints "[bob]" for a single account and "[bob, [1]]" when an int
            // array follows; a call with no arguments is recorded as "name null".
            seen.add(method.getName() + " " + Arrays.deepToString(args));
            // Methods returning boolean get true, which lets the frame filters pass their frames;
            // all other methods get null.
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }

        /**
         * Counts entries that start with the prefix, so "onUserLeave [bob" matches whatever
         * follows the account. For example, two onUserJoined entries give a count of 2.
         */
        int count(String event) {
            int n = 0;
            for (String one : seen) {
                n += one.startsWith(event) ? 1 : 0;
            }
            return n;
        }

        boolean has(String event) {
            return count(event) > 0;
        }
    }

    /** Records the outcome of a call-layer call. */
    static final class Result<T> implements AVChatCallback<T> {
        /**
         * Set last in each callback, after value, code or exception, so a test that sees done as
         * true also sees the final fields.
         */
        volatile boolean done;
        /** The success value; call2 hands the call's data to its Void callback. */
        volatile Object value;
        /**
         * 200 on success and the given code on failure; stays 0 when only onException ran.
         */
        volatile int code;
        volatile Throwable exception;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            code = 200;
            done = true;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
            done = true;
        }

        @Override
        public void onException(Throwable exception) {
            this.exception = exception;
            done = true;
        }
    }

    private CallTesting() {
    }
}
