/*
 * Callback interface with one method that takes a long id and an AudioFrame.
 */
package com.netease.nrtc.sdk.audio;

public interface IRemoteAudioCallBack {

    void onAudioFrame(long uid, AudioFrame mixedFrame);

}
