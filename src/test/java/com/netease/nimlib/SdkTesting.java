package com.netease.nimlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nim.chatroom.demo.R;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: starting the SDK against an IM server stand-in, waiting while the main looper
 * runs, and recording callbacks and status changes.
 */
public final class SdkTesting {

    /** Starts the SDK anew, without a login, against the IM server on the port; reports go to the app's address. */
    public static void init(int imPort) {
        // Each call starts the SDK again with new options; no login is made.
        NIMClient.init(RuntimeEnvironment.getApplication(), null, options(imPort));
    }

    /** The options init gives: the IM server on the port, reports to the app's address. */
    public static SDKOptions options(int imPort) {
        SDKOptions options = new SDKOptions();
        options.appKey = "test-app";
        options.serverConfig = new ServerAddresses();
        options.serverConfig.linkAddress = "127.0.0.1:" + imPort;
        // The report address comes from the app's resources, not from the port given.
        options.serverConfig.reportUrl = RuntimeEnvironment.getApplication().getString(R.string.nim_report_url);
        return options;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        // Step 0 only runs tasks already due; SDK timers never fire through await alone.
        awaitAdvancing(what, 0, condition);
    }

    /** As await, moving the SDK's clock on by the step each round, so that its timers come due. */
    public static void awaitAdvancing(String what, long stepMillis, BooleanSupplier condition) {
        // The deadline is wall-clock time, apart from the looper's clock, so a large step can move
        // the SDK many seconds on within it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that holds returns even past the deadline.
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            // Runs the main looper's due tasks and moves its clock on by the step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                // Gives other threads, such as socket I/O, time to work between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the wait go on.
                throw new AssertionError(e);
            }
        }
    }

    /** Records the outcome of a call. */
    public static final class Outcome<T> implements RequestCallback<T> {
        public volatile T result;
        public volatile int code;
        /**
         * Written last in both callbacks, so a reader that sees done also sees result and code.
         */
        public volatile boolean done;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            this.code = 200;
            done = true;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
            done = true;
        }

        @Override
        public void onException(Throwable exception) {
            // An exception is never recorded: done stays false, so a waiting test fails at its
            // deadline unless the throw reaches it.
            throw new AssertionError(exception);
        }
    }

    /** Records the online statuses posted while it is registered. */
    public static final class Statuses implements Observer<StatusCode> {
        public final List<StatusCode> seen = new CopyOnWriteArrayList<>();

        public Statuses register(boolean register) {
            // false removes this observer again; returns this for chaining.
            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(this, register);
            return this;
        }

        @Override
        public void onEvent(StatusCode status) {
            seen.add(status);
        }
    }
}
