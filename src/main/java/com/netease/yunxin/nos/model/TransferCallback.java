package com.netease.yunxin.nos.model;

/**
 * Receives what happens to one upload, on the uploading thread.
 */
public interface TransferCallback {
    void onCanceled(UploadEvent event);

    void onFailure(UploadEvent event);

    /**
     * Bytes sent so far of the file's total.
     */
    void onProgress(Object extra, long current, long total);

    /**
     * The server opened an upload session; its context lets a later upload of the same file
     * resume.
     */
    void onSessionSaved(String context);

    /**
     * UploadEngine passes code 200 and the object name as the message.
     */
    void onSuccess(UploadEvent event);
}
