/*
 * Passed to registerRemoteAudioCallBack; receives each audio frame with its account.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nrtc.sdk.audio.AudioFrame;

public interface IAVChatRemoteAudioCallBack {

    void onAudioFrame(String account, AudioFrame frame);
}
