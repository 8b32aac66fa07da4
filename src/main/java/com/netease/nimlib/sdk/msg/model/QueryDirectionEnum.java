package com.netease.nimlib.sdk.msg.model;

/**
 * Which way a history query goes from its anchor message: to older or to newer messages.
 */
public enum QueryDirectionEnum {
    /**
     * These constants carry no value of their own. Only their name and ordinal tell them apart.
     */
    QUERY_OLD,
    QUERY_NEW
}
