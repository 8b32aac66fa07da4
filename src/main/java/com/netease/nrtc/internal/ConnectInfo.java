/*
 * Carries connection parameters about the local client and the remote peer. Native code builds it
 * through the static create factory, and Java code then reads or adjusts it through accessors. The
 * fields hold raw numeric codes whose meaning is not defined here, and the no-argument constructor
 * leaves every field at zero.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ConnectInfo {

    /**
     * clientId, voipMode and otherOsType have no getter or setter, and otherScreenResolution has
     * only a setter, so these values are visible only through toString.
     */
    private long clientId;
    private long voipMode;
    private long videoResolution;
    private long videoParameter;
    private long audioParameter;
    private long myProtocolVersion;
    private long otherProtocolVersion;
    private int otherNetType;
    private int otherScreenResolution;
    private int otherOsType;

    public ConnectInfo() {
    }

    /**
     * Parameter order matches create exactly, since both pass the same ten values by position.
     * Reordering one without the other would silently swap fields of the same type.
     */
    public ConnectInfo(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter, long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType) {
        this.clientId = clientId;
        this.voipMode = voipMode;
        this.videoResolution = videoResolution;
        this.videoParameter = videoParameter;
        this.audioParameter = audioParameter;
        this.myProtocolVersion = myProtocolVersion;
        this.otherProtocolVersion = otherProtocolVersion;
        this.otherNetType = otherNetType;
        this.otherScreenResolution = otherScreenResolution;
        this.otherOsType = otherOsType;
    }

    /**
     * Native code calls this by name and signature, so renaming it or changing its parameter list
     * breaks that call. It only forwards all ten values to the constructor.
     */
    @Keep
    @CalledByNative
    public static ConnectInfo create(long clientId, long voipMode, long videoResolution, long videoParameter, long audioParameter, long myProtocolVersion, long otherProtocolVersion, int otherNetType, int otherScreenResolution, int otherOsType) {
        return new ConnectInfo(clientId, voipMode, videoResolution, videoParameter, audioParameter, myProtocolVersion, otherProtocolVersion, otherNetType, otherScreenResolution, otherOsType);
    }

    public long getVideoResolution() {
        return videoResolution;
    }

    /**
     * Each setter replaces a single field, with no range checking.
     */
    public void setOtherNetType(int otherNetType) {
        this.otherNetType = otherNetType;
    }

    public void setVideoResolution(long videoResolution) {
        this.videoResolution = videoResolution;
    }

    public long getVideoParameter() {
        return videoParameter;
    }

    public void setOtherScreenResolution(int otherScreenResolution) {
        this.otherScreenResolution = otherScreenResolution;
    }

    public void setVideoParameter(long videoParameter) {
        this.videoParameter = videoParameter;
    }

    public long getAudioParameter() {
        return audioParameter;
    }

    public void setAudioParameter(long audioParameter) {
        this.audioParameter = audioParameter;
    }

    public long getMyProtocolVersion() {
        return myProtocolVersion;
    }

    public void setMyProtocolVersion(long myProtocolVersion) {
        this.myProtocolVersion = myProtocolVersion;
    }

    public long getOtherProtocolVersion() {
        return otherProtocolVersion;
    }

    public void setOtherProtocolVersion(long otherProtocolVersion) {
        this.otherProtocolVersion = otherProtocolVersion;
    }

    public int getOtherNetType() {
        return otherNetType;
    }

    @Override
    public String toString() {
        return "ConnectInfo{" +
                "clientId=" + clientId +
                ", voipMode=" + voipMode +
                ", videoResolution=" + videoResolution +
                ", videoParameter=" + videoParameter +
                ", audioParameter=" + audioParameter +
                ", myProtocolVersion=" + myProtocolVersion +
                ", otherProtocolVersion=" + otherProtocolVersion +
                ", otherNetType=" + otherNetType +
                ", otherScreenResolution=" + otherScreenResolution +
                ", otherOsType=" + otherOsType +
                '}';
    }

}
