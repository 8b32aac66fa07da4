/*
 * Handles two passthrough frames. A SessionFrameOne answers a proxy request, and its body becomes
 * PassthroughProxyData only when the response is HTTP OK. A SessionFrameTwo is a pushed
 * notification: it becomes PassthroughNotifyData and goes to observers, with no sendResponse call.
 */
package com.netease.nimlib.biz.handler.passthrough;

import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.one.SessionFrameOne;
import com.netease.nimlib.protocol.frame.one.SessionFrameTwo;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.sdk.passthrough.model.PassthroughNotifyData;
import com.netease.nimlib.sdk.passthrough.model.PassthroughProxyData;

public class PassthroughMsgHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof SessionFrameOne) {
            SessionFrameOne sessionResponse = (SessionFrameOne) response;
            // Stays null on failure, so the request is still answered, with a null result.
            PassthroughProxyData data = null;
            if (response.isHttpOk()) {
                data = PassthroughProxyData.fromProperty(sessionResponse.getBody());
            }
            sendResponse(response, data);
        }
        else if (response instanceof SessionFrameTwo) {
            SessionFrameTwo sessionResponse2 = (SessionFrameTwo) response;
            PassthroughNotifyData notifyData = PassthroughNotifyData.fromProperty(sessionResponse2.getBody());
            ObserverNotifier.notifyPassthrough(notifyData);
        }
    }
}
