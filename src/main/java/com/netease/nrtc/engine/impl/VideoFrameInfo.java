/*
 * Plain mutable holder for a frame's NTP time, width, height, rotation and timestamp, with no
 * validation or defaults beyond zero.
 */
package com.netease.nrtc.engine.impl;

public class VideoFrameInfo {
    public long ntpTime;
    public int width;
    public int height;
    public int rotation;
    public long timestamp;
}
