package com.netease.nimlib.sdk;

/**
 * What the app tells the SDK at NIMClient.init.
 */
public class SDKOptions {

    /** The app's key at the IM server; a LoginInfo's own key takes its place when set. */
    public String appKey;

    /** The servers to use; null leaves the link without an address. */
    public ServerAddresses serverConfig;

    /** True stops the push side from waking the UI side. */
    public boolean disableAwake;
}
