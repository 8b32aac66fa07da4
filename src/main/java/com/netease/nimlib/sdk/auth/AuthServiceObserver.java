package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

/**
 * Observers of the login state.
 */
@ObserverInterface
public interface AuthServiceObserver {

    /** Adds (register true) or removes the observer of online status changes. */
    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
