package com.netease.nimlib.sdk.avchat;

/**
 * 音视频呼叫状态监听
 */
public interface AVChatStateObserver extends AVChatStateObserverLite {

    /**
     * 音频录制开始回调
     *
     * @param messge 录制信息
     */
    void onAudioRecordingStart(String messge);

    /**
     * 音频录制结束回调，返回录制的文件路径
     *
     * @param path 录制文件路径
     */
    void onAudioRecordingCompletion(String path);

    /**
     * 视频录制开始回调
     *
     * @param messge  录制信息
     * @param messge2 录制信息
     */
    void onAVRecordingStart(String messge, String messge2);

    /**
     * 视频录制结束回调
     *
     * @param messge  录制信息
     * @param messge2 录制信息
     */
    void onAVRecordingCompletion(String messge, String messge2);

    /**
     * 存储空间不足警告
     *
     * @param availableSize 剩余存储空间
     */
    void onLowStorageSpaceWarning(long availableSize);

    /**
     * 快照结果回调
     *
     * @param account 用户account
     * @param success 是否成功
     * @param file    快照文件路径
     */
    void onTakeSnapshotResult(String account, boolean success, String file);

    /**
     * 混音事件回调
     *
     * @param event 混音事件
     */
    void onAudioMixingEvent(int event);

    /**
     * 混音进度回调
     *
     * @param progressMs 当前进度
     * @param durationMs 总时长
     */
    void onAudioMixingProgressUpdated(long progressMs, long durationMs);

    /**
     * 音效播放事件回调
     *
     * @param effectId 音效ID
     * @param event    事件
     */
    void onAudioEffectPlayEvent(int effectId, int event);

    /**
     * 音效加载结果回调
     *
     * @param effectId 音效ID
     * @param event    事件
     */
    void onAudioEffectPreload(int effectId, int event);

    /*
     * 发布视频结果回调
     */
    void onPublishVideoResult(int code);

    /*
     * 取消发布视频结果回调
     */
    void onUnpublishVideoResult(int code);

    /*
     * 订阅音频结果回调
     */
    void onSubscribeAudioResult(int code);

    /*
     * 取消订阅音频结果
     */
    void onUnsubscribeAudioResult(int code);

    /*
     * 订阅单路视频结果回调
     */
    void onSubscribeVideoResult(String user, int type, int code);

    /*
     * 取消订阅单路视频结果
     */
    void onUnsubscribeVideoResult(String user, int type, int code);

    /*
     * 其它用户发布了视频，本地可选择是否订阅回调
     */
    void onRemotePublishVideo(String user, int[] type);

    /*
     * 其它用户取消发布视频回调
     */
    void onRemoteUnpublishVideo(String user);
}
