/*
 * Receives upload results; each method gets back the extra object the caller passed to uploadSync.
 */
package com.netease.yunxin.nos.sdk;

public interface UploadCallback {
    void onCanceled(Object obj);

    void onFailure(Object obj, int i, String str);

    void onProgress(Object obj, long j, long j2);

    void onSuccess(Object obj, String str);
}
