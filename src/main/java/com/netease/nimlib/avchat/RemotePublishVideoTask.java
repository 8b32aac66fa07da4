/*
 * Deferred delivery of a remote publish-video event for one uid to the manager's state observers.
 * It notifies only when the uid already maps to an account. Without a mapping, the task returns
 * without notifying anyone and does not reschedule itself.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;

import java.util.List;

class RemotePublishVideoTask implements Runnable {
    final RtcEventDispatcher outer;
    final long uid;
    final int[] streams;

    RemotePublishVideoTask(RtcEventDispatcher outer, long uid, int[] streams) {
        this.outer = outer;
        this.uid = uid;
        this.streams = streams;
    }

    @Override
    public void run() {
        // Observers receive the resolved account, never the raw uid.
        String account = outer.manager.getAccountByUid(uid);
        if (account == null) {
            return;
        } else {
            Logger.info("AVChatManager", "run pending task , onRemotePublishVideo , uid = " + uid);
            for (AVChatStateObserverLite observerLite : (List<AVChatStateObserverLite>) outer.manager.stateObservers) {
                // Observers not resolved by asStateObserver are skipped.
                AVChatStateObserver observer = outer.manager.asStateObserver(observerLite);
                if (observer != null) {
                    observer.onRemotePublishVideo(account, streams);
                }
            }
        }
    }
}
