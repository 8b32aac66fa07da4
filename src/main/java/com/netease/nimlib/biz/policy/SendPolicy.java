package com.netease.nimlib.biz.policy;

/**
 * How TaskDispatcher sends a request.
 */
public enum SendPolicy {
    /** at once, over the current link */
    DEFAULT
}
