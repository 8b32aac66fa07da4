/*
 * Stand-in for the native side of com.netease.nrtc.device.DeviceUtils: the CPU of this machine,
 * with the family numbers of Android's cpu-features (1 ARM, 2 x86, 4 ARM64, 5 x86_64).
 */
#include "standin.h"

#include <unistd.h>
#if defined(__linux__)
#include <sys/auxv.h>
#endif

JNIEXPORT jint JNICALL Java_com_netease_nrtc_device_DeviceUtils_getCpuFamily(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return 4;
#elif defined(__x86_64__)
    return 5;
#elif defined(__arm__)
    return 1;
#elif defined(__i386__)
    return 2;
#else
    return 0;
#endif
}

/* The hardware capability bits the kernel reports (AT_HWCAP). */
JNIEXPORT jlong JNICALL Java_com_netease_nrtc_device_DeviceUtils_getCpuFeatures(JNIEnv *env, jclass cls) {
#if defined(__linux__)
    return (jlong) getauxval(AT_HWCAP);
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_device_DeviceUtils_getCpuCount(JNIEnv *env, jclass cls) {
    long count = sysconf(_SC_NPROCESSORS_CONF);
    return count > 0 ? (jint) count : 1;
}
