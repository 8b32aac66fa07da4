package com.netease.nimlib.protocol.task;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.response2.BaseResponse;

/**
 * A request whose answer goes to the task itself rather than to a response handler: sent with
 * TaskDispatcher.dispatch(RequestTask), it gets the parsed reply, or the failed one, in
 * onConfigResponse on the dispatcher's thread.
 */
public abstract class RequestTask {

    private final Session session;

    /**
     * The session is fixed at construction.
     */
    public RequestTask(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Gets failed replies too, so check the response before reading it.
     */
    public abstract void onConfigResponse(BaseResponse response);
}
