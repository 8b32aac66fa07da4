/*
 * Stand-in for the native side of com.netease.nrtc.internal.NEMediaEngine: the media transport and
 * its server, in this process. Engines that log in to the same channel id are in one channel:
 *  - login answers 0, then from the stand-in's own thread the sink gets onLogin (200, or 101 when
 *    the config names no TURN server), in 1:1 mode (not meeting mode) onConnected, and
 *    onPeopleJoined for each user already there, who in turn get onPeopleJoined for the newcomer;
 *    logout gets onPeopleLeft to the others and onLogoutFinished to the engine; each login ends
 *    with onJoinResult(its code, the local uid);
 *  - publish / unpublish / subscribe answer with their result callbacks and tell the other side
 *    (onRemotePublishVideo, onRemoteUnpublishVideo, onRemoteSubscribeCallback, onForceIdrFrame);
 *    in 1:1 mode a user who starts receiving another's video subscribes its main stream (0);
 *  - sent audio frames are queued for each user who subscribed the channel's audio, who pulls
 *    them with getAudio (onReceivedAudioSignal per frame); sent video frames go to each user who
 *    receives that sender's video (subscribed type in meeting mode) through onReceiveVideo;
 *  - every 2 s each user gets onNetQualityChange for every user of the channel, with the figures
 *    of the last interval; the stats getters return objects filled from the same counters;
 *  - a test asks the users of a channel to fetch a new login config with
 *    standin.MediaServer.requestRelogin (onReloginCallback), and resets their statistics with
 *    standin.MediaServer.resetStats (onServerResetStats).
 */
#include "media.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_PEERS 8
#define MAX_SUBS 16
#define QUEUE 16
#define MAX_SAMPLES 1920
#define VERSION 40
#define QUALITY_PERIOD_MS 2000

typedef struct audio_queue {
    jlong uid;
    int16_t pcm[QUEUE][MAX_SAMPLES];
    int samples[QUEUE], rate[QUEUE], channels[QUEUE];
    int head, count;
    int64_t frames;
    int64_t rx_audio_bytes, rx_video_bytes, rx_video_frames, rx_key_frames;
} audio_queue;

typedef struct eng {
    jobject sink;
    jmethodID on_login, on_relogin, on_connected, on_joined, on_left, on_logout, on_quality, on_publish,
            on_unpublish, on_remote_publish, on_remote_unpublish, on_sub_video, on_unsub_video, on_sub_audio,
            on_unsub_audio, on_remote_sub, on_remote_unsub, on_idr, on_video, on_audio_signal, on_send_signal,
            on_relogin_callback, on_public_ip, on_join_result, on_reset_stats;
    jclass c_login, c_connect, c_join, c_stat, c_session, c_remote, c_jitter, c_avsync, c_rx, c_rtc, c_frame,
            c_sub, c_list, c_map, c_int;
    int logged_in, meeting, audience, audio_subscribed, net_type;
    jlong uid, channel;
    int video_param, audio_param, video_res, screen_res, os_type;
    char turn[256], proxy[256];
    unsigned published;
    /* whose video this user receives (jitter state), and subscribed streams in meeting mode */
    jlong receiving[MAX_PEERS];
    struct { jlong uid; int type; } subs[MAX_SUBS];
    int sub_count;
    audio_queue peers[MAX_PEERS];
    int64_t tx_audio_bytes, tx_video_bytes, tx_video_type_bytes[4];
    int64_t last_tx_audio, last_tx_video[4], last_quality_ms;
} eng;

enum {
    EV_LOGIN, EV_RELOGIN, EV_CONNECTED, EV_JOINED, EV_LEFT, EV_LOGOUT, EV_QUALITY, EV_PUBLISH, EV_UNPUBLISH,
    EV_REMOTE_PUBLISH, EV_REMOTE_UNPUBLISH, EV_SUB_VIDEO, EV_UNSUB_VIDEO, EV_SUB_AUDIO, EV_UNSUB_AUDIO,
    EV_REMOTE_SUB, EV_IDR, EV_RELOGIN_CALLBACK, EV_JOIN_RESULT, EV_RESET_STATS
};

typedef struct event {
    struct event *next;
    eng *target;
    int kind;
    jlong a;
    int b, c;
    int ints[MAX_SUBS];
    jlong longs[MAX_SUBS];
    int n;
} event;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static eng *engines[64];
static int engine_count;
static event *queue_head, *queue_tail;
static int thread_started;

#define E(h) PTR(eng, h)

static void post(eng *target, int kind, jlong a, int b, int c) {
    event *ev = calloc(1, sizeof(event));
    ev->target = target;
    ev->kind = kind;
    ev->a = a;
    ev->b = b;
    ev->c = c;
    if (queue_tail) {
        queue_tail->next = ev;
    } else {
        queue_head = ev;
    }
    queue_tail = ev;
    pthread_cond_signal(&wake);
}

/* The others logged in to e's channel; called with the lock held. */
static int channel_peers(eng *e, eng **out) {
    int n = 0;
    for (int i = 0; i < engine_count; i++) {
        eng *o = engines[i];
        if (o != e && o->logged_in && o->channel == e->channel) {
            out[n++] = o;
        }
    }
    return n;
}

static audio_queue *peer_slot(eng *e, jlong uid, int create) {
    for (int i = 0; i < MAX_PEERS; i++) {
        if (e->peers[i].uid == uid && uid != 0) {
            return &e->peers[i];
        }
    }
    if (!create) {
        return NULL;
    }
    for (int i = 0; i < MAX_PEERS; i++) {
        if (e->peers[i].uid == 0) {
            memset(&e->peers[i], 0, sizeof(audio_queue));
            e->peers[i].uid = uid;
            return &e->peers[i];
        }
    }
    return NULL;
}

static int is_receiving(eng *e, jlong uid) {
    for (int i = 0; i < MAX_PEERS; i++) {
        if (e->receiving[i] == uid && uid != 0) {
            return 1;
        }
    }
    return 0;
}

/* The stream of uid that e takes: the subscribed type in meeting mode, else the main stream (0)
 * while e receives uid's video. */
static int subscribed_type(eng *e, jlong uid) {
    if (!e->meeting) {
        return is_receiving(e, uid) ? 0 : -1;
    }
    for (int i = 0; i < e->sub_count; i++) {
        if (e->subs[i].uid == uid) {
            return e->subs[i].type;
        }
    }
    return -1;
}

static eng *find_user(eng *e, jlong uid) {
    eng *peers[64];
    int n = channel_peers(e, peers);
    for (int i = 0; i < n; i++) {
        if (peers[i]->uid == uid) {
            return peers[i];
        }
    }
    return NULL;
}

/* The subscriptions of others to e's streams, as an event for e; called with the lock held. */
static void post_remote_subs(eng *e) {
    eng *peers[64];
    int n = channel_peers(e, peers);
    post(e, EV_REMOTE_SUB, 0, 0, 0);
    event *ev = queue_tail;
    for (int i = 0; i < n && ev->n < MAX_SUBS; i++) {
        int type = subscribed_type(peers[i], e->uid);
        if (type >= 0) {
            ev->ints[ev->n] = type;
            ev->longs[ev->n++] = peers[i]->uid;
        }
    }
}

static jobject login_info(JNIEnv *env, eng *e, int code) {
    jmethodID create = (*env)->GetStaticMethodID(env, e->c_login, "create",
            "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)Lcom/netease/nrtc/internal/LoginResInfo;");
    jstring empty = (*env)->NewStringUTF(env, "");
    jstring ip = (*env)->NewStringUTF(env, "127.0.0.1");
    jobject info = (*env)->CallStaticObjectMethod(env, e->c_login, create, (jlong) code, empty, empty, empty, JNI_TRUE, ip);
    (*env)->DeleteLocalRef(env, empty);
    (*env)->DeleteLocalRef(env, ip);
    return info;
}

static void call_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int value) {
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->CallVoidMethod(env, obj, m, value);
}

static void call_long(JNIEnv *env, jobject obj, jclass cls, const char *name, jlong value) {
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(J)V");
    (*env)->CallVoidMethod(env, obj, m, value);
}

/* A pooled object of the class from its obtain(); `type` is the class name in JNI form. */
static jobject obtain(JNIEnv *env, jclass cls, const char *type) {
    char sig[128];
    snprintf(sig, sizeof(sig), "()L%s;", type);
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "obtain", sig));
}

/* Bytes over milliseconds, as kbps. */
static int kbps(int64_t bytes, int64_t ms) {
    return ms > 0 ? (int) (bytes * 8 / ms) : 0;
}

/* A NetStatInfo of e's send figures over the last interval. */
static jobject net_stat(JNIEnv *env, eng *e, int64_t audio_bytes, const int64_t *video_bytes, int64_t ms) {
    jobject info = obtain(env, e->c_stat, "com/netease/nrtc/stats/NetStatInfo");
    call_int(env, info, e->c_stat, "setRtt", 0);
    call_int(env, info, e->c_stat, "setAudioLostRate", 0);
    call_int(env, info, e->c_stat, "setVideoLostRate", 0);
    call_int(env, info, e->c_stat, "setJitter", 0);
    call_int(env, info, e->c_stat, "setOtherVersion", VERSION);
    call_long(env, info, e->c_stat, "setAudioSendBitrateKbps", kbps(audio_bytes, ms));
    jmethodID layer = (*env)->GetMethodID(env, e->c_stat, "setVideoSendBitrateKbps", "(IJ)V");
    for (int t = 0; t < 4; t++) {
        (*env)->CallVoidMethod(env, info, layer, t, (jlong) kbps(video_bytes[t], ms));
    }
    return info;
}

static void dispatch(JNIEnv *env, event *ev) {
    eng *e = ev->target;
    jobject obj = NULL;
    switch (ev->kind) {
        case EV_LOGIN:
        case EV_RELOGIN:
            obj = login_info(env, e, ev->b);
            (*env)->CallVoidMethod(env, e->sink, ev->kind == EV_LOGIN ? e->on_login : e->on_relogin, obj);
            break;
        case EV_CONNECTED: {
            jmethodID create = (*env)->GetStaticMethodID(env, e->c_connect, "create",
                    "(JJJJJJJIII)Lcom/netease/nrtc/internal/ConnectInfo;");
            pthread_mutex_lock(&lock);
            eng *peers[64];
            eng *other = channel_peers(e, peers) > 0 ? peers[0] : e;
            jlong args[5] = {other->uid, 2, other->video_res, other->video_param, other->audio_param};
            int net = other->net_type, screen = other->screen_res, os = other->os_type;
            pthread_mutex_unlock(&lock);
            obj = (*env)->CallStaticObjectMethod(env, e->c_connect, create, args[0], args[1], args[2], args[3], args[4],
                    (jlong) VERSION, (jlong) VERSION, net, screen, os);
            (*env)->CallVoidMethod(env, e->sink, e->on_connected, obj);
            break;
        }
        case EV_JOINED: {
            jmethodID init = (*env)->GetMethodID(env, e->c_join, "<init>", "(III)V");
            obj = (*env)->NewObject(env, e->c_join, init, VERSION, ev->b, 1);
            (*env)->CallVoidMethod(env, e->sink, e->on_joined, ev->a, obj);
            break;
        }
        case EV_LEFT:
            (*env)->CallVoidMethod(env, e->sink, e->on_left, ev->a, ev->b);
            break;
        case EV_LOGOUT:
            (*env)->CallVoidMethod(env, e->sink, e->on_logout);
            break;
        case EV_QUALITY: {
            int64_t video[4];
            for (int t = 0; t < 4; t++) {
                video[t] = ev->longs[t];
            }
            obj = net_stat(env, e, ev->longs[4], video, ev->c);
            (*env)->CallVoidMethod(env, e->sink, e->on_quality, ev->a, ev->b, obj);
            break;
        }
        case EV_PUBLISH: {
            jmethodID init = (*env)->GetMethodID(env, e->c_map, "<init>", "()V");
            jmethodID put = (*env)->GetMethodID(env, e->c_map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            jmethodID value_of = (*env)->GetStaticMethodID(env, e->c_int, "valueOf", "(I)Ljava/lang/Integer;");
            obj = (*env)->NewObject(env, e->c_map, init);
            for (int i = 0; i < ev->n; i++) {
                jobject key = (*env)->CallStaticObjectMethod(env, e->c_int, value_of, ev->ints[i]);
                jobject code = (*env)->CallStaticObjectMethod(env, e->c_int, value_of, 0);
                jobject old = (*env)->CallObjectMethod(env, obj, put, key, code);
                (*env)->DeleteLocalRef(env, key);
                (*env)->DeleteLocalRef(env, code);
                (*env)->DeleteLocalRef(env, old);
            }
            (*env)->CallVoidMethod(env, e->sink, e->on_publish, obj, ev->b);
            break;
        }
        case EV_UNPUBLISH:
            (*env)->CallVoidMethod(env, e->sink, e->on_unpublish, ev->b);
            break;
        case EV_REMOTE_PUBLISH: {
            jmethodID init = (*env)->GetMethodID(env, e->c_list, "<init>", "()V");
            jmethodID add = (*env)->GetMethodID(env, e->c_list, "add", "(Ljava/lang/Object;)Z");
            jmethodID value_of = (*env)->GetStaticMethodID(env, e->c_int, "valueOf", "(I)Ljava/lang/Integer;");
            obj = (*env)->NewObject(env, e->c_list, init);
            for (int i = 0; i < ev->n; i++) {
                jobject type = (*env)->CallStaticObjectMethod(env, e->c_int, value_of, ev->ints[i]);
                (*env)->CallBooleanMethod(env, obj, add, type);
                (*env)->DeleteLocalRef(env, type);
            }
            (*env)->CallVoidMethod(env, e->sink, e->on_remote_publish, ev->a, obj);
            break;
        }
        case EV_REMOTE_UNPUBLISH:
            (*env)->CallVoidMethod(env, e->sink, e->on_remote_unpublish, ev->a);
            break;
        case EV_SUB_VIDEO:
        case EV_UNSUB_VIDEO:
            (*env)->CallVoidMethod(env, e->sink, ev->kind == EV_SUB_VIDEO ? e->on_sub_video : e->on_unsub_video,
                    ev->a, ev->b, ev->c);
            break;
        case EV_SUB_AUDIO:
        case EV_UNSUB_AUDIO:
            (*env)->CallVoidMethod(env, e->sink, ev->kind == EV_SUB_AUDIO ? e->on_sub_audio : e->on_unsub_audio, ev->b);
            break;
        case EV_REMOTE_SUB: {
            if (ev->n == 0) {
                (*env)->CallVoidMethod(env, e->sink, e->on_remote_unsub);
                break;
            }
            jmethodID init = (*env)->GetMethodID(env, e->c_list, "<init>", "()V");
            jmethodID add = (*env)->GetMethodID(env, e->c_list, "add", "(Ljava/lang/Object;)Z");
            jmethodID sub_init = (*env)->GetMethodID(env, e->c_sub, "<init>", "(IJ)V");
            obj = (*env)->NewObject(env, e->c_list, init);
            for (int i = 0; i < ev->n; i++) {
                jobject sub = (*env)->NewObject(env, e->c_sub, sub_init, ev->ints[i], ev->longs[i]);
                (*env)->CallBooleanMethod(env, obj, add, sub);
                (*env)->DeleteLocalRef(env, sub);
            }
            (*env)->CallVoidMethod(env, e->sink, e->on_remote_sub, obj);
            break;
        }
        case EV_IDR:
            (*env)->CallVoidMethod(env, e->sink, e->on_idr, ev->a, ev->b);
            break;
        case EV_RELOGIN_CALLBACK:
            (*env)->CallVoidMethod(env, e->sink, e->on_relogin_callback, ev->b);
            break;
        case EV_JOIN_RESULT:
            (*env)->CallVoidMethod(env, e->sink, e->on_join_result, ev->b, (jint) ev->a);
            break;
        case EV_RESET_STATS:
            (*env)->CallVoidMethod(env, e->sink, e->on_reset_stats);
            break;
    }
    standin_check(env, "media engine sink");
    if (obj != NULL) {
        (*env)->DeleteLocalRef(env, obj);
    }
}

/* Every 2 s: each logged-in user hears of every user of its channel; called with the lock held. */
static void post_quality(int64_t now) {
    for (int i = 0; i < engine_count; i++) {
        eng *e = engines[i];
        if (!e->logged_in || now - e->last_quality_ms < QUALITY_PERIOD_MS) {
            continue;
        }
        int64_t ms = now - e->last_quality_ms;
        e->last_quality_ms = now;
        jlong video[4];
        for (int t = 0; t < 4; t++) {
            video[t] = e->tx_video_type_bytes[t] - e->last_tx_video[t];
            e->last_tx_video[t] = e->tx_video_type_bytes[t];
        }
        jlong audio = e->tx_audio_bytes - e->last_tx_audio;
        e->last_tx_audio = e->tx_audio_bytes;
        eng *peers[64];
        int n = channel_peers(e, peers);
        for (int p = -1; p < n; p++) {
            post(e, EV_QUALITY, p < 0 ? e->uid : peers[p]->uid, 0, (int) ms);
            memcpy(queue_tail->longs, video, sizeof(video));
            queue_tail->longs[4] = audio;
        }
    }
}

static void *run(void *arg) {
    JNIEnv *env = standin_env();
    pthread_mutex_lock(&lock);
    for (;;) {
        while (queue_head != NULL) {
            event *ev = queue_head;
            queue_head = ev->next;
            if (queue_head == NULL) {
                queue_tail = NULL;
            }
            pthread_mutex_unlock(&lock);
            dispatch(env, ev);
            free(ev);
            pthread_mutex_lock(&lock);
        }
        post_quality(standin_now_ms());
        if (queue_head == NULL) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += 100 * 1000000L;
            if (until.tv_nsec >= 1000000000L) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&wake, &lock, &until);
        }
    }
    return NULL;
}

static jmethodID sink_method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    standin_check(env, name);
    return m;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeCreate(JNIEnv *env, jobject self, jobject sink) {
    eng *e = calloc(1, sizeof(eng));
    e->sink = (*env)->NewGlobalRef(env, sink);
    jclass cls = (*env)->GetObjectClass(env, sink);
    e->on_login = sink_method(env, cls, "onLogin", "(Lcom/netease/nrtc/internal/LoginResInfo;)V");
    e->on_relogin = sink_method(env, cls, "onReLogin", "(Lcom/netease/nrtc/internal/LoginResInfo;)V");
    e->on_connected = sink_method(env, cls, "onConnected", "(Lcom/netease/nrtc/internal/ConnectInfo;)V");
    e->on_joined = sink_method(env, cls, "onPeopleJoined", "(JLcom/netease/nrtc/internal/PeopleJoinInfo;)V");
    e->on_left = sink_method(env, cls, "onPeopleLeft", "(JI)V");
    e->on_logout = sink_method(env, cls, "onLogoutFinished", "()V");
    e->on_quality = sink_method(env, cls, "onNetQualityChange", "(JILcom/netease/nrtc/stats/NetStatInfo;)V");
    e->on_publish = sink_method(env, cls, "onPublishVideoResult", "(Ljava/util/Map;I)V");
    e->on_unpublish = sink_method(env, cls, "onUnpublishVideoResult", "(I)V");
    e->on_remote_publish = sink_method(env, cls, "onRemotePublishVideo", "(JLjava/util/ArrayList;)V");
    e->on_remote_unpublish = sink_method(env, cls, "onRemoteUnpublishVideo", "(J)V");
    e->on_sub_video = sink_method(env, cls, "onSubscribeVideoResult", "(JII)V");
    e->on_unsub_video = sink_method(env, cls, "onUnsubscribeVideoResult", "(JII)V");
    e->on_sub_audio = sink_method(env, cls, "onSubscribeAudioResult", "(I)V");
    e->on_unsub_audio = sink_method(env, cls, "onUnsubscribeAudioResult", "(I)V");
    e->on_remote_sub = sink_method(env, cls, "onRemoteSubscribeCallback", "(Ljava/util/ArrayList;)V");
    e->on_remote_unsub = sink_method(env, cls, "onRemoteUnsubscribeCallback", "()V");
    e->on_idr = sink_method(env, cls, "onForceIdrFrame", "(JI)V");
    e->on_video = sink_method(env, cls, "onReceiveVideo", "([BJIIIZ)V");
    e->on_audio_signal = sink_method(env, cls, "onReceivedAudioSignal", "(JJJJJJJ)V");
    e->on_send_signal = sink_method(env, cls, "onSendAudioSignal", "(II)V");
    e->on_relogin_callback = sink_method(env, cls, "onReloginCallback", "(I)V");
    e->on_join_result = sink_method(env, cls, "onJoinResult", "(II)V");
    e->on_reset_stats = sink_method(env, cls, "onServerResetStats", "()V");
    (*env)->DeleteLocalRef(env, cls);
    e->c_login = standin_class(env, "com/netease/nrtc/internal/LoginResInfo");
    e->c_connect = standin_class(env, "com/netease/nrtc/internal/ConnectInfo");
    e->c_join = standin_class(env, "com/netease/nrtc/internal/PeopleJoinInfo");
    e->c_sub = standin_class(env, "com/netease/nrtc/internal/RemoteSubscribeLocalInfo");
    e->c_session = standin_class(env, "com/netease/nrtc/internal/SessionInfo");
    e->c_stat = standin_class(env, "com/netease/nrtc/stats/NetStatInfo");
    e->c_remote = standin_class(env, "com/netease/nrtc/stats/RemoteClientStats");
    e->c_jitter = standin_class(env, "com/netease/nrtc/stats/VideoJitterStats");
    e->c_avsync = standin_class(env, "com/netease/nrtc/stats/AVSyncStat");
    e->c_rx = standin_class(env, "com/netease/nrtc/stats/AudioRxInfo");
    e->c_rtc = standin_class(env, "com/netease/nrtc/stats/RTCStats");
    e->c_frame = standin_class(env, "com/netease/nrtc/voice/frame/WrappedNativeAudioFrame");
    e->c_list = standin_class(env, "java/util/ArrayList");
    e->c_map = standin_class(env, "java/util/HashMap");
    e->c_int = standin_class(env, "java/lang/Integer");
    pthread_mutex_lock(&lock);
    engines[engine_count++] = e;
    if (!thread_started) {
        pthread_t thread;
        pthread_create(&thread, NULL, run, NULL);
        pthread_detach(thread);
        thread_started = 1;
    }
    pthread_mutex_unlock(&lock);
    return HANDLE(e);
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jint v = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static void get_string(JNIEnv *env, jobject obj, const char *name, char *out, int size) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring s = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;"));
    out[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void read_config(JNIEnv *env, eng *e, jobject config) {
    jclass cls = (*env)->GetObjectClass(env, config);
    e->uid = (*env)->CallLongMethod(env, config, (*env)->GetMethodID(env, cls, "getClientId", "()J"));
    e->channel = (*env)->CallLongMethod(env, config, (*env)->GetMethodID(env, cls, "getChannelId", "()J"));
    e->meeting = (*env)->CallBooleanMethod(env, config, (*env)->GetMethodID(env, cls, "isMeetingMode", "()Z"));
    e->audience = (*env)->CallBooleanMethod(env, config, (*env)->GetMethodID(env, cls, "isAudience", "()Z"));
    (*env)->DeleteLocalRef(env, cls);
    e->video_param = get_int(env, config, "getVideoParameter");
    e->audio_param = get_int(env, config, "getAudioParameter");
    e->video_res = get_int(env, config, "getVideoResolution");
    e->screen_res = get_int(env, config, "getScreenResolution");
    e->os_type = get_int(env, config, "getOsType");
    e->net_type = get_int(env, config, "getNetType");
    get_string(env, config, "getTurnIp", e->turn, sizeof(e->turn));
    get_string(env, config, "getProxyIp", e->proxy, sizeof(e->proxy));
    standin_check(env, "read login config");
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeLogin(JNIEnv *env, jobject self, jlong h,
        jobject config, jobject extra) {
    eng *e = E(h);
    read_config(env, e, config);
    pthread_mutex_lock(&lock);
    if (e->turn[0] == 0) {
        post(e, EV_LOGIN, 0, 101, 0);
        post(e, EV_JOIN_RESULT, e->uid, 101, 0);
        pthread_mutex_unlock(&lock);
        return 0;
    }
    eng *peers[64];
    int n = channel_peers(e, peers);
    memset(e->peers, 0, sizeof(e->peers));
    memset(e->receiving, 0, sizeof(e->receiving));
    e->sub_count = 0;
    e->published = 0;
    e->audio_subscribed = 0;
    e->logged_in = 1;
    e->last_quality_ms = standin_now_ms();
    post(e, EV_LOGIN, 0, 200, 0);
    post(e, EV_JOIN_RESULT, e->uid, 200, 0);
    if (!e->meeting) {
        post(e, EV_CONNECTED, 0, 0, 0);
    }
    for (int i = 0; i < n; i++) {
        post(e, EV_JOINED, peers[i]->uid, peers[i]->os_type, 0);
        post(peers[i], EV_JOINED, e->uid, e->os_type, 0);
    }
    for (int i = 0; i < n; i++) {
        if (peers[i]->published != 0) {
            post(e, EV_REMOTE_PUBLISH, peers[i]->uid, 0, 0);
            for (int t = 0; t < 4; t++) {
                if (peers[i]->published & (1u << t)) {
                    queue_tail->ints[queue_tail->n++] = t;
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeRelogin(JNIEnv *env, jobject self, jlong h) {
    pthread_mutex_lock(&lock);
    post(E(h), EV_RELOGIN, 0, E(h)->logged_in ? 200 : 101, 0);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* e leaves its channel; called with the lock held. */
static void leave(eng *e) {
    if (!e->logged_in) {
        return;
    }
    eng *peers[64];
    int n = channel_peers(e, peers);
    e->logged_in = 0;
    for (int i = 0; i < n; i++) {
        eng *o = peers[i];
        audio_queue *q = peer_slot(o, e->uid, 0);
        if (q != NULL) {
            q->uid = 0;
        }
        for (int s = 0; s < o->sub_count; s++) {
            if (o->subs[s].uid == e->uid) {
                o->subs[s--] = o->subs[--o->sub_count];
            }
        }
        post(o, EV_LEFT, e->uid, 0, 0);
        if (subscribed_type(e, o->uid) >= 0) {
            post_remote_subs(o);
        }
    }
    e->sub_count = 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeLogout(JNIEnv *env, jobject self, jlong h,
        jint freeze, jint gap, jint timeout) {
    pthread_mutex_lock(&lock);
    leave(E(h));
    post(E(h), EV_LOGOUT, 0, 0, 0);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeDispose(JNIEnv *env, jobject self, jlong h) {
    /* The engine stays in memory, as events for it may still be queued; it is only taken out of
     * the registry. */
    pthread_mutex_lock(&lock);
    eng *e = E(h);
    leave(e);
    for (int i = 0; i < engine_count; i++) {
        if (engines[i] == e) {
            engines[i] = engines[--engine_count];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSetNetType(JNIEnv *env, jobject self, jlong h, jint net) {
    E(h)->net_type = net;
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSetNewConfig(JNIEnv *env, jobject self, jlong h, jobject config) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    get_string(env, config, "getTurnIp", e->turn, sizeof(e->turn));
    get_string(env, config, "getProxyIp", e->proxy, sizeof(e->proxy));
    standin_check(env, "read new config");
    /* a logged-in user logs in again with the new servers */
    if (e->logged_in) {
        post(e, EV_RELOGIN, 0, e->turn[0] != 0 ? 200 : 101, 0);
    }
    pthread_mutex_unlock(&lock);
}

#define SETTER(name, ...) \
    JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_##name(JNIEnv *env, jobject self, jlong h, __VA_ARGS__) { \
        return 0; \
    }

SETTER(nativeSetVideoBitrateThreshold, jint max, jint min)
SETTER(nativeSetVideoRealInfo, jlong cc, jint width, jint height, jint rate)
SETTER(nativeSetAudioBitrateRttThreshold, jint max, jint min, jint rtt_max, jint rtt_min)
SETTER(nativeSetQosParams, jint a, jint b, jint c, jint d, jboolean e, jint f, jint g, jint i, jint j, jint k)
SETTER(nativeSetAudioCodecType, jint type)
SETTER(nativeSetAudioBitrate, jint bitrate)
SETTER(nativeSetAudioQualityMode, jint mode)
SETTER(nativeSetMode, jint mode)
SETTER(nativeSetLiveUrl, jstring url)
SETTER(nativeSetLogLevel, jint level)
SETTER(nativeSetEncodeUsageThresholdPercent, jint high, jint low)

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSetAudience(JNIEnv *env, jobject self, jlong h, jboolean audience) {
    E(h)->audience = audience;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSetVideoJitterState(JNIEnv *env, jobject self, jlong h,
        jlong uid, jboolean enable) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PEERS; i++) {
        if (e->receiving[i] == uid) {
            e->receiving[i] = 0;
        }
    }
    for (int i = 0; enable && i < MAX_PEERS; i++) {
        if (e->receiving[i] == 0) {
            e->receiving[i] = uid;
            break;
        }
    }
    /* in 1:1 mode taking a user's video is what subscribes it */
    eng *publisher = e->meeting ? NULL : find_user(e, uid);
    if (publisher != NULL) {
        post_remote_subs(publisher);
        if (enable) {
            post(publisher, EV_IDR, e->uid, 0, 0);
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativePublishVideo(JNIEnv *env, jobject self, jlong h, jobject profiles) {
    eng *e = E(h);
    jclass list = (*env)->GetObjectClass(env, profiles);
    int size = (*env)->CallIntMethod(env, profiles, (*env)->GetMethodID(env, list, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    int types[MAX_SUBS];
    int n = 0;
    for (int i = 0; i < size && n < MAX_SUBS; i++) {
        jobject profile = (*env)->CallObjectMethod(env, profiles, get, i);
        types[n++] = get_int(env, profile, "getType");
        (*env)->DeleteLocalRef(env, profile);
    }
    (*env)->DeleteLocalRef(env, list);
    if (standin_check(env, "publish profiles")) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (!e->logged_in || e->audience) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    e->published = 0;
    for (int i = 0; i < n; i++) {
        e->published |= 1u << (types[i] & 3);
    }
    post(e, EV_PUBLISH, 0, 0, 0);
    memcpy(queue_tail->ints, types, n * sizeof(int));
    queue_tail->n = n;
    eng *peers[64];
    int count = channel_peers(e, peers);
    for (int i = 0; i < count; i++) {
        post(peers[i], EV_REMOTE_PUBLISH, e->uid, 0, 0);
        memcpy(queue_tail->ints, types, n * sizeof(int));
        queue_tail->n = n;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeUnpublishVideo(JNIEnv *env, jobject self, jlong h) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    if (!e->logged_in) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    e->published = 0;
    post(e, EV_UNPUBLISH, 0, 0, 0);
    eng *peers[64];
    int count = channel_peers(e, peers);
    for (int i = 0; i < count; i++) {
        post(peers[i], EV_REMOTE_UNPUBLISH, e->uid, 0, 0);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSubscribeVideo(JNIEnv *env, jobject self, jlong h,
        jlong uid, jint type) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    eng *publisher = find_user(e, uid);
    if (!e->logged_in || publisher == NULL || !(publisher->published & (1u << (type & 3)))) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    int i = 0;
    while (i < e->sub_count && e->subs[i].uid != uid) {
        i++;
    }
    if (i == e->sub_count && e->sub_count < MAX_SUBS) {
        e->sub_count++;
    }
    e->subs[i].uid = uid;
    e->subs[i].type = type;
    post(e, EV_SUB_VIDEO, uid, type, 0);
    post_remote_subs(publisher);
    post(publisher, EV_IDR, e->uid, type, 0);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeUnsubscribeVideo(JNIEnv *env, jobject self, jlong h, jlong uid) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    int type = subscribed_type(e, uid);
    if (!e->logged_in || type < 0) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    for (int s = 0; s < e->sub_count; s++) {
        if (e->subs[s].uid == uid) {
            e->subs[s--] = e->subs[--e->sub_count];
        }
    }
    post(e, EV_UNSUB_VIDEO, uid, type, 0);
    eng *publisher = find_user(e, uid);
    if (publisher != NULL) {
        post_remote_subs(publisher);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint subscribe_audio(jlong h, int on) {
    pthread_mutex_lock(&lock);
    E(h)->audio_subscribed = on;
    post(E(h), on ? EV_SUB_AUDIO : EV_UNSUB_AUDIO, 0, 0, 0);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSubscribeActiveAudio(JNIEnv *env, jobject self, jlong h) {
    return subscribe_audio(h, 1);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeUnsubscribeActiveAudio(JNIEnv *env, jobject self, jlong h) {
    return subscribe_audio(h, 0);
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSendAudio(JNIEnv *env, jobject self, jlong h, jobject frame) {
    eng *e = E(h);
    jclass cls = (*env)->GetObjectClass(env, frame);
    jobject data = (*env)->CallObjectMethod(env, frame, (*env)->GetMethodID(env, cls, "getData", "()Ljava/nio/ByteBuffer;"));
    (*env)->DeleteLocalRef(env, cls);
    int samples = get_int(env, frame, "getSamplesPerChannel");
    int channels = get_int(env, frame, "getNumChannels");
    int rate = get_int(env, frame, "getSampleRateHz");
    if (standin_check(env, "send audio") || data == NULL || channels <= 0 || samples * channels > MAX_SAMPLES) {
        return -1;
    }
    const int16_t *pcm = (*env)->GetDirectBufferAddress(env, data);
    int bytes = samples * channels * 2;
    jobject sinks[64];
    jmethodID signals[64];
    int n = 0;
    pthread_mutex_lock(&lock);
    if (!e->logged_in || e->audience) {
        pthread_mutex_unlock(&lock);
        (*env)->DeleteLocalRef(env, data);
        return -1;
    }
    e->tx_audio_bytes += bytes;
    eng *peers[64];
    int count = channel_peers(e, peers);
    for (int i = 0; i < count; i++) {
        eng *o = peers[i];
        audio_queue *q = o->audio_subscribed ? peer_slot(o, e->uid, 1) : NULL;
        if (q == NULL) {
            continue;
        }
        int slot = (q->head + q->count) % QUEUE;
        if (q->count == QUEUE) {
            q->head = (q->head + 1) % QUEUE;
            q->count--;
        }
        memcpy(q->pcm[slot], pcm, bytes);
        q->samples[slot] = samples;
        q->rate[slot] = rate;
        q->channels[slot] = channels;
        q->count++;
        q->frames++;
        q->rx_audio_bytes += bytes;
        sinks[n] = o->sink;
        signals[n++] = o->on_audio_signal;
    }
    jlong seq = e->tx_audio_bytes / (bytes > 0 ? bytes : 1);
    pthread_mutex_unlock(&lock);
    (*env)->DeleteLocalRef(env, data);
    for (int i = 0; i < n; i++) {
        (*env)->CallVoidMethod(env, sinks[i], signals[i], e->uid, seq, (jlong) bytes, (jlong) standin_now_ms(),
                (jlong) standin_now_ms(), (jlong) 0, (jlong) 0);
        standin_check(env, "onReceivedAudioSignal");
    }
    (*env)->CallVoidMethod(env, e->sink, e->on_send_signal, 0, bytes);
    standin_check(env, "onSendAudioSignal");
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetAudio(JNIEnv *env, jobject self, jlong h,
        jlong uid, jint rate) {
    eng *e = E(h);
    int16_t pcm[MAX_SAMPLES];
    int samples, channels, sample_rate;
    pthread_mutex_lock(&lock);
    audio_queue *q = peer_slot(e, uid, 0);
    if (q == NULL || q->count == 0) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    samples = q->samples[q->head];
    channels = q->channels[q->head];
    sample_rate = q->rate[q->head];
    memcpy(pcm, q->pcm[q->head], samples * channels * 2);
    q->head = (q->head + 1) % QUEUE;
    q->count--;
    pthread_mutex_unlock(&lock);
    jobject frame = obtain(env, e->c_frame, "com/netease/nrtc/voice/frame/WrappedNativeAudioFrame");
    jclass cls = e->c_frame;
    jobject data = (*env)->CallObjectMethod(env, frame, (*env)->GetMethodID(env, cls, "getData", "()Ljava/nio/ByteBuffer;"));
    memcpy((*env)->GetDirectBufferAddress(env, data), pcm, samples * channels * 2);
    (*env)->DeleteLocalRef(env, data);
    call_int(env, frame, cls, "setSamplesPerChannel", samples);
    call_int(env, frame, cls, "setNumChannels", channels);
    call_int(env, frame, cls, "setSampleRateHz", sample_rate);
    call_long(env, frame, cls, "setTimeStamp", standin_now_ms());
    (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, cls, "setNormal", "(Z)V"), JNI_TRUE);
    standin_check(env, "get audio");
    return frame;
}

/* The frame as VideoSender hands it on: its bytes, their length, the stream type, 2 for a key
 * frame (else 1), the encode cost and the capture interval. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeSendVideo(JNIEnv *env, jobject self, jlong h,
        jbyteArray data, jint length, jint type, jint key, jint cost, jint interval) {
    eng *e = E(h);
    jobject sinks[64];
    jmethodID methods[64];
    int n = 0;
    pthread_mutex_lock(&lock);
    if (!e->logged_in || e->audience) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    e->tx_video_bytes += length;
    e->tx_video_type_bytes[type & 3] += length;
    eng *peers[64];
    int count = channel_peers(e, peers);
    for (int i = 0; i < count; i++) {
        eng *o = peers[i];
        if (!is_receiving(o, e->uid) || subscribed_type(o, e->uid) != type) {
            continue;
        }
        audio_queue *q = peer_slot(o, e->uid, 1);
        if (q != NULL) {
            q->rx_video_bytes += length;
            q->rx_video_frames++;
            q->rx_key_frames += key == 2;
        }
        sinks[n] = o->sink;
        methods[n++] = o->on_video;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
        jbyteArray copy = (*env)->NewByteArray(env, length);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        (*env)->SetByteArrayRegion(env, copy, 0, length, bytes);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        (*env)->CallVoidMethod(env, sinks[i], methods[i], copy, e->uid, type, length, 0, key == 2);
        standin_check(env, "onReceiveVideo");
        (*env)->DeleteLocalRef(env, copy);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeRequestKeyFrame(JNIEnv *env, jobject self, jlong h,
        jlong uid, jint type) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    eng *publisher = find_user(e, uid);
    if (publisher != NULL) {
        post(publisher, EV_IDR, e->uid, type, 0);
    }
    pthread_mutex_unlock(&lock);
    return publisher != NULL ? 0 : -1;
}

/* Three preset levels below the main stream's, at least the first. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetLowStreamPublishResolutionLevel(JNIEnv *env,
        jobject self, jlong h, jint level) {
    return level > 4 ? level - 3 : 1;
}

/* kbps for the profile: 0.1 bit a pixel at its frame rate, at least 100. */
JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetVideoDefaultBitrate(JNIEnv *env, jobject self,
        jlong h, jobject profile, jint net) {
    int64_t pixels = (int64_t) get_int(env, profile, "getWidth") * get_int(env, profile, "getHeight");
    int kbps = (int) (pixels * get_int(env, profile, "getFrameRate") / 10000);
    return kbps < 100 ? 100 : kbps;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetUserStats(JNIEnv *env, jobject self, jlong h, jlong uid) {
    eng *e = E(h);
    jobject stats = obtain(env, e->c_remote, "com/netease/nrtc/stats/RemoteClientStats");
    pthread_mutex_lock(&lock);
    audio_queue *q = peer_slot(e, uid, 0);
    jlong audio = q ? q->rx_audio_bytes : 0, video = q ? q->rx_video_bytes : 0;
    pthread_mutex_unlock(&lock);
    call_long(env, stats, e->c_remote, "setAudioRcvBytes", audio);
    call_long(env, stats, e->c_remote, "setVideoRcvBytes", video);
    call_int(env, stats, e->c_remote, "setAudioLossRate", 0);
    call_int(env, stats, e->c_remote, "setVideoLossRate", 0);
    standin_check(env, "user stats");
    return stats;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetNetStatInfo(JNIEnv *env, jobject self, jlong h) {
    eng *e = E(h);
    pthread_mutex_lock(&lock);
    int64_t ms = standin_now_ms() - e->last_quality_ms;
    int64_t video[4];
    for (int t = 0; t < 4; t++) {
        video[t] = e->tx_video_type_bytes[t] - e->last_tx_video[t];
    }
    int64_t audio = e->tx_audio_bytes - e->last_tx_audio;
    pthread_mutex_unlock(&lock);
    jobject info = net_stat(env, e, audio, video, ms);
    standin_check(env, "net stat");
    return info;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetSessionInfo(JNIEnv *env, jobject self, jlong h) {
    eng *e = E(h);
    jobject info = obtain(env, e->c_session, "com/netease/nrtc/internal/SessionInfo");
    jstring turn = (*env)->NewStringUTF(env, e->turn);
    jstring proxy = (*env)->NewStringUTF(env, e->proxy);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, e->c_session, "setTurnIp", "(Ljava/lang/String;)V"), turn);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, e->c_session, "setProxyIp", "(Ljava/lang/String;)V"), proxy);
    (*env)->DeleteLocalRef(env, turn);
    (*env)->DeleteLocalRef(env, proxy);
    standin_check(env, "session info");
    return info;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetVideoJitterBufferStats(JNIEnv *env, jobject self,
        jlong h, jlong uid) {
    eng *e = E(h);
    jobject stats = obtain(env, e->c_jitter, "com/netease/nrtc/stats/VideoJitterStats");
    pthread_mutex_lock(&lock);
    audio_queue *q = peer_slot(e, uid, 0);
    jlong frames = q ? q->rx_video_frames : 0, keys = q ? q->rx_key_frames : 0;
    pthread_mutex_unlock(&lock);
    call_long(env, stats, e->c_jitter, "setInFrames", frames);
    call_long(env, stats, e->c_jitter, "setInKeyFrames", keys);
    call_long(env, stats, e->c_jitter, "setKeyFrameCount", keys);
    standin_check(env, "jitter stats");
    return stats;
}

/* The session's counters as a map: tx figures, or rx figures per user. */
static jobject once_stats(JNIEnv *env, eng *e, int rx) {
    jmethodID init = (*env)->GetMethodID(env, e->c_map, "<init>", "()V");
    jmethodID put = (*env)->GetMethodID(env, e->c_map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jclass long_class = (*env)->FindClass(env, "java/lang/Long");
    jmethodID value_of = (*env)->GetStaticMethodID(env, long_class, "valueOf", "(J)Ljava/lang/Long;");
    jobject map = (*env)->NewObject(env, e->c_map, init);
    char names[2 * MAX_PEERS + 2][48];
    jlong values[2 * MAX_PEERS + 2];
    int n = 0;
    pthread_mutex_lock(&lock);
    if (rx) {
        for (int i = 0; i < MAX_PEERS; i++) {
            if (e->peers[i].uid != 0) {
                snprintf(names[n], 48, "rx_audio_bytes_%lld", (long long) e->peers[i].uid);
                values[n++] = e->peers[i].rx_audio_bytes;
                snprintf(names[n], 48, "rx_video_bytes_%lld", (long long) e->peers[i].uid);
                values[n++] = e->peers[i].rx_video_bytes;
            }
        }
    } else {
        snprintf(names[n], 48, "tx_audio_bytes");
        values[n++] = e->tx_audio_bytes;
        snprintf(names[n], 48, "tx_video_bytes");
        values[n++] = e->tx_video_bytes;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
        jstring key = (*env)->NewStringUTF(env, names[i]);
        jobject value = (*env)->CallStaticObjectMethod(env, long_class, value_of, values[i]);
        jobject old = (*env)->CallObjectMethod(env, map, put, key, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, old);
    }
    jobject stats = (*env)->NewObject(env, e->c_rtc, (*env)->GetMethodID(env, e->c_rtc, "<init>", "(Ljava/util/Map;)V"), map);
    (*env)->DeleteLocalRef(env, map);
    (*env)->DeleteLocalRef(env, long_class);
    standin_check(env, "once stats");
    return stats;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetOnceNetStatInfo(JNIEnv *env, jobject self, jlong h) {
    return once_stats(env, E(h), 0);
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetOnceUserStats(JNIEnv *env, jobject self, jlong h) {
    return once_stats(env, E(h), 1);
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetSessionTotalSendBytes(JNIEnv *env, jobject self, jlong h) {
    return E(h)->tx_audio_bytes + E(h)->tx_video_bytes;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetSessionTotalRecvBytes(JNIEnv *env, jobject self, jlong h) {
    eng *e = E(h);
    jlong total = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PEERS; i++) {
        total += e->peers[i].rx_audio_bytes + e->peers[i].rx_video_bytes;
    }
    pthread_mutex_unlock(&lock);
    return total;
}

/* Audio and video of a user arrive together here, so there is no delay to report. */
JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetAVSyncStat(JNIEnv *env, jobject self, jlong h, jlong uid) {
    eng *e = E(h);
    jobject stat = obtain(env, e->c_avsync, "com/netease/nrtc/stats/AVSyncStat");
    call_long(env, stat, e->c_avsync, "setSyncDelay", 0);
    standin_check(env, "av sync");
    return stat;
}

JNIEXPORT jobject JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeGetAudioRxInfo(JNIEnv *env, jobject self, jlong h, jlong uid) {
    eng *e = E(h);
    jobject info = obtain(env, e->c_rx, "com/netease/nrtc/stats/AudioRxInfo");
    pthread_mutex_lock(&lock);
    audio_queue *q = peer_slot(e, uid, 0);
    jlong frames = q ? q->frames : 0;
    pthread_mutex_unlock(&lock);
    call_long(env, info, e->c_rx, "setNormalPacketCount", frames);
    standin_check(env, "audio rx info");
    return info;
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_internal_NEMediaEngine_nativeVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

/* Posts the event to each user logged in to the channel; returns how many. */
static int post_channel(jlong channel, int kind, int b) {
    int n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < engine_count; i++) {
        if (engines[i]->logged_in && engines[i]->channel == channel) {
            post(engines[i], kind, 0, b, 0);
            n++;
        }
    }
    pthread_mutex_unlock(&lock);
    return n;
}

/* standin.MediaServer: the server asks the users of a channel to fetch a new login config. */
JNIEXPORT jint JNICALL Java_standin_MediaServer_requestRelogin(JNIEnv *env, jclass cls, jlong channel, jint reason) {
    return post_channel(channel, EV_RELOGIN_CALLBACK, reason);
}

/* standin.MediaServer: the server resets its statistics of the users of a channel. */
JNIEXPORT jint JNICALL Java_standin_MediaServer_resetStats(JNIEnv *env, jclass cls, jlong channel) {
    return post_channel(channel, EV_RESET_STATS, 0);
}
