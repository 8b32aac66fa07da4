/*
 * Deferred delivery of a video subscription result for one uid. When run, it maps the uid to an
 * account and passes the account, type and result to the state observers. If the uid has no
 * account yet, it returns without notifying anyone or retrying.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;

import java.util.List;

class SubscribeVideoResultTask implements Runnable {
    final RtcEventDispatcher outer;
    final long uid;
    final int result;
    final int type;

    SubscribeVideoResultTask(RtcEventDispatcher outer, long uid, int result, int type) {
        this.outer = outer;
        this.uid = uid;
        this.result = result;
        this.type = type;
    }

    @Override
    public void run() {
        String account = outer.manager.getAccountByUid(uid);
        if (account == null) {
            return;
        } else {
            Logger.info("AVChatManager", "run pending task , onSubscribeVideoResult , uid = " + uid + " , result = " + result);
            for (AVChatStateObserverLite observerLite : (List<AVChatStateObserverLite>) outer.manager.stateObservers) {
                // Observers that asStateObserver does not resolve to an AVChatStateObserver are
                // skipped.
                AVChatStateObserver observer = outer.manager.asStateObserver(observerLite);
                if (observer != null) {
                    // The argument order differs from the constructor: observers get type before
                    // result.
                    observer.onSubscribeVideoResult(account, type, result);
                }
            }
        }
    }
}
