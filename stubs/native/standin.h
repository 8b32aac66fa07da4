/*
 * Stand-in for the media engine's native libraries (libyxbase, libnrtc_sdk), which cannot be had:
 * plain C behind the Java `native` declarations, one file per Java class. Shared helpers.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <stdint.h>

#define HANDLE(p) ((jlong) (intptr_t) (p))
#define PTR(type, h) ((type *) (intptr_t) (h))

/* The JNIEnv of the calling thread, attached as a daemon when it is a native thread. */
JNIEnv *standin_env(void);

/* A global reference to a class, looked up with the class loader of the calling Java code. */
jclass standin_class(JNIEnv *env, const char *name);

/* Milliseconds of a monotonic clock. */
int64_t standin_now_ms(void);

/* Clears a pending Java exception after logging it; returns 1 when there was one. */
int standin_check(JNIEnv *env, const char *where);

#endif
