package com.netease.nimlib.sdk;

/**
 * The SDK's running mode.
 */
public enum ModeCode {
    INIT
}
