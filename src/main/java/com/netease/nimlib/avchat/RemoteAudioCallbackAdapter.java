/*
 * Adapts the engine's remote-audio callback to the SDK callback by replacing the numeric user id
 * with the account id fixed at construction. Every frame is reported under that account, whatever
 * userId it arrived with.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.IAVChatRemoteAudioCallBack;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;

public class RemoteAudioCallbackAdapter implements IRemoteAudioCallBack {
    private IAVChatRemoteAudioCallBack callback;
    private String accountId;

    public RemoteAudioCallbackAdapter(IAVChatRemoteAudioCallBack callback, String accountId){
        this.callback = callback;
        this.accountId = accountId;
    }

    @Override
    public void onAudioFrame(long userId, AudioFrame audioFrame) {
        // Frames are dropped silently when either the callback or the account id is null.
        if(callback != null && accountId != null) {
            callback.onAudioFrame(accountId, audioFrame);
        }
    }
}
