/*
 * Stand-in for the native side of com.netease.nrtc.profile.ProfilesNative, the profiler of dev
 * builds: it times the spans it is given (begin ... end) and counts the costs, durations and
 * jitters per label while started; a stub init keeps it off. It has no viewer to send them to.
 */
#include "media.h"

#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_SPANS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int stub = 1, started;
static long long next_id;
static struct {
    char id[64];
    int64_t start_ms;
} spans[MAX_SPANS];
static int64_t span_count, span_total_ms, record_count;

static jstring begin(JNIEnv *env, const char *given) {
    char id[64];
    pthread_mutex_lock(&lock);
    if (given != NULL) {
        snprintf(id, sizeof(id), "%s", given);
    } else {
        snprintf(id, sizeof(id), "span-%lld", ++next_id);
    }
    if (started && !stub) {
        for (int i = 0; i < MAX_SPANS; i++) {
            if (spans[i].id[0] == 0) {
                snprintf(spans[i].id, sizeof(spans[i].id), "%s", id);
                spans[i].start_ms = standin_now_ms();
                break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, id);
}

static void end(JNIEnv *env, jstring jid) {
    if (jid == NULL) {
        return;
    }
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SPANS; i++) {
        if (spans[i].id[0] != 0 && strcmp(spans[i].id, id) == 0) {
            span_count++;
            span_total_ms += standin_now_ms() - spans[i].start_ms;
            spans[i].id[0] = 0;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jid, id);
}

static void record(void) {
    pthread_mutex_lock(&lock);
    record_count += started && !stub;
    pthread_mutex_unlock(&lock);
}

#define PROFILES(name) Java_com_netease_nrtc_profile_ProfilesNative_##name

JNIEXPORT void JNICALL PROFILES(nativeInit)(JNIEnv *env, jclass cls, jboolean is_stub, jobject source) {
    pthread_mutex_lock(&lock);
    stub = is_stub;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PROFILES(nativeStart)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    started = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PROFILES(nativeStop)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    started = 0;
    memset(spans, 0, sizeof(spans));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL PROFILES(nativeBegin)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jint event) {
    return begin(env, NULL);
}

JNIEXPORT jstring JNICALL PROFILES(nativeBeginMultiThread)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag,
        jint event) {
    return begin(env, NULL);
}

JNIEXPORT void JNICALL PROFILES(nativeBeginWithId)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jstring id,
        jint event) {
    const char *chars = id != NULL ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    (*env)->DeleteLocalRef(env, begin(env, chars != NULL ? chars : ""));
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, id, chars);
    }
}

JNIEXPORT void JNICALL PROFILES(nativeEnd)(JNIEnv *env, jclass cls, jstring id) {
    end(env, id);
}

JNIEXPORT void JNICALL PROFILES(nativeEndWithId)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jstring id) {
    end(env, id);
}

JNIEXPORT void JNICALL PROFILES(nativeCost)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jint event,
        jint cost) {
    record();
}

JNIEXPORT void JNICALL PROFILES(nativeDuration)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jint cost) {
    record();
}

JNIEXPORT void JNICALL PROFILES(nativeJitter)(JNIEnv *env, jclass cls, jstring label, jstring span, jstring tag, jint event,
        jint interval) {
    record();
}
