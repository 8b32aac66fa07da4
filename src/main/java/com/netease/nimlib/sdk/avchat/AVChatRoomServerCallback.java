package com.netease.nimlib.sdk.avchat;

/**
 * The room server's answer to setAsMainArea: its code (200 done) and message.
 */
public interface AVChatRoomServerCallback {

    /**
     * Code 200 means the area was set; message explains other codes.
     */
    void onResult(int code, String message);
}
