/*
 * Stand-in for the native side of com.netease.nrtc.video.channel.VideoSenderRec: one recorder slot
 * per sender stream (High 0, Base 2); the encoder of a stream writes into its slot, and the slot
 * forwards to the recorder registered on the sender only while its stream is the recorded one.
 */
#include "media.h"

#include <stdlib.h>

typedef struct sender_rec sender_rec;

typedef struct slot {
    int kind;
    sender_rec *parent;
    int type;
} slot;

struct sender_rec {
    jlong recorder;
    int record_type;
    slot slots[2];
};

pthread_mutex_t sender_record_lock = PTHREAD_MUTEX_INITIALIZER;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_netease_nrtc_video_channel_VideoSenderRec_##name

FN(jlong, nativeCreate)(JNIEnv *env, jclass cls) {
    sender_rec *r = calloc(1, sizeof(sender_rec));
    for (int i = 0; i < 2; i++) {
        r->slots[i].kind = KIND_SENDER_SLOT;
        r->slots[i].parent = r;
        r->slots[i].type = i * 2;
    }
    return HANDLE(r);
}

FN(jlong, nativeGetRec)(JNIEnv *env, jclass cls, jlong rec, jint type) {
    return type == 0 || type == 2 ? HANDLE(&PTR(sender_rec, rec)->slots[type / 2]) : 0;
}

FN(void, nativeInit)(JNIEnv *env, jclass cls, jlong rec) {
    PTR(sender_rec, rec)->record_type = -1;
}

FN(void, nativeRegisterAVRecording)(JNIEnv *env, jclass cls, jlong rec, jlong recorder) {
    pthread_mutex_lock(&sender_record_lock);
    PTR(sender_rec, rec)->recorder = recorder;
    pthread_mutex_unlock(&sender_record_lock);
}

FN(void, nativeSetRecording)(JNIEnv *env, jclass cls, jlong rec, jint type) {
    PTR(sender_rec, rec)->record_type = type;
}

FN(void, nativeDispose)(JNIEnv *env, jclass cls, jlong rec) {
    free(PTR(sender_rec, rec));
}

jlong sender_slot_target(jlong handle, int *is_slot) {
    slot *s = PTR(slot, handle);
    *is_slot = s->kind == KIND_SENDER_SLOT;
    if (!*is_slot) {
        return handle;
    }
    return s->parent->record_type == s->type ? s->parent->recorder : 0;
}
