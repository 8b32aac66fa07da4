/*
 * Holds the per-join settings passed to joinChannel and setNewLoginConfig: user and channel ids,
 * server lists, encryption, transport switches and log tracing.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.engine.impl.LogTraceInfo;

import java.util.List;

public class RtcConfig {
    public long userId;
    /**
     * The server lists stay null until a caller fills them; turn is a list of lists, one inner
     * list per entry.
     */
    public List<String> proxy;
    public List<List<String>> turn;
    public List<String> detect;
    public long channel;
    public byte userType;
    public byte peerUserType;
    public int appKeyChannel = 0;
    public byte[] encryptToken;
    public int encrypt_type = 0;
    /**
     * p2p and dTunnel start enabled, so a caller must set them false to turn them off.
     */
    public boolean p2p = true;
    public boolean dTunnel = true;
    public RtcNetworkProxy networkProxy = null;
    public boolean gpl = false;
    public String roomServerToken = "";
    public boolean grayReleased = false;
    public List<String> reproxy;
    public int limitVideoQuality = 5;
    public LogTraceInfo logTrace = null;

    /**
     * Leaves out appKeyChannel, encryptToken, encrypt_type, networkProxy, roomServerToken, reproxy
     * and logTrace, so none of these appears in the string.
     */
    @Override
    public String toString() {
        return "RtcConfig{" +
                "userId=" + userId +
                ", proxy=" + proxy +
                ", turn=" + turn +
                ", detect=" + detect +
                ", channel=" + channel +
                ", userType=" + userType +
                ", peerUserType=" + peerUserType +
                ", p2p=" + p2p +
                ", dTunnel=" + dTunnel +
                ", gpl=" + gpl +
                ", grayReleased=" + grayReleased +
                ", limitVideoQuality=" + limitVideoQuality +
                '}';
    }
}
