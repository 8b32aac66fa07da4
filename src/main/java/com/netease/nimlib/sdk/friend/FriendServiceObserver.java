package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.biz.ResponseType;
import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;

import java.util.List;

/**
 * Observers of the friend list as the server syncs it: one entry per friend's account.
 */
@ObserverInterface
public interface FriendServiceObserver {

    /**
     * register false removes an observer added earlier.
     */
    void observeFriendSync(Observer<List<ResponseType>> observer, boolean register);
}
