package com.netease.yunxin.nos.model;

/**
 * The outcome of an upload: the caller's extra object, an HTTP-style code and a message.
 */
public final class UploadEvent {
    public Object extra;

    /**
     * 200 on success, otherwise the HTTP status, -1 for no answer, or 400 for a file read error.
     */
    public int code;

    public String message;

    public UploadEvent(Object extra, int code, String message) {
        this.extra = extra;
        this.code = code;
        this.message = message;
    }
}
