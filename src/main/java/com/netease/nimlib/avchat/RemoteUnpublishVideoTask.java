/*
 * Deferred delivery of a remote unpublish-video event. When run, it resolves the uid to an account
 * through the manager and, if one is found, calls onRemoteUnpublishVideo on the state observers
 * with that account. An unmapped uid makes the run a silent no-op, and nothing here retries it.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;

import java.util.List;

class RemoteUnpublishVideoTask implements Runnable {
    final RtcEventDispatcher outer;
    final long uid;

    RemoteUnpublishVideoTask(RtcEventDispatcher outer, long uid) {
        this.outer = outer;
        this.uid = uid;
    }

    @Override
    public void run() {
        String account = outer.manager.getAccountByUid(uid);
        if (account == null) {
            return;
        } else {
            Logger.info("AVChatManager", "run pending task , onRemoteUnpublishVideo , uid = " + uid);
            for (AVChatStateObserverLite observerLite : (List<AVChatStateObserverLite>) outer.manager.stateObservers) {
                // Only observers that asStateObserver resolves get the event.
                AVChatStateObserver observer = outer.manager.asStateObserver(observerLite);
                if (observer != null) {
                    observer.onRemoteUnpublishVideo(account);
                }
            }
        }
    }
}
