package com.netease.yunxin.nos.exception;

/**
 * An upload that cannot start, e.g. for a missing file or token.
 */
public class UploadException extends Exception {
    public UploadException(String message) {
        // Thrown by Util.checkArguments before any network call; the message names what is
        // missing.
        super(message);
    }
}
