package com.netease.nimlib.response;

import com.netease.nimlib.response2.BaseResponse;

/**
 * Handles the parsed responses of the keys it is registered for in a ResponseFactory.
 */
public abstract class ResponseHandler {

    /**
     * Takes the base type because one handler may be registered for several keys.
     */
    public abstract void handle(BaseResponse response);
}
