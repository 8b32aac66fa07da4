/*
 * Mutable holder of proxy settings for setNetworkProxy, with scheme, host, port and credentials as
 * public fields.
 */
package com.netease.nrtc.sdk;

/**
 * 代理设置
 */
public class NRtcNetworkProxy {

    public static final String NRTC_PROXY = "nrtc_proxy";

    public static final String SOCKS5 = "socks5";

    public String scheme; // 目前支持socks5

    public String host; //地址

    public int port; //端口

    public String userName; //账户

    public String userPassword; //密码
}
