/*
 * Stand-in for the native side of com.netease.nrtc.engine.impl.JniCommon: reference counts of
 * native buffers, and direct byte buffers in native memory.
 */
#include "standin.h"

#include <stdlib.h>

/* A native buffer shared with Java: freed when its count drops to 0. */
typedef struct native_ref {
    int count;
    void *data;
} native_ref;

JNIEXPORT void JNICALL Java_com_netease_nrtc_engine_impl_JniCommon_AddRef(JNIEnv *env, jclass cls, jlong ref) {
    if (ref != 0) {
        __atomic_add_fetch(&PTR(native_ref, ref)->count, 1, __ATOMIC_SEQ_CST);
    }
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_engine_impl_JniCommon_ReleaseRef(JNIEnv *env, jclass cls, jlong ref) {
    if (ref != 0 && __atomic_sub_fetch(&PTR(native_ref, ref)->count, 1, __ATOMIC_SEQ_CST) == 0) {
        free(PTR(native_ref, ref)->data);
        free(PTR(native_ref, ref));
    }
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_engine_impl_JniCommon_allocateNativeByteBuffer(JNIEnv *env, jclass cls, jint size) {
    void *data = calloc(1, size > 0 ? (size_t) size : 1);
    return (*env)->NewDirectByteBuffer(env, data, size);
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_engine_impl_JniCommon_freeNativeByteBuffer(JNIEnv *env, jclass cls, jobject buffer) {
    if (buffer != NULL) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}
