package com.netease.nimlib.sdk.passthrough;

import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.passthrough.model.PassthroughNotifyData;

/**
 * Observers of what the app's own server sends through the IM server.
 */
@ObserverInterface
public interface PassthroughServiceObserver {

    /**
     * register true adds the observer, false removes it.
     */
    void observePassthroughNotify(Observer<PassthroughNotifyData> observer, boolean register);
}
