/*
 * Describes one live-stream task. The id, push URL, layout mode and server-record flag are fixed
 * at construction, while the layout parameters and the main-picture account are set afterwards.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * A live-stream task of a room made by createRoom: where the stream is pushed, its layout, and
 * whether the server records it.
 */
public class AVChatLiveTaskConfig {

    private String taskId;
    private String pushUrl;
    private int layoutMode;
    private boolean serverRecord;
    /**
     * Optional layout parameters as a string, passed through as given; null unless setLayoutPara
     * is called.
     */
    private String layoutPara;
    /**
     * Account whose picture is the main one; null unless it is set.
     */
    private String mainPictureAccount;

    public AVChatLiveTaskConfig(String taskId, String pushUrl, int layoutMode, boolean serverRecord) {
        this.taskId = taskId;
        this.pushUrl = pushUrl;
        this.layoutMode = layoutMode;
        this.serverRecord = serverRecord;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public boolean isServerRecord() {
        return serverRecord;
    }

    public String getLayoutPara() {
        return layoutPara;
    }

    public void setLayoutPara(String layoutPara) {
        this.layoutPara = layoutPara;
    }

    public String getMainPictureAccount() {
        return mainPictureAccount;
    }

    public void setMainPictureAccount(String mainPictureAccount) {
        this.mainPictureAccount = mainPictureAccount;
    }
}
