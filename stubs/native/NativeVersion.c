/*
 * Stand-in for the native side of com.netease.nrtc.engine.impl.NativeVersion: the build code of
 * this native library, the one the Java side of this SDK version expects.
 */
#include "media.h"

JNIEXPORT jint JNICALL Java_com_netease_nrtc_engine_impl_NativeVersion_nativeBuildVersionCode(JNIEnv *env, jclass cls) {
    return 3201;
}
