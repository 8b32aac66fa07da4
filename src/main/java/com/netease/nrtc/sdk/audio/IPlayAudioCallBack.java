/*
 * Callback interface with one method that takes an AudioFrame and returns a boolean.
 */
package com.netease.nrtc.sdk.audio;

public interface IPlayAudioCallBack {

    boolean onPlayAudioFrame(AudioFrame mixedFrame);

}
