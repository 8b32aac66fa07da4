package com.netease.nimlib.config;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.ServerAddresses;

/**
 * Server addresses taken from the app's SDK options.
 */
public final class ServerConfig {

    /** Where runtime problems are reported; null when the options name no address. */
    public static String getReportUrl() {
        // Read on each call, so options set after start-up are seen.
        ServerAddresses addresses = NimClientContext.getServerAddresses();
        return addresses == null ? null : addresses.reportUrl;
    }
}
