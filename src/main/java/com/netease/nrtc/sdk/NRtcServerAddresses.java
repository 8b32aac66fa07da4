package com.netease.nrtc.sdk;

/**
 * 设置服务器地址
 */
public class NRtcServerAddresses {

    /**
     * nrtc服务器地址
     */
    public String roomServer;
    /**
     * 通道服务器地址
     */
    public String channelServer;
    /**
     * 兼容性保障地址
     */
    public String compatServer;
    /**
     * 上报统计地址
     */
    public String statisticsServer;
    /**
     * 网络探测地址
     */
    public String netDetectServer;
    /**
     * 功能配置地址
     */
    public String functionServer;
    /**
     * 云信登录配置地址
     */
    public String reLoginConfigServer;
    /**
     * NOS上传地址
     */
    public String nosDefaultUploadSever;
    /**
     * NOS令牌服务器地址
     */
    public String nosTokenServer;
    /**
     * NOS的LBS服务器地址
     */
    public String nosLbsServer;
    /**
     * Event report server address.
     */
    public String reportServer;
}
