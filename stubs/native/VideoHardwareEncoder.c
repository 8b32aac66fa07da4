/*
 * Stand-in for the native side of com.netease.nrtc.video.codec.VideoHardwareEncoder: each encoded
 * output goes to the VideoNative coder that created the encoder (its handle is the encoder's).
 */
#include "media.h"

JNIEXPORT void JNICALL Java_com_netease_nrtc_video_codec_VideoHardwareEncoder_nativeOnEncodedFrame(JNIEnv *env, jclass cls,
        jlong coder, jobject buffer, jint width, jint height, jlong pts_us, jboolean key, jint rotation, jboolean flagged) {
    const uint8_t *data = (*env)->GetDirectBufferAddress(env, buffer);
    jclass buffer_class = (*env)->GetObjectClass(env, buffer);
    jint position = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, buffer_class, "position", "()I"));
    jint remaining = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, buffer_class, "remaining", "()I"));
    if (coder != 0 && data != NULL && remaining > 0) {
        coder_queue_output(coder, data + position, remaining, width, height, key, rotation, pts_us / 1000);
    }
}
