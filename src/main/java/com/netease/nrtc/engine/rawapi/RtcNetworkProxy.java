/*
 * Plain, mutable holder of proxy connection settings, with SOCKS5 and NRTC_PROXY as its defined
 * scheme strings.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcNetworkProxy {
    public static final String SOCKS5 = "socks5";
    public static final String NRTC_PROXY = "nrtc_proxy";
    public String scheme;
    public String host;
    public int port;
    public String userName;
    public String userPassword;
}
