/*
 * Bundles a result code, a JSON body and an exception, all supplied together through the single
 * constructor.
 */
package com.netease.yunxin.nos.model;

import org.json.JSONObject;

public final class UploadResponse {
    public int code;

    public JSONObject body;

    private Exception error;

    public UploadResponse(int i, JSONObject jSONObject, Exception exc) {
        this.code = i;
        this.body = jSONObject;
        this.error = exc;
    }
}
