/*
 * Carries a worker-thread callable's Boolean result back to the caller waiting in runOnWorker.
 */
package com.netease.nrtc.video.channel;

class ResultHolder {
    public boolean result;
    final VideoReceiver receiver;

    ResultHolder(VideoReceiver stub) {
        receiver = stub;
    }
}
