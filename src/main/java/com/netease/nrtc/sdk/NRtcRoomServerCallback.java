/*
 * Callback that receives a room server result code and string.
 */
package com.netease.nrtc.sdk;

/**
 * 房间服务器返回码回调函数
 */
public interface NRtcRoomServerCallback {
    void onResult(int code, String result);
}
