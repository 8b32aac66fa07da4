package com.netease.nimlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.avchat.LbsTurnDetector;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response.ResponseFactory;
import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's process-wide state: the app context, its options and login, and the start sequence.
 * init and setup run in turn on the dispatcher's thread; initLatch opens once init is done.
 */
public class NimClientContext {

    /**
     * This first instance has no context, so awaitInit returns at once and getOptions gives
     * default options until a start replaces it.
     */
    private static volatile NimClientContext instance = new NimClientContext(null, null, null);

    /**
     * Each start has its own latch, so waiting on the current instance waits for that start's
     * init.
     */
    final CountDownLatch initLatch = new CountDownLatch(1);

    private final Context context;
    private final SDKOptions options;
    private final LoginInfo loginInfo;
    /**
     * The session id and start time belong to the instance, so each start gets new ones.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final long startTime = SystemClock.elapsedRealtime();
    private final NimStrings nimStrings = new NimStrings();

    private NimClientContext(Context context, LoginInfo loginInfo, SDKOptions options) {
        this.context = context;
        this.loginInfo = loginInfo;
        // Null options become defaults, so getOptions never returns null.
        this.options = options == null ? new SDKOptions() : options;
    }

    public static NimClientContext getInstance() {
        return instance;
    }

    /** Called by NIMClient.init: keeps the settings, then queues init and setup. */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        // Keeps the application context, so the long-lived instance holds no Activity; falls back
        // to the given context when that is null.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        final NimClientContext next = new NimClientContext(appContext, loginInfo, options);
        // Taking the lock waits out an init and setup in progress, so they finish against the
        // instance they checked.
        synchronized (NimClientContext.class) {
            instance = next;
        }
        // Built here, but they run on the dispatcher's thread, and only if no later start has
        // replaced this one.
        final NimInitRunnable init = new NimInitRunnable(appContext);
        final NimSetupRunnable setup = new NimSetupRunnable(appContext);
        TaskDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // the init opens the latch of the current start: a later start makes this one
                // stale, and its init must not open the later one's latch; a failed init skips setup
                synchronized (NimClientContext.class) {
                    if (instance == next) {
                        init.run();
                        setup.run();
                    }
                }
            }
        });
    }

    /** Waits until the current init is done, for 10 s at most; returns at once before any init. */
    public static void awaitInit() {
        try {
            // Before any start the context is null and there is no init to wait for.
            if (instance.context != null) {
                // A timeout just returns, and the caller goes on with init not done.
                instance.initLatch.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    static void initSdk(Context context) {
        // a new start ends the login of the earlier one
        TaskDispatcher.getInstance().logout();
        LogSwitch.setLogEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // both tables exist before the link can bring in a packet
        ResponseFactory.getInstance(true);
        ResponseFactory.getInstance(false);
        // Marked only after both response tables exist.
        SdkState.setInitialized(true);
    }

    static void setupSdk(Context context) {
        LbsTurnDetector.getInstance().registerObserver();
        // Read from the current instance: the login given to the latest start.
        LoginInfo info = instance.loginInfo;
        // A missing or invalid login leaves the SDK set up but not logged in.
        if (info != null && info.valid()) {
            TaskDispatcher.getInstance().login(null, info);
        }
    }

    public static Context getContext() {
        return instance.context;
    }

    public static SDKOptions getOptions() {
        return instance.options;
    }

    public static SDKOptions getSdkOptions() {
        return getOptions();
    }

    public static SDKOptions getConfig() {
        return getOptions();
    }

    /** The texts of the status-bar notifications. */
    public static NimStrings getNimStrings() {
        return instance.nimStrings;
    }

    /** The names and pictures of customer-service (Ysf) sessions: the options' provider. */
    public static UserInfoProvider getYsfUserInfoProvider() {
        return instance.options.userInfoProvider;
    }

    public static ServerAddresses getServerAddresses() {
        return instance.options.serverConfig;
    }

    /** The login's own app key when it has one, else the options' key. */
    public static String getAppKey() {
        LoginInfo info = instance.loginInfo;
        return info != null && !TextUtils.isEmpty(info.getAppKey()) ? info.getAppKey() : instance.options.appKey;
    }

    public static String getAccount() {
        // Taken from the SDK's login state, not from the login given to init.
        return SdkState.getAccount();
    }

    public static String getCurrentAccount() {
        return getAccount();
    }

    /** Identifies this start of the SDK in reports. */
    public static String getSessionId() {
        return instance.sessionId;
    }

    /** Milliseconds since the SDK was started. */
    public static long getRunningTime() {
        // elapsedRealtime counts through deep sleep and ignores wall-clock changes. For example, a
        // start at 5000 and a read at 65000 give 60000.
        return SystemClock.elapsedRealtime() - instance.startTime;
    }

    public static boolean isLoggedIn() {
        return SdkState.getStatus() == StatusCode.LOGINED;
    }
}
