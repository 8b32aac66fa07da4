/*
 * Holds the set of server addresses used for a private deployment, as filled by
 * RtcPrivatizationConfig.getServerAddress; every field is public and mutable, and is null unless
 * the config supplied it.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcServerAddresses {

    public String channelServer; //业务服务器地址
    public String netDetectServer; //探测地址
    /**
     * Populated from the kibana_server key, while functionServer below is populated from
     * statistic_server.
     */
    public String statisticsServer; //质量统计地址
    public String functionServer; //功能统计地址
    public String roomServer; //音视频房间业务服务器
    public String compatServer; //兼容服务器
    public String nosLbsServer; //调用lbs的地址
    public String nosDefaultUploadSever; // 默认上传地址
    public String nosTokenServer; //获取nos token的服务器地址
    public String reLoginConfigServer; //断线重入重登配置地址
    public String reportServer; //事件上报地址

    @Override
    public String toString() {
        // Lists all eleven fields in declaration order and prints null literally for unset ones.
        return "RtcServerAddresses{" +
                "channelServer='" + channelServer + '\'' +
                ", netDetectServer='" + netDetectServer + '\'' +
                ", statisticsServer='" + statisticsServer + '\'' +
                ", functionServer='" + functionServer + '\'' +
                ", roomServer='" + roomServer + '\'' +
                ", compatServer='" + compatServer + '\'' +
                ", nosLbsServer='" + nosLbsServer + '\'' +
                ", nosDefaultUploadSever='" + nosDefaultUploadSever + '\'' +
                ", nosTokenServer='" + nosTokenServer + '\'' +
                ", reLoginConfigServer='" + reLoginConfigServer + '\'' +
                ", reportServer='" + reportServer + '\'' +
                '}';
    }
}
