/*
 * Stand-in for the native side of com.netease.nrtc.voice.device.RtcAudioTrack: the track's context
 * is the voice engine that opened it, and each call takes the next piece of its mix.
 */
#include "media.h"

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_device_RtcAudioTrack_nativeCacheDirectBufferAddress(JNIEnv *env,
        jobject self, jobject buffer, jlong context) {
    voe_set_track_buffer(context, (*env)->GetDirectBufferAddress(env, buffer), (*env)->GetDirectBufferCapacity(env, buffer));
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_device_RtcAudioTrack_nativeGetPlayoutData(JNIEnv *env, jobject self,
        jint bytes, jlong context) {
    voe_read_playout(context, bytes);
}
