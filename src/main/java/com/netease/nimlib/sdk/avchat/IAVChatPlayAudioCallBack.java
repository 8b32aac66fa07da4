/*
 * Type taken by registerPlayAudioCallBack; adds nothing to its parent interface.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;

public interface IAVChatPlayAudioCallBack extends IPlayAudioCallBack {
}
