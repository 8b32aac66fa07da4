/*
 * Stand-in for the native side of com.netease.nrtc.NetDetector: a detection task probes the
 * "host:port" it is given over UDP from its own thread. It sends numbered probes (checkTimes of
 * them, 10 when that is not positive), 100 ms apart, each waiting up to 500 ms for the echo, and
 * reports onDetectResult(taskId, 200, loss %, rtt max, min, avg, mean deviation in ms, detail); an
 * address it cannot use reports code -1.
 */
#include "media.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct task {
    jobject detector;
    jlong id;
    int type, count;
    char address[256];
} task;

static void report(JNIEnv *env, task *t, int code, int loss, int max, int min, int avg, int mdev, const char *detail) {
    jclass cls = (*env)->GetObjectClass(env, t->detector);
    jmethodID m = (*env)->GetMethodID(env, cls, "onDetectResult", "(JIIIIIILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, detail);
    (*env)->CallVoidMethod(env, t->detector, m, t->id, code, loss, max, min, avg, mdev, text);
    standin_check(env, "onDetectResult");
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

static int open_socket(const char *address, struct sockaddr_storage *to, socklen_t *len) {
    char host[256];
    snprintf(host, sizeof(host), "%s", address);
    char *colon = strrchr(host, ':');
    if (colon == NULL) {
        return -1;
    }
    *colon = 0;
    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, colon + 1, &hints, &found) != 0 || found == NULL) {
        return -1;
    }
    int fd = socket(found->ai_family, SOCK_DGRAM, 0);
    memcpy(to, found->ai_addr, found->ai_addrlen);
    *len = found->ai_addrlen;
    freeaddrinfo(found);
    struct timeval timeout = {0, 500 * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    return fd;
}

static void *probe(void *arg) {
    task *t = arg;
    JNIEnv *env = standin_env();
    /* the Java side registers the task once detect returns */
    usleep(100 * 1000);
    struct sockaddr_storage to;
    socklen_t len;
    int fd = open_socket(t->address, &to, &len);
    if (fd < 0) {
        report(env, t, -1, 100, 0, 0, 0, 0, "bad address");
    } else {
        int received = 0;
        int64_t sum = 0, max = 0, min = 0;
        int64_t rtts[256];
        for (int seq = 0; seq < t->count; seq++) {
            char out[64], in[64];
            int64_t sent = standin_now_ms();
            int n = snprintf(out, sizeof(out), "probe %lld %d", (long long) t->id, seq);
            sendto(fd, out, n, 0, (struct sockaddr *) &to, len);
            for (;;) {
                ssize_t got = recv(fd, in, sizeof(in) - 1, 0);
                if (got < 0) {
                    break;
                }
                in[got] = 0;
                if (got == n && memcmp(in, out, n) == 0) {
                    int64_t rtt = standin_now_ms() - sent;
                    rtts[received++] = rtt;
                    sum += rtt;
                    max = received == 1 || rtt > max ? rtt : max;
                    min = received == 1 || rtt < min ? rtt : min;
                    break;
                }
            }
            usleep(100 * 1000);
        }
        close(fd);
        int avg = received > 0 ? (int) (sum / received) : 0;
        int64_t dev = 0;
        for (int i = 0; i < received; i++) {
            dev += rtts[i] > avg ? rtts[i] - avg : avg - rtts[i];
        }
        char detail[128];
        snprintf(detail, sizeof(detail), "{\"type\":%d,\"sent\":%d,\"received\":%d}", t->type, t->count, received);
        report(env, t, 200, (t->count - received) * 100 / t->count, (int) max, (int) min, avg,
                received > 0 ? (int) (dev / received) : 0, detail);
    }
    (*env)->DeleteGlobalRef(env, t->detector);
    free(t);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_netease_nrtc_NetDetector_create(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_NetDetector_init(JNIEnv *env, jobject self, jlong detector, jstring appkey,
        jstring client, jlong flag) {
}

JNIEXPORT jint JNICALL Java_com_netease_nrtc_NetDetector_detect(JNIEnv *env, jobject self, jlong detector, jlong id,
        jint type, jint check_times, jstring ip, jstring proxy, jint calling_package) {
    if (ip == NULL) {
        return -1;
    }
    task *t = calloc(1, sizeof(task));
    t->detector = (*env)->NewGlobalRef(env, self);
    t->id = id;
    t->type = type;
    t->count = check_times > 0 && check_times <= 256 ? check_times : 10;
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    snprintf(t->address, sizeof(t->address), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    pthread_t thread;
    pthread_create(&thread, NULL, probe, t);
    pthread_detach(thread);
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_nrtc_NetDetector_dispose(JNIEnv *env, jobject self, jlong detector) {
}
