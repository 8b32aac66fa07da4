package com.netease.nimlib.sdk.team.constant;

/**
 * Which messages of a team this account is told of: all, only those of its managers, or none.
 */
public enum TeamMessageNotifyTypeEnum {
    /**
     * These constants carry no value of their own. Only their name and ordinal tell them apart.
     */
    All,
    Manager,
    Mute
}
