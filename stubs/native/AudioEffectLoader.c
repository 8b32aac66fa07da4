/*
 * Stand-in for the native side of com.netease.nrtc.voice.effect.AudioEffectLoader: decoded effects
 * are cached in the voice engine whose handle is the loader's player id.
 */
#include "media.h"

JNIEXPORT jint JNICALL Java_com_netease_nrtc_voice_effect_AudioEffectLoader_cacheAudioEffect(JNIEnv *env, jobject self,
        jlong player, jint effect_id, jobject pcm, jint length, jint sample_rate, jint channels) {
    const int16_t *data = (*env)->GetDirectBufferAddress(env, pcm);
    if (player == 0 || data == NULL) {
        return -1;
    }
    return voe_cache_effect(player, effect_id, data, length, sample_rate, channels);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_voice_effect_AudioEffectLoader_unloadCache(JNIEnv *env, jobject self,
        jlong player, jint effect_id) {
    if (player != 0) {
        voe_unload_effect(player, effect_id);
    }
}
