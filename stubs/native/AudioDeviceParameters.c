/*
 * Stand-in for the native side of com.netease.nrtc.voice.device.AudioDeviceParameters: the
 * parameters are only read by an audio device module, which this engine does not have.
 */
#include "media.h"

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_device_AudioDeviceParameters_nativeCacheAudioParameters(JNIEnv *env,
        jobject self, jint output_rate, jint input_rate, jint output_channels, jint input_channels,
        jboolean low_latency_output, jboolean low_latency_input, jboolean pro_audio, jint output_buffer,
        jint input_buffer, jboolean opensl, jint echo_canceller, jint channel_mode, jlong module) {
}
