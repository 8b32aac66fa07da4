package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.invoke.ServiceRegistry;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The SDK's entry: {@link #init} starts it, {@link #getService} hands out its services and
 * observer interfaces.
 */
public class NIMClient {

    /**
     * Starts the SDK in the background. With a valid login info it then logs in by itself.
     * Calling it again starts the SDK anew and ends the earlier login.
     */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        // Every call reaches the context, so a second init restarts the SDK rather than being
        // ignored.
        NimClientContext.init(context, loginInfo, options);
    }

    /** The service or observer interface of the given type, or null for a type the SDK lacks. */
    public static <T> T getService(Class<T> type) {
        // Pass the interface itself, such as AuthServiceObserver, not an implementing class.
        return ServiceRegistry.getService(type);
    }
}
