package com.netease.nrtc.engine.rawapi;

/**
 * 房间服务器回调
 */
public interface IRtcRoomServerHandler {


    /**
     * 异步请求返回
     * @param code 请求结果码
     * @param msg rsp 结果体
     */
    void onResult(int code, String msg);
}
