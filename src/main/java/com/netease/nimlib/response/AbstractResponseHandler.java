/*
 * Hands a parsed response to the request that waits for it. It finds the request's Session through
 * the TaskDispatcher singleton. If the session has a SessionCallback, it sets the response's error
 * code and the given data on it and invokes it. A response with no session is dropped without
 * notice.
 */
package com.netease.nimlib.response;

import com.netease.nimlib.callback.SessionCallback;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.biz.request.Session;

import java.io.Serializable;

public abstract class AbstractResponseHandler extends ResponseHandler {

    protected void sendResponse(final BaseResponse response, Serializable data) {
        Session session = getSession(response);
        if (session == null) {
            return;
        }
        if (session.getCallback() != null && session.getCallback() instanceof SessionCallback) {
            final SessionCallback callback = (SessionCallback) session.getCallback();
            callback.setResultCode(response.getErrorCode()).setResult(data).invoke();
        }
    }

    protected Session getSession(BaseResponse response) {
        return TaskDispatcher.getInstance().getSession(response);
    }

    /**
     * Delegates to getSession, so a subclass that overrides getSession changes both lookups.
     */
    protected Session findSession(BaseResponse response) {
        return getSession(response);
    }
}
