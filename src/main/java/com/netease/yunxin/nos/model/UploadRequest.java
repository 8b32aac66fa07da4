/*
 * Carries the parameters of one upload as public fields: token, bucket, object name, content type,
 * callback URL and headers.
 */
package com.netease.yunxin.nos.model;

import java.util.Map;

public final class UploadRequest {
    public String token;

    public String bucket;

    public String objectName;

    public String contentType;

    public String callbackUrl;

    public Map headers;

    public UploadRequest() {
    }

    /**
     * Fills token, bucket and object name in that order, and leaves callbackUrl and headers null;
     * contentType is set afterwards by the caller.
     */
    public UploadRequest(String str, String str2, String str3) {
        this.token = str;
        this.bucket = str2;
        this.objectName = str3;
        this.callbackUrl = null;
        this.headers = null;
    }
}
