/*
 * Deferred delivery of a video unsubscription result for one uid. When run, it looks up the uid's
 * account and, if one exists, hands the account, type and result to the state observers. An
 * unmapped uid ends the run with no notification and no retry.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;

import java.util.List;

class UnsubscribeVideoResultTask implements Runnable {
    final RtcEventDispatcher outer;
    final long uid;
    final int result;
    final int type;

    UnsubscribeVideoResultTask(RtcEventDispatcher outer, long uid, int result, int type) {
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
            Logger.info("AVChatManager", "run pending task , onUnsubscribeVideoResult , uid = " + uid + " , result = " + result);
            for (AVChatStateObserverLite observerLite : (List<AVChatStateObserverLite>) outer.manager.stateObservers) {
                // Lite observers without a full AVChatStateObserver from asStateObserver get no call.
                AVChatStateObserver observer = outer.manager.asStateObserver(observerLite);
                if (observer != null) {
                    // As with the subscribe result, observers get type before result, the reverse
                    // of the constructor order.
                    observer.onUnsubscribeVideoResult(account, type, result);
                }
            }
        }
    }
}
