/*
 * Stand-in for the native side of com.netease.nrtc.rec.impl.RecEngine: a recorder writing into the
 * folder it was created with.
 *  - the call's mixed audio (uid -1) goes to audio.wav (type 4), or as raw PCM samples into an
 *    audio-only MediaMuxerHelper file audio.aac (type 8); the first data reports
 *    onAudioRecordingStart, flush(0, 2) closes it and reports onAudioRecordingCompletion;
 *  - each user's video and audio go through a MediaMuxerHelper into <uid>.mp4, opened at the user's
 *    first key frame (onAVRecordingStart); flush(uid, 1) closes it (onAVRecordingCompletion).
 * Without the system muxer (an mp4v2 library would serve) users are not recorded.
 */
#include "media.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_USERS 8

typedef struct user {
    jlong uid;
    jobject muxer;
    int audio_added;
    int64_t start_ms;
    char path[600];
} user;

typedef struct rec_engine {
    int kind;
    jobject self;
    jclass muxer_class;
    char dir[512];
    int system_muxer;
    int audio_type;
    pthread_mutex_t lock;
    FILE *wav;
    uint32_t wav_bytes;
    jobject aac;
    int64_t audio_start_ms;
    char audio_path[600];
    user users[MAX_USERS];
} rec_engine;

#define R(h) PTR(rec_engine, h)
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_netease_nrtc_rec_impl_RecEngine_##name

static void notify(JNIEnv *env, rec_engine *r, const char *name, jlong uid, const char *path) {
    jclass cls = (*env)->GetObjectClass(env, r->self);
    jstring jpath = (*env)->NewStringUTF(env, path);
    if (uid == UID_MIXED) {
        (*env)->CallVoidMethod(env, r->self, (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V"), jpath);
    } else {
        (*env)->CallVoidMethod(env, r->self, (*env)->GetMethodID(env, cls, name, "(JLjava/lang/String;)V"), uid, jpath);
    }
    standin_check(env, name);
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, cls);
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t) v;
    p[1] = (uint8_t) (v >> 8);
    p[2] = (uint8_t) (v >> 16);
    p[3] = (uint8_t) (v >> 24);
}

static void wav_header(FILE *f, uint32_t data_bytes, int rate, int channels) {
    uint8_t h[44];
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + data_bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put32(h + 20, 1 | (uint32_t) channels << 16);
    put32(h + 24, (uint32_t) rate);
    put32(h + 28, (uint32_t) (rate * channels * 2));
    put32(h + 32, (uint32_t) (channels * 2) | 16u << 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, data_bytes);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

static jobject new_muxer(JNIEnv *env, rec_engine *r, const char *path, int type) {
    if (r->muxer_class == NULL || !r->system_muxer) {
        return NULL;
    }
    jobject muxer = (*env)->NewObject(env, r->muxer_class, (*env)->GetMethodID(env, r->muxer_class, "<init>", "()V"));
    jstring jpath = (*env)->NewStringUTF(env, path);
    jboolean ok = (*env)->CallBooleanMethod(env, muxer, (*env)->GetMethodID(env, r->muxer_class, "init", "(Ljava/lang/String;I)Z"), jpath, type);
    (*env)->DeleteLocalRef(env, jpath);
    if (standin_check(env, "MediaMuxerHelper.init") || !ok) {
        return NULL;
    }
    jobject global = (*env)->NewGlobalRef(env, muxer);
    (*env)->DeleteLocalRef(env, muxer);
    return global;
}

static jobject bytes(JNIEnv *env, const void *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, data);
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "wrap", "([B)Ljava/nio/ByteBuffer;"), array);
    (*env)->DeleteLocalRef(env, array);
    return buffer;
}

static void add_audio_track(JNIEnv *env, rec_engine *r, jobject muxer, int rate, int channels) {
    static const uint8_t config[2] = {0x14, 0x08};
    jobject csd = bytes(env, config, 2);
    (*env)->CallIntMethod(env, muxer, (*env)->GetMethodID(env, r->muxer_class, "addAudioTrack", "(IILjava/nio/ByteBuffer;)I"), rate, channels, csd);
    standin_check(env, "addAudioTrack");
    (*env)->DeleteLocalRef(env, csd);
}

static void write_audio(JNIEnv *env, rec_engine *r, jobject muxer, const int16_t *pcm, int size, int64_t ts_ms) {
    jobject buffer = bytes(env, pcm, size);
    (*env)->CallIntMethod(env, muxer, (*env)->GetMethodID(env, r->muxer_class, "writeAudio", "(Ljava/nio/ByteBuffer;IJ)I"),
                          buffer, size, (jlong) ts_ms * 1000);
    standin_check(env, "writeAudio");
    (*env)->DeleteLocalRef(env, buffer);
}

static void release_muxer(JNIEnv *env, rec_engine *r, jobject muxer) {
    (*env)->CallVoidMethod(env, muxer, (*env)->GetMethodID(env, r->muxer_class, "release", "()V"));
    standin_check(env, "MediaMuxerHelper.release");
    (*env)->DeleteGlobalRef(env, muxer);
}

static user *find_user(rec_engine *r, jlong uid, int create) {
    for (int i = 0; i < MAX_USERS; i++) {
        if (r->users[i].path[0] && r->users[i].uid == uid) {
            return &r->users[i];
        }
    }
    for (int i = 0; create && i < MAX_USERS; i++) {
        if (!r->users[i].path[0]) {
            memset(&r->users[i], 0, sizeof(user));
            r->users[i].uid = uid;
            snprintf(r->users[i].path, sizeof(r->users[i].path), "%s/%lld.mp4", r->dir, (long long) uid);
            return &r->users[i];
        }
    }
    return NULL;
}

/* Resolves a sender's stream slot to the recorder behind it (its user is the local one, 0). */
static rec_engine *target(jlong *recorder, jlong *uid) {
    int is_slot;
    jlong rec = sender_slot_target(*recorder, &is_slot);
    if (is_slot) {
        *uid = 0;
    }
    return rec != 0 && R(rec)->kind == KIND_REC_ENGINE ? R(rec) : NULL;
}

void media_record_audio(jlong recorder, jlong uid, const int16_t *pcm, int samples, int rate, int channels) {
    rec_engine *r = target(&recorder, &uid);
    if (r == NULL) {
        return;
    }
    JNIEnv *env = standin_env();
    int size = samples * channels * 2;
    pthread_mutex_lock(&r->lock);
    if (uid == UID_MIXED) {
        int started = r->wav == NULL && r->aac == NULL;
        if (started) {
            r->audio_start_ms = standin_now_ms();
            snprintf(r->audio_path, sizeof(r->audio_path), "%s/audio.%s", r->dir, r->audio_type == 8 ? "aac" : "wav");
            if (r->audio_type == 8) {
                r->aac = new_muxer(env, r, r->audio_path, 2);
                if (r->aac != NULL) {
                    add_audio_track(env, r, r->aac, rate, channels);
                }
            } else if ((r->wav = fopen(r->audio_path, "wb")) != NULL) {
                r->wav_bytes = 0;
                wav_header(r->wav, 0, rate, channels);
            }
            started = r->wav != NULL || r->aac != NULL;
            if (started) {
                notify(env, r, "onAudioRecordingStart", UID_MIXED, r->audio_path);
            }
        }
        if (r->wav != NULL) {
            fwrite(pcm, 1, (size_t) size, r->wav);
            r->wav_bytes += (uint32_t) size;
            wav_header(r->wav, r->wav_bytes, rate, channels);
            fseek(r->wav, 0, SEEK_END);
        } else if (r->aac != NULL) {
            write_audio(env, r, r->aac, pcm, size, standin_now_ms() - r->audio_start_ms);
        }
    } else {
        user *u = find_user(r, uid, 0);
        if (u != NULL && u->muxer != NULL) {
            if (!u->audio_added) {
                add_audio_track(env, r, u->muxer, rate, channels);
                u->audio_added = 1;
            }
            write_audio(env, r, u->muxer, pcm, size, standin_now_ms() - u->start_ms);
        }
    }
    pthread_mutex_unlock(&r->lock);
}

void media_record_video(jlong recorder, jlong uid, const uint8_t *data, int size, int width, int height, int key, int64_t ts_ms) {
    rec_engine *r = target(&recorder, &uid);
    if (r == NULL) {
        return;
    }
    JNIEnv *env = standin_env();
    pthread_mutex_lock(&r->lock);
    user *u = find_user(r, uid, key);
    if (u != NULL && u->muxer == NULL && key) {
        u->muxer = new_muxer(env, r, u->path, 0);
        if (u->muxer != NULL) {
            static const uint8_t sps[4] = {0, 0, 0, 1}, pps[4] = {0, 0, 0, 1};
            jobject csd0 = bytes(env, sps, 4), csd1 = bytes(env, pps, 4);
            (*env)->CallIntMethod(env, u->muxer, (*env)->GetMethodID(env, r->muxer_class, "addVideoTrack", "(IILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)I"),
                                  width, height, csd0, csd1);
            standin_check(env, "addVideoTrack");
            u->start_ms = standin_now_ms();
            notify(env, r, "onAVRecordingStart", uid, u->path);
        } else {
            u->path[0] = 0;
            u = NULL;
        }
    }
    if (u != NULL && u->muxer != NULL) {
        jobject buffer = bytes(env, data, size);
        (*env)->CallIntMethod(env, u->muxer, (*env)->GetMethodID(env, r->muxer_class, "writeVideo", "(Ljava/nio/ByteBuffer;IJZ)I"),
                              buffer, size, (jlong) (standin_now_ms() - u->start_ms) * 1000, (jboolean) key);
        standin_check(env, "writeVideo");
        (*env)->DeleteLocalRef(env, buffer);
    }
    pthread_mutex_unlock(&r->lock);
}

FN(jlong, create)(JNIEnv *env, jobject self, jstring path, jboolean system_muxer, jint audio_type) {
    rec_engine *r = calloc(1, sizeof(rec_engine));
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(r->dir, sizeof(r->dir), "%s", dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    r->kind = KIND_REC_ENGINE;
    r->self = (*env)->NewGlobalRef(env, self);
    r->muxer_class = standin_class(env, "com/netease/nrtc/muxer/MediaMuxerHelper");
    r->system_muxer = system_muxer;
    r->audio_type = audio_type;
    pthread_mutex_init(&r->lock, NULL);
    return HANDLE(r);
}

FN(void, setAudioType)(JNIEnv *env, jobject self, jlong h, jint type) { R(h)->audio_type = type; }

/* type 1 closes the recording of user uid, type 2 the audio recording. */
FN(void, flush)(JNIEnv *env, jobject self, jlong h, jlong uid, jint type) {
    rec_engine *r = R(h);
    pthread_mutex_lock(&r->lock);
    if (type == 2 && (r->wav != NULL || r->aac != NULL)) {
        if (r->wav != NULL) {
            fclose(r->wav);
            r->wav = NULL;
        } else {
            release_muxer(env, r, r->aac);
            r->aac = NULL;
        }
        notify(env, r, "onAudioRecordingCompletion", UID_MIXED, r->audio_path);
    } else if (type == 1) {
        user *u = find_user(r, uid, 0);
        if (u != NULL) {
            if (u->muxer != NULL) {
                release_muxer(env, r, u->muxer);
                u->muxer = NULL;
                notify(env, r, "onAVRecordingCompletion", uid, u->path);
            }
            u->path[0] = 0;
        }
    }
    pthread_mutex_unlock(&r->lock);
}

FN(void, dispose)(JNIEnv *env, jobject self, jlong h) {
    rec_engine *r = R(h);
    if (r == NULL) {
        return;
    }
    if (r->wav != NULL) {
        fclose(r->wav);
    }
    if (r->aac != NULL) {
        release_muxer(env, r, r->aac);
    }
    for (int i = 0; i < MAX_USERS; i++) {
        if (r->users[i].muxer != NULL) {
            release_muxer(env, r, r->users[i].muxer);
        }
    }
    r->kind = 0;
    (*env)->DeleteGlobalRef(env, r->self);
    if (r->muxer_class != NULL) {
        (*env)->DeleteGlobalRef(env, r->muxer_class);
    }
    pthread_mutex_destroy(&r->lock);
    free(r);
}
