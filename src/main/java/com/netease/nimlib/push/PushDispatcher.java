package com.netease.nimlib.push;

import com.netease.nimlib.sdk.friend.FriendServiceObserver;
import com.netease.nimlib.service.EventDispatcher;

import java.util.List;

/**
 * Hands what the server pushed about friends on to the app's FriendServiceObserver observers.
 */
public class PushDispatcher {

    public static void dispatch(List friends) {
        // The topic is "FriendServiceObserver/observeFriendSync"; the list goes to observers as
        // given.
        EventDispatcher.post(FriendServiceObserver.class.getSimpleName() + "/observeFriendSync", friends);
    }
}
