/*
 * Collects the settings the media engine starts with in one mutable object. The constructor fills
 * in defaults, Java callers adjust them through setters, and the getters, all annotated
 * @CalledByNative and @Keep, read them back. Most setters store their argument unchanged, but
 * setLogLevel, setNetType, setVoipMode, setOsType and setAudioSampleRate translate it first, so a
 * getter can return a different number than the one passed in. No setter rejects an argument, and
 * no method is synchronized.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.List;

@Keep
public class NEMediaEngineConfig {
    /**
     * Defaults to nrtc_engine; setLogFileName stores whatever it is given, including null or an
     * empty name.
     */
    private String logFileName;
    /**
     * Defaults to the empty string; setLogPath stores the directory text unchanged.
     */
    private String logPath;
    private String encryptToken;
    /**
     * clientId and channelId are 64-bit and start at 0 until set.
     */
    private long clientId;
    private long channelId;
    private int encryptType;
    private int clientType;
    private boolean checkProxy;
    /**
     * Holds the level after setLogLevel's translation, which can only produce 4 to 8; the default
     * 6 is inside that range.
     */
    private int logLevel;
    private boolean punching;
    private int audioParameter;
    private int videoResolution;
    private int videoParameter;
    private int voipMode;//1 audio 2 video
    private boolean isAudience;
    /**
     * Always in the numbering produced by MediaCodeMapper.toInternalNetType, because setNetType
     * translates before storing and the constructor starts it at 0.
     */
    private int netType;
    private int ispType;
    /**
     * Raw List with no declared element type; the constructor leaves it unassigned, so
     * getReproxyAddrs returns null until setReproxyAddrs is called.
     */
    private List reproxyAddrs;
    /**
     * Only ever 1 or 6: the constructor sets 1 and setOsType stores nothing else.
     */
    private int osType;
    private int screenResolution;
    private boolean supportAudioRecord;
    private boolean supportVideoRecord;
    private boolean singleRecordInMeeting;
    private int recordType;
    private boolean isHostSpeaker;
    private boolean meetingMode;
    private boolean doubleTunnelKey;
    private String proxyIp;
    private String turnIp;
    private boolean isUseSocks5Proxy;
    /**
     * Starts as a fresh ClientSocks5Info from the constructor, so getSocks5Info is non-null unless
     * setSocks5Info is given null.
     */
    private ClientSocks5Info socks5Info;
    //旁路直播相关
    private boolean isSupportBypassRtmp;
    private boolean supportBypassRtmpRecord;
    private String bypassRtmpUrl;
    private boolean bypassIsHost;
    private int participantMode;
    private String layoutString;
    private int appType;
    private int audioJitterBufferType;//音频接收模块jitter buffer 类型
    private boolean logCallback;
    /**
     * Holds a code, not hertz: the constructor's 3 equals what setAudioSampleRate(true) stores,
     * and false stores 8. These codes differ from the 0 to 2 codes of
     * MediaCodeMapper.sampleRateToCode.
     */
    private int audioSampleRate;
    private boolean isNewQos;
    private boolean isLowMemory;//低内存相关优化开关
    private boolean isLowEnergy;//低能耗相关优化开关
    /**
     * The three stuck thresholds default to 80, 120 and 400 and are stored as given; no ordering
     * between them is enforced.
     */
    private int audioStuck20msThreshold;
    private int audioStuck60msThreshold;
    private int videoStuckThreshold;
    private boolean isVideoLoopback;
    private boolean isAudioLoopback;
    private int avSyncMode;
    /**
     * Not assigned in the constructor, so it is 0 until setPublishFallbackOption; toString leaves
     * it out, as it does avSyncMode and reproxyAddrs.
     */
    private int publishFallbackOption;

    /**
     * Fields not assigned here keep Java defaults: checkProxy, isVideoLoopback and isAudioLoopback
     * are false, publishFallbackOption is 0 and reproxyAddrs is null.
     */
    public NEMediaEngineConfig() {
        logFileName = "nrtc_engine";
        logPath = "";
        encryptToken = "";
        clientId = 0;
        channelId = 0;
        encryptType = 0;
        clientType = 2;
        // 6 is also what setLogLevel stores for any level it does not recognise, so the default
        // and an unknown level look the same to getLogLevel.
        logLevel = 6;
        // punching, doubleTunnelKey and isNewQos are the only boolean settings that start true.
        punching = true;
        audioParameter = 4;
        videoResolution = 0;
        videoParameter = 5;
        // 1 is what setVoipMode(false) stores.
        voipMode = 1;
        isAudience = false;
        // 0 is also what MediaCodeMapper.toInternalNetType returns for an unknown type, so an
        // unset and an unrecognised net type cannot be told apart.
        netType = 0;
        ispType = 0;
        // 1 is also where setOsType sends every value other than 6.
        osType = 1;
        screenResolution = 0;
        supportAudioRecord = false;
        supportVideoRecord = false;
        singleRecordInMeeting = false;
        recordType = 0;
        isHostSpeaker = false;
        meetingMode = false;
        doubleTunnelKey = true;
        proxyIp = "";
        turnIp = "";
        isUseSocks5Proxy = false;
        socks5Info = new ClientSocks5Info();
        isSupportBypassRtmp = false;
        supportBypassRtmpRecord = false;
        bypassRtmpUrl = "";
        bypassIsHost = false;
        participantMode = 0;
        layoutString = "";
        appType = 0;
        audioJitterBufferType = 2;
        logCallback = false;
        audioSampleRate = 3;
        isNewQos = true;
        isLowMemory = false;
        isLowEnergy = false;
        audioStuck20msThreshold = 80;
        audioStuck60msThreshold = 120;
        videoStuckThreshold = 400;
        avSyncMode = 1;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    /**
     * Accepts null; getSocks5Info then returns null and toString prints the text null for it.
     */
    public void setSocks5Info(ClientSocks5Info info) {
        socks5Info = info;
    }

    public void setLogFileName(String name) {
        this.logFileName = name;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * are seen through getReproxyAddrs.
     */
    public void setReproxyAddrs(List list) {
        this.reproxyAddrs = list;
    }

    public void setCheckProxy(boolean checkproxy) {
        this.checkProxy = checkproxy;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setChannelId(long channelID) {
        this.channelId = channelID;
    }

    public void setLogPath(String logDir) {
        this.logPath = logDir;
    }

    public void setPunching(boolean punching) {
        this.punching = punching;
    }

    /**
     * Converts the caller's log level into the engine's numbering.
     *
     * @param logLevel
     */
    public void setLogLevel(int logLevel) {
        // Starts from 6 so that any level not matched below, such as 3 or 5, ends up as 6. Worked
        // cases: 1 gives 8, 2 and 4 both give 7, 6 gives 5, 7 gives 4. The mapping is one-way;
        // after setLogLevel(6), getLogLevel returns 5.
        int logLv = 6;
        if (logLevel == 1) {
            logLv = 8;
        } else if(logLevel == 2 || logLevel==4){
            logLv = 7;
        } else if(logLevel == 6) {
            logLv = 5;
        }else if(logLevel == 7) {
            logLv = 4;
        }
        this.logLevel = logLv;
    }

    public void setEncryptToken(String encryptToken) {
        this.encryptToken = encryptToken;
    }

    public void setVoipMode(boolean rtcMode) {
        // true stores 2 and false stores 1; no other mode can be set through this method.
        this.voipMode = rtcMode ? 2 : 1;
    }

    public void setAudioParameter(int audioParameter) {
        this.audioParameter = audioParameter;
    }

    public void setProxyIp(String pip) {
        this.proxyIp = pip;
    }

    public void setAudience(boolean audience) {
        isAudience = audience;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    public void setSupportAudioRecord(boolean supportAudioRecord) {
        this.supportAudioRecord = supportAudioRecord;
    }

    public void setVideoParameter(int videoParameter) {
        this.videoParameter = videoParameter;
    }

    public void setBypassRtmpUrl(String bypassRtmpUrl) {
        this.bypassRtmpUrl = bypassRtmpUrl;
    }

    public void setSupportVideoRecord(boolean supportVideoRecord) {
        this.supportVideoRecord = supportVideoRecord;
    }

    public void setNetType(int netType) {
        // Translates before storing: setNetType(30) leaves 12 for getNetType, and 20, 40, 50
        // become 2, 1, 11; anything else becomes 0. MediaCodeMapper.toExternalNetType turns a
        // stored value back into the caller's numbering.
        this.netType = MediaCodeMapper.toInternalNetType(netType);
    }

    public void setLayoutString(String layoutString) {
        this.layoutString = layoutString;
    }

    public void setHostSpeaker(boolean HostSpeaker) {
        this.isHostSpeaker = HostSpeaker;
    }

    /**
     * Getters return the stored, already translated values, so getLogLevel, getNetType,
     * getVoipMode, getOsType and getAudioSampleRate report the engine's numbering rather than what
     * the setters were passed.
     */
    @CalledByNative
    @Keep
    public int getAppType() {
        return appType;
    }

    @CalledByNative
    @Keep
    public int getAudioJitterBufferType() {
        return audioJitterBufferType;
    }

    @CalledByNative
    @Keep
    public int getAudioParameter() {
        return audioParameter;
    }

    @CalledByNative
    @Keep
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    @CalledByNative
    @Keep
    public int getAudioStuck20msThreshold() {
        return audioStuck20msThreshold;
    }

    @CalledByNative
    @Keep
    public int getAudioStuck60msThreshold() {
        return audioStuck60msThreshold;
    }

    @CalledByNative
    @Keep
    public int getAvSyncMode() {
        return avSyncMode;
    }

    @CalledByNative
    @Keep
    public String getBypassRtmpUrl() {
        return bypassRtmpUrl;
    }

    @CalledByNative
    @Keep
    public long getChannelId() {
        return channelId;
    }

    @CalledByNative
    @Keep
    public long getClientId() {
        return clientId;
    }

    @CalledByNative
    @Keep
    public int getClientType() {
        return clientType;
    }

    @CalledByNative
    @Keep
    public String getEncryptToken() {
        return encryptToken;
    }

    @CalledByNative
    @Keep
    public int getEncryptType() {
        return encryptType;
    }

    @CalledByNative
    @Keep
    public int getIspType() {
        return ispType;
    }

    @CalledByNative
    @Keep
    public String getLayoutString() {
        return layoutString;
    }

    @CalledByNative
    @Keep
    public String getLogFileName() {
        return logFileName;
    }

    @CalledByNative
    @Keep
    public int getLogLevel() {
        return logLevel;
    }

    @CalledByNative
    @Keep
    public String getLogPath() {
        return logPath;
    }

    @CalledByNative
    @Keep
    public int getNetType() {
        return netType;
    }

    @CalledByNative
    @Keep
    public int getOsType() {
        return osType;
    }

    @CalledByNative
    @Keep
    public int getParticipantMode() {
        return participantMode;
    }

    @CalledByNative
    @Keep
    public String getProxyIp() {
        return proxyIp;
    }

    @CalledByNative
    @Keep
    public int getPublishFallbackOption() {
        return publishFallbackOption;
    }

    @CalledByNative
    @Keep
    public int getRecordType() {
        return recordType;
    }

    @CalledByNative
    @Keep
    public List getReproxyAddrs() {
        return reproxyAddrs;
    }

    @CalledByNative
    @Keep
    public int getScreenResolution() {
        return screenResolution;
    }

    @CalledByNative
    @Keep
    public ClientSocks5Info getSocks5Info() {
        return socks5Info;
    }

    @CalledByNative
    @Keep
    public String getTurnIp() {
        return turnIp;
    }

    @CalledByNative
    @Keep
    public int getVideoParameter() {
        return videoParameter;
    }

    @CalledByNative
    @Keep
    public int getVideoResolution() {
        return videoResolution;
    }

    @CalledByNative
    @Keep
    public int getVideoStuckThreshold() {
        return videoStuckThreshold;
    }

    @CalledByNative
    @Keep
    public int getVoipMode() {
        return voipMode;
    }


    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    public void setOsType(int osType) {
        // Only 6 is kept; every other value, including 0 and negatives, is stored as 1, the
        // constructor default. Example: setOsType(3) makes getOsType return 1.
        if (osType == 6) {
            this.osType = 6;
        } else {
            this.osType = 1;
        }
    }

    public void setDoubleTunnelKey(boolean doubleTunnelKey) {
        this.doubleTunnelKey = doubleTunnelKey;
    }

    @CalledByNative
    @Keep
    public boolean isAudience() {
        return isAudience;
    }

    @CalledByNative
    @Keep
    public boolean isAudioLoopback() {
        return isAudioLoopback;
    }

    @CalledByNative
    @Keep
    public boolean isBypassIsHost() {
        return bypassIsHost;
    }

    @CalledByNative
    @Keep
    public boolean isCheckProxy() {
        return checkProxy;
    }

    @CalledByNative
    @Keep
    public boolean isDoubleTunnelKey() {
        return doubleTunnelKey;
    }

    @CalledByNative
    @Keep
    public boolean isHostSpeaker() {
        return isHostSpeaker;
    }

    @CalledByNative
    @Keep
    public boolean isLogCallback() {
        return logCallback;
    }

    @CalledByNative
    @Keep
    public boolean isLowEnergy() {
        return isLowEnergy;
    }

    @CalledByNative
    @Keep
    public boolean isLowMemory() {
        return isLowMemory;
    }

    @CalledByNative
    @Keep
    public boolean isMeetingMode() {
        return meetingMode;
    }

    @CalledByNative
    @Keep
    public boolean isNewQos() {
        return isNewQos;
    }

    @CalledByNative
    @Keep
    public boolean isPunching() {
        return punching;
    }

    @CalledByNative
    @Keep
    public boolean isSingleRecordInMeeting() {
        return singleRecordInMeeting;
    }

    @CalledByNative
    @Keep
    public boolean isSupportAudioRecord() {
        return supportAudioRecord;
    }

    @CalledByNative
    @Keep
    public boolean isSupportBypassRtmp() {
        return isSupportBypassRtmp;
    }

    @CalledByNative
    @Keep
    public boolean isSupportBypassRtmpRecord() {
        return supportBypassRtmpRecord;
    }

    @CalledByNative
    @Keep
    public boolean isSupportVideoRecord() {
        return supportVideoRecord;
    }

    @CalledByNative
    @Keep
    public boolean isUseSocks5Proxy() {
        return isUseSocks5Proxy;
    }

    @CalledByNative
    @Keep
    public boolean isVideoLoopback() {
        return isVideoLoopback;
    }

    public void setScreenResolution(int screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * The proxy flag and socks5Info are set independently; turning the flag on does not create or
     * change socks5Info.
     */
    public void setUseSocks5Proxy(boolean isUseSocks5Proxy) {
        this.isUseSocks5Proxy = isUseSocks5Proxy;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * isSupportBypassRtmp, supportBypassRtmpRecord, bypassRtmpUrl and bypassIsHost each have their
     * own setter and none checks the others, so enabling bypass leaves the URL empty until
     * setBypassRtmpUrl is called.
     */
    public void setSupportBypassRtmp(boolean supportBypassRtmp) {
        this.isSupportBypassRtmp = supportBypassRtmp;
    }

    public void setParticipantMode(int participantMode) {
        this.participantMode = participantMode;
    }

    public void setSupportBypassRtmpRecord(boolean supportBypassRtmpRecord) {
        this.supportBypassRtmpRecord = supportBypassRtmpRecord;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setBypassIsHost(boolean bypassIsHost) {
        this.bypassIsHost = bypassIsHost;
    }

    public void setAudioJitterBufferType(int audioJitterBufferType) {
        this.audioJitterBufferType = audioJitterBufferType;
    }

    public void setLogCallback(boolean logCallback) {
        this.logCallback = logCallback;
    }

    public void setAudioStuck20msThreshold(int threshold) {
        this.audioStuck20msThreshold = threshold;
    }

    public void setAudioSampleRate(boolean isHigh) {
        // Only two codes are possible: true stores 3, the constructor default, and false stores 8.
        // The argument is a flag, not a rate.
        this.audioSampleRate = isHigh ? 3 : 8;
    }

    public void setAudioStuck60msThreshold(int threshold) {
        this.audioStuck60msThreshold = threshold;
    }

    public void setNewQos(boolean isNew) {
        this.isNewQos = isNew;
    }

    public void setVideoStuckThreshold(int threshold) {
        this.videoStuckThreshold = threshold;
    }

    public void setLowMemory(boolean isOpen) {
        this.isLowMemory = isOpen;
    }

    public void setAvSyncMode(int avSyncMode) {
        this.avSyncMode = avSyncMode;
    }

    public void setLowEnergy(boolean isOpen) {
        this.isLowEnergy = isOpen;
    }

    public void setPublishFallbackOption(int option) {
        this.publishFallbackOption = option;
    }

    public void setVideoLoopback(boolean vLoopBack) {
        this.isVideoLoopback = vLoopBack;
    }

    public void setAudioLoopback(boolean aLoopback) {
        this.isAudioLoopback = aLoopback;
    }

    @Override
    public String toString() {
        // Builds one line in field declaration order with string fields in single quotes;
        // socks5Info is rendered through its own toString. reproxyAddrs, avSyncMode and
        // publishFallbackOption do not appear.
        return "NEMediaEngineConfig{" +
                "logFileName='" + logFileName + '\'' +
                ", logPath='" + logPath + '\'' +
                ", encryptToken='" + encryptToken + '\'' +
                ", clientId=" + clientId +
                ", channelId=" + channelId +
                ", encryptType=" + encryptType +
                ", clientType=" + clientType +
                ", checkProxy=" + checkProxy +
                ", logLevel=" + logLevel +
                ", punching=" + punching +
                ", audioParameter=" + audioParameter +
                ", videoResolution=" + videoResolution +
                ", videoParameter=" + videoParameter +
                ", voipMode=" + voipMode +
                ", isAudience=" + isAudience +
                ", netType=" + netType +
                ", ispType=" + ispType +
                ", osType=" + osType +
                ", screenResolution=" + screenResolution +
                ", supportAudioRecord=" + supportAudioRecord +
                ", supportVideoRecord=" + supportVideoRecord +
                ", singleRecordInMeeting=" + singleRecordInMeeting +
                ", recordType=" + recordType +
                ", isHostSpeaker=" + isHostSpeaker +
                ", meetingMode=" + meetingMode +
                ", doubleTunnelKey=" + doubleTunnelKey +
                ", proxyIp='" + proxyIp + '\'' +
                ", turnIp='" + turnIp + '\'' +
                ", useSocks5Proxy=" + isUseSocks5Proxy +
                ", socks5Info=" + socks5Info +
                ", supportBypassRtmp=" + isSupportBypassRtmp +
                ", supportBypassRtmpRecord=" + supportBypassRtmpRecord +
                ", bypassRtmpUrl='" + bypassRtmpUrl + '\'' +
                ", bypassIsHost=" + bypassIsHost +
                ", participantMode=" + participantMode +
                ", layoutString='" + layoutString + '\'' +
                ", appType=" + appType +
                ", audioJitterBufferType=" + audioJitterBufferType +
                ", logCallback=" + logCallback +
                ", audioSampleRate=" + audioSampleRate +
                ", isNewQos=" + isNewQos +
                ", isLowMemory=" + isLowMemory +
                ", isLowEnergy=" + isLowEnergy +
                ", audioStuck20msThreshold=" + audioStuck20msThreshold +
                ", audioStuck60msThreshold=" + audioStuck60msThreshold +
                ", videoStuckThreshold=" + videoStuckThreshold +
                ", isVideoLoopback=" + isVideoLoopback +
                ", isAudioLoopback=" + isAudioLoopback +
                '}';
    }
}
