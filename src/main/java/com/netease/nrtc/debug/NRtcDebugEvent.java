package com.netease.nrtc.debug;

/**
 * 代理事件
 */
abstract class NRtcDebugEvent {

}
