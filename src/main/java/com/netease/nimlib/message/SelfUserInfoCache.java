/*
 * Process-wide holder of the logged-in user's user-info time tag. init loads the tag from
 * TimeTagStore for the current account and does nothing when no one is logged in.
 * setUserInfoTimeTag changes only the in-memory value.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.storage.TimeTagStore;

/**
 * 用户资料缓存
 *
 */
public class SelfUserInfoCache {

    /**
     * Stays 0 until init or setUserInfoTimeTag runs. Access is not synchronized.
     */
    private long userInfoTimeTag;

    public static class SingletonHolder {
        /**
         * Created on the first getInstance call, when the holder class loads.
         */
        public static final SelfUserInfoCache INSTANCE = new SelfUserInfoCache();
    }


    public static SelfUserInfoCache getInstance() {
        return SingletonHolder.INSTANCE;
    }


    public void init() {
        if (!NimClientContext.isLoggedIn()) {
            return;
        }
        userInfoTimeTag = TimeTagStore.getUserInfoTimeTag(NimClientContext.getAccount());
        Logger.info("SelfUserInfoCache init userInfoTimeTag = " + userInfoTimeTag);
    }

    public void setUserInfoTimeTag(long timeTag) {
        userInfoTimeTag = timeTag;
    }

    public long getUserInfoTimeTag() {
        return userInfoTimeTag;
    }
}
