/*
 * Picks the capture implementation: a MockAudioRecorder when mock is true, otherwise an
 * AudioSource built with the context. Both get the same callback and listener.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;

import com.netease.nrtc.voice.device.capture.AudioSource;
import com.netease.nrtc.voice.device.capture.MockAudioRecorder;

public class AudioDeviceFactory {

    public static AudioDevice create(Context context, final AudioDevice.AudioDataCallback callback,
                              final AudioDevice.RecorderListener listener, boolean mock) {
        if (mock) {
            return new MockAudioRecorder(callback, listener);
        }
        return new AudioSource(context, callback, listener);
    }

}
