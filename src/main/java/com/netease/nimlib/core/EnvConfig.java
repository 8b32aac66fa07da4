package com.netease.nimlib.core;

/**
 * The server environment the SDK is built for.
 */
public class EnvConfig {

    /**
     * Package-private and not final, so code in this package can change it.
     */
    static ServerEnv.Environment2 environment = ServerEnv.Environment2.REL;
}
