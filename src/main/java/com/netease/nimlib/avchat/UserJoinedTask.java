/*
 * Posted once a waiting member's uid gets an account mapping; when run, it reports that uid as
 * joined to the manager's rtcEventHandler, if one is set.
 */
package com.netease.nimlib.avchat;

class UserJoinedTask implements Runnable {
    final UidMappingObserver outer;
    final long uid;

    UserJoinedTask(UidMappingObserver outer, long uid) {
        this.outer = outer;
        this.uid = uid;
    }

    @Override
    public void run() {
        if (outer.manager.rtcEventHandler != null) {
            outer.manager.rtcEventHandler.onUserJoined(uid);
        }
    }
}
