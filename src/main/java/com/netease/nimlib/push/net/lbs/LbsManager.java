package com.netease.nimlib.push.net.lbs;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.ServerAddresses;

/**
 * Where the link connects: the "host:port" the app's server addresses give.
 */
public class LbsManager {

    private static final LbsManager INSTANCE = new LbsManager();

    public static LbsManager getInstance() {
        return INSTANCE;
    }

    /** The TURN servers the app's server addresses give; null for none. */
    public String[] getTurnServers() {
        // The addresses are fetched again on each call, so a change shows on the next call.
        ServerAddresses addresses = NimClientContext.getServerAddresses();
        return addresses == null ? null : addresses.turnServers;
    }

    /**
     * Null when no server addresses are set, or when they hold no link address.
     */
    public String getLinkAddress() {
        ServerAddresses addresses = NimClientContext.getServerAddresses();
        return addresses == null ? null : addresses.linkAddress;
    }
}
