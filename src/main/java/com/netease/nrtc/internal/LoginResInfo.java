/*
 * Result of a login, created by native code through create and then read from Java. The class has
 * no setters, so values stay as native code passed them.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * Login result info
 *
 */
@Keep
public class LoginResInfo {
    private long code;
    /**
     * recordAddress has no getter and appears only in toString.
     */
    private String recordAddress;
    private String recordAudioFileName;
    private String recordVideoFileName;
    private boolean audioSampleIsLegal;
    private String publicIp;

    public LoginResInfo(long code, String recordAddress, String recordAudioFileName, String recordVideoFileName, boolean audioSampleIsLegal, String publicIp) {
        this.code = code;
        this.recordAddress = recordAddress;
        this.recordAudioFileName = recordAudioFileName;
        this.recordVideoFileName = recordVideoFileName;
        this.audioSampleIsLegal = audioSampleIsLegal;
        this.publicIp = publicIp;
    }

    @Keep
    @CalledByNative
    static LoginResInfo create(long code, String recordName, String audioName, String videoName, boolean legal, String ip) {
        return new LoginResInfo(code, recordName, audioName, videoName, legal, ip);
    }

    public long getCode() {
        return code;
    }

    public String getRecordAudioFileName() {
        return recordAudioFileName;
    }

    public String getRecordVideoFileName() {
        return recordVideoFileName;
    }

    public boolean getAudioSampleIsLegal() {
        return audioSampleIsLegal;
    }

    public String getPublicIp() {
        return publicIp;
    }

    @Override
    public String toString() {
        return "LoginResInfo{" +
                "code=" + code +
                ", recordAddress='" + recordAddress + '\'' +
                ", recordAudioFileName='" + recordAudioFileName + '\'' +
                ", recordVideoFileName='" + recordVideoFileName + '\'' +
                ", audioSampleIsLegal=" + audioSampleIsLegal +
                ", publicIp='" + publicIp + '\'' +
                '}';
    }

}
