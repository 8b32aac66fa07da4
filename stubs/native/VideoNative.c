/*
 * Stand-in for the native side of com.netease.nrtc.video.VideoNative: one video coder. The
 * "encoded" form of a frame is its packed I420 planes, so a receiver can decode what a sender
 * encoded:
 *  - send: onFrameEncode takes the frame's I420 planes and hands them, at once and on the calling
 *    thread, to the registered FrameEncodedCallback.onEncoded (key frame on the first frame, on
 *    request and every 60 frames). With the hardware codec (4) registered, frames go to a
 *    VideoHardwareEncoder (VideoHardwareEncoderHelper.createEncoder) instead, and its outputs are
 *    handed on at the next frame;
 *  - receive: onRemoteFrameRending turns the packed planes back into a JavaI420Buffer frame and
 *    draws it in the registered NativeVideoRenderer handle;
 *  - a recorder registered with registerAVRecording gets each frame of this coder's user.
 */
#include "media.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define KEY_INTERVAL 60
#define CODEC_HW_H264 4
#define MAX_PENDING 8

typedef struct pending {
    uint8_t *data;
    int size, width, height, key, rotation;
    int64_t ts_ms;
} pending;

typedef struct coder {
    jlong uid;
    jobject sender;
    jmethodID on_encoded;
    jlong render;
    jlong recorder;
    int key_requested;
    int frames;
    int encoded, decoded;
    int width, height, codec, bitrate;
    float fps;
    jobject egl_context;
    jobject hw_encoder;
    pthread_mutex_t lock;
    pending queue[MAX_PENDING];
    int queued;
    jclass i420_class, frame_class, renderer_class, encode_stats, decode_stats, hw_helper;
} coder;

#define C(h) PTR(coder, h)
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_netease_nrtc_video_VideoNative_##name

FN(jlong, createNative)(JNIEnv *env, jobject self, jlong context) {
    coder *c = calloc(1, sizeof(coder));
    c->uid = context;
    c->key_requested = 1;
    pthread_mutex_init(&c->lock, NULL);
    c->i420_class = standin_class(env, "com/netease/nrtc/video/frame/JavaI420Buffer");
    c->frame_class = standin_class(env, "com/netease/nrtc/sdk/video/VideoFrame");
    c->renderer_class = standin_class(env, "com/netease/nrtc/video/render/NativeVideoRenderer");
    c->encode_stats = standin_class(env, "com/netease/nrtc/stats/EncodeStatInfo");
    c->decode_stats = standin_class(env, "com/netease/nrtc/stats/DecodeStatInfo");
    c->hw_helper = standin_class(env, "com/netease/nrtc/video/codec/VideoHardwareEncoderHelper");
    return HANDLE(c);
}

static void release_hw(JNIEnv *env, coder *c) {
    if (c->hw_encoder != NULL) {
        jclass cls = (*env)->GetObjectClass(env, c->hw_encoder);
        (*env)->CallIntMethod(env, c->hw_encoder, (*env)->GetMethodID(env, cls, "release", "()I"));
        standin_check(env, "VideoHardwareEncoder.release");
        (*env)->DeleteGlobalRef(env, c->hw_encoder);
        c->hw_encoder = NULL;
    }
}

FN(void, disposeNative)(JNIEnv *env, jobject self, jlong h) {
    coder *c = C(h);
    if (c == NULL) {
        return;
    }
    release_hw(env, c);
    jobject refs[] = {c->sender, c->egl_context, c->i420_class, c->frame_class, c->renderer_class,
                      c->encode_stats, c->decode_stats, c->hw_helper};
    for (size_t i = 0; i < sizeof(refs) / sizeof(refs[0]); i++) {
        if (refs[i] != NULL) {
            (*env)->DeleteGlobalRef(env, refs[i]);
        }
    }
    for (int i = 0; i < c->queued; i++) {
        free(c->queue[i].data);
    }
    pthread_mutex_destroy(&c->lock);
    free(c);
}

FN(jint, requestKeyFrame)(JNIEnv *env, jobject self, jlong h) {
    C(h)->key_requested = 1;
    return 0;
}

FN(jint, setBitrate)(JNIEnv *env, jobject self, jlong h, jint bitrate) {
    coder *c = C(h);
    c->bitrate = bitrate;
    if (c->hw_encoder != NULL) {
        jclass cls = (*env)->GetObjectClass(env, c->hw_encoder);
        (*env)->CallVoidMethod(env, c->hw_encoder, (*env)->GetMethodID(env, cls, "setBitrates", "(I)V"), bitrate);
        standin_check(env, "setBitrates");
    }
    return 0;
}

FN(jint, setFrameRate)(JNIEnv *env, jobject self, jlong h, jfloat fps) {
    C(h)->fps = fps;
    return 0;
}

FN(jint, registerReceiveCodec)(JNIEnv *env, jobject self, jlong h, jint codec, jint width, jint height) {
    C(h)->codec = codec;
    return 0;
}

/* Positions as VideoSender passes them: codec, width, height, fps, bitrate, max bitrate, device
 * tier, high profile, encoder settings, stream type. */
FN(jint, registerSendCodec)(JNIEnv *env, jobject self, jlong h, jint codec, jint width, jint height, jfloat fps,
                            jint bitrate, jint max_bitrate, jint tier, jboolean high_profile, jstring settings,
                            jint stream_type) {
    coder *c = C(h);
    if (width <= 0 || height <= 0) {
        return -1;
    }
    release_hw(env, c);
    c->codec = codec;
    c->width = width;
    c->height = height;
    c->fps = fps;
    c->bitrate = bitrate;
    c->key_requested = 1;
    if (codec == CODEC_HW_H264 && c->hw_helper != NULL) {
        jmethodID create = (*env)->GetStaticMethodID(env, c->hw_helper, "createEncoder",
                "(Ljava/lang/String;ZLcom/netease/nrtc/video/gl/EglBase14$Context;J)Lcom/netease/nrtc/video/codec/VideoHardwareEncoder;");
        jstring name = (*env)->NewStringUTF(env, "H264");
        jobject egl = c->egl_context;
        jboolean texture = egl != NULL;
        if (egl != NULL) {
            jclass egl14 = (*env)->FindClass(env, "com/netease/nrtc/video/gl/EglBase14$Context");
            if (egl14 == NULL || !(*env)->IsInstanceOf(env, egl, egl14)) {
                (*env)->ExceptionClear(env);
                egl = NULL;
                texture = JNI_FALSE;
            }
        }
        jobject encoder = create == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c->hw_helper, create, name, texture, egl, h);
        (*env)->ExceptionClear(env);
        if (encoder == NULL) {
            return -1;
        }
        jclass cls = (*env)->GetObjectClass(env, encoder);
        jint ret = (*env)->CallIntMethod(env, encoder, (*env)->GetMethodID(env, cls, "init", "(IIII)I"),
                                         width, height, bitrate / 1000, (jint) fps);
        if (standin_check(env, "VideoHardwareEncoder.init") || ret != 0) {
            return -1;
        }
        c->hw_encoder = (*env)->NewGlobalRef(env, encoder);
    }
    return 0;
}

FN(void, setVideoHwAcceleration)(JNIEnv *env, jobject self, jlong h, jobject egl_context) {
    coder *c = C(h);
    if (c->egl_context != NULL) {
        (*env)->DeleteGlobalRef(env, c->egl_context);
    }
    c->egl_context = egl_context == NULL ? NULL : (*env)->NewGlobalRef(env, egl_context);
}

FN(void, registerSender)(JNIEnv *env, jobject self, jlong h, jobject sender) {
    coder *c = C(h);
    if (c->sender != NULL) {
        (*env)->DeleteGlobalRef(env, c->sender);
    }
    c->sender = sender == NULL ? NULL : (*env)->NewGlobalRef(env, sender);
    if (sender != NULL) {
        c->on_encoded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sender), "onEncoded",
                                            "(Ljava/nio/ByteBuffer;IIIBBJII)I");
    }
}

static void deliver(JNIEnv *env, coder *c, uint8_t *data, int size, int width, int height, int key,
                    int64_t ts_ms, int rotation, int cost_ms) {
    c->encoded++;
    pthread_mutex_lock(&sender_record_lock);
    if (c->recorder != 0) {
        media_record_video(c->recorder, c->uid, data, size, width, height, key, ts_ms);
    }
    pthread_mutex_unlock(&sender_record_lock);
    if (c->sender == NULL) {
        return;
    }
    jobject buffer = (*env)->NewDirectByteBuffer(env, data, size);
    (*env)->CallIntMethod(env, c->sender, c->on_encoded, buffer, size, width, height, (jbyte) key, (jbyte) key,
                          (jlong) ts_ms, rotation, cost_ms);
    standin_check(env, "onEncoded");
    (*env)->DeleteLocalRef(env, buffer);
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject result = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jint result = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

/* Packs the buffer's I420 planes: Y, then U, then V, rows without padding. */
static uint8_t *pack_i420(JNIEnv *env, jobject buffer, int *width, int *height, int *size) {
    jobject i420 = call_object(env, buffer, "toI420", "()Lcom/netease/nrtc/sdk/video/VideoFrame$I420Buffer;");
    if (standin_check(env, "toI420") || i420 == NULL) {
        return NULL;
    }
    int w = call_int(env, i420, "getWidth"), hgt = call_int(env, i420, "getHeight");
    int cw = (w + 1) / 2, ch = (hgt + 1) / 2;
    const char *planes[] = {"getDataY", "getDataU", "getDataV"};
    const char *strides[] = {"getStrideY", "getStrideU", "getStrideV"};
    int pw[] = {w, cw, cw}, ph[] = {hgt, ch, ch};
    *size = w * hgt + 2 * cw * ch;
    uint8_t *out = malloc((size_t) *size), *dst = out;
    for (int p = 0; p < 3; p++) {
        jobject plane = call_object(env, i420, planes[p], "()Ljava/nio/ByteBuffer;");
        const uint8_t *src = (*env)->GetDirectBufferAddress(env, plane);
        int stride = call_int(env, i420, strides[p]);
        for (int y = 0; y < ph[p]; y++) {
            memcpy(dst, src + y * stride, (size_t) pw[p]);
            dst += pw[p];
        }
        (*env)->DeleteLocalRef(env, plane);
    }
    jclass cls = (*env)->GetObjectClass(env, i420);
    (*env)->CallVoidMethod(env, i420, (*env)->GetMethodID(env, cls, "release", "()V"));
    *width = w;
    *height = hgt;
    return out;
}

static void deliver_pending(JNIEnv *env, coder *c) {
    pending queue[MAX_PENDING];
    int n;
    pthread_mutex_lock(&c->lock);
    n = c->queued;
    memcpy(queue, c->queue, sizeof(pending) * (size_t) n);
    c->queued = 0;
    pthread_mutex_unlock(&c->lock);
    for (int i = 0; i < n; i++) {
        deliver(env, c, queue[i].data, queue[i].size, queue[i].width, queue[i].height, queue[i].key,
                queue[i].ts_ms, queue[i].rotation, 0);
        free(queue[i].data);
    }
}

FN(jint, onFrameEncode)(JNIEnv *env, jobject self, jlong h, jobject buffer, jlong ts_ms, jint rotation, jint format) {
    coder *c = C(h);
    if (c->width == 0) {
        return -1;
    }
    int key = c->key_requested || c->frames % KEY_INTERVAL == 0;
    c->key_requested = 0;
    c->frames++;
    if (c->hw_encoder != NULL) {
        jmethodID ctor = (*env)->GetMethodID(env, c->frame_class, "<init>", "(Lcom/netease/nrtc/sdk/video/VideoFrame$Buffer;IJ)V");
        jobject frame = (*env)->NewObject(env, c->frame_class, ctor, buffer, rotation, ts_ms);
        jclass cls = (*env)->GetObjectClass(env, c->hw_encoder);
        jint ret = (*env)->CallIntMethod(env, c->hw_encoder,
                (*env)->GetMethodID(env, cls, "encode", "(Lcom/netease/nrtc/sdk/video/VideoFrame;Z)I"), frame, (jboolean) key);
        if (standin_check(env, "VideoHardwareEncoder.encode")) {
            ret = -13;
        }
        deliver_pending(env, c);
        return ret;
    }
    int64_t start = standin_now_ms();
    int width, height, size;
    uint8_t *data = pack_i420(env, buffer, &width, &height, &size);
    if (data == NULL) {
        return -1;
    }
    deliver(env, c, data, size, width, height, key, ts_ms, rotation, (int) (standin_now_ms() - start));
    free(data);
    return 0;
}

/* Positions as VideoReceiver passes them: data, length, key frame, width, height, rotation,
 * render time, complete. */
FN(jint, onRemoteFrameRending)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint length, jboolean key,
                               jint width, jint height, jint rotation, jlong render_ms, jboolean complete) {
    coder *c = C(h);
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    int size = width * height + 2 * cw * ch;
    if (width <= 0 || height <= 0 || length != size || c->i420_class == NULL) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (c->recorder != 0) {
        media_record_video(c->recorder, c->uid, (uint8_t *) bytes, length, width, height, key, render_ms);
    }
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject planes = (*env)->CallStaticObjectMethod(env, byte_buffer,
            (*env)->GetStaticMethodID(env, byte_buffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), size);
    memcpy((*env)->GetDirectBufferAddress(env, planes), bytes, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jobject i420 = (*env)->CallStaticObjectMethod(env, c->i420_class,
            (*env)->GetStaticMethodID(env, c->i420_class, "convert",
                                      "(Ljava/nio/ByteBuffer;IILjava/lang/Runnable;)Lcom/netease/nrtc/video/frame/JavaI420Buffer;"),
            planes, width, height, NULL);
    if (standin_check(env, "JavaI420Buffer.convert")) {
        return -1;
    }
    c->decoded++;
    jmethodID ctor = (*env)->GetMethodID(env, c->frame_class, "<init>", "(Lcom/netease/nrtc/sdk/video/VideoFrame$Buffer;IJ)V");
    jobject frame = (*env)->NewObject(env, c->frame_class, ctor, i420, (rotation % 360 + 360) % 360 / 90 * 90, render_ms);
    if (c->render != 0 && c->renderer_class != NULL) {
        (*env)->CallStaticVoidMethod(env, c->renderer_class,
                (*env)->GetStaticMethodID(env, c->renderer_class, "renderFrame", "(JLcom/netease/nrtc/sdk/video/VideoFrame;)V"),
                c->render, frame);
        standin_check(env, "NativeVideoRenderer.renderFrame");
    }
    (*env)->CallVoidMethod(env, frame, (*env)->GetMethodID(env, c->frame_class, "release", "()V"));
    return standin_check(env, "render remote frame") ? -1 : 0;
}

FN(void, registerRender)(JNIEnv *env, jobject self, jlong h, jlong render) { C(h)->render = render; }

FN(jboolean, registerAVRecording)(JNIEnv *env, jobject self, jlong h, jlong recorder) {
    C(h)->recorder = recorder;
    return JNI_TRUE;
}

static jobject stats(JNIEnv *env, jclass cls, const char *sig, const char *setter, int value) {
    if (cls == NULL) {
        return NULL;
    }
    jobject info = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "obtain", sig));
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, cls, setter, "(I)V"), value);
    standin_check(env, setter);
    return info;
}

/* Frames coded since the last read. */
FN(jobject, getEncodeStat)(JNIEnv *env, jobject self, jlong h) {
    coder *c = C(h);
    jobject info = stats(env, c->encode_stats, "()Lcom/netease/nrtc/stats/EncodeStatInfo;", "setEncodeFrameRate", c->encoded);
    c->encoded = 0;
    return info;
}

FN(jobject, getDecodeStat)(JNIEnv *env, jobject self, jlong h) {
    coder *c = C(h);
    jobject info = stats(env, c->decode_stats, "()Lcom/netease/nrtc/stats/DecodeStatInfo;", "setDecodeFrames", c->decoded);
    c->decoded = 0;
    return info;
}

/* A hardware encoder's output, queued until the next frame is encoded on the coder's thread. */
void coder_queue_output(jlong h, const uint8_t *data, int size, int width, int height, int key, int rotation, int64_t ts_ms) {
    coder *c = C(h);
    pthread_mutex_lock(&c->lock);
    if (c->queued < MAX_PENDING) {
        pending *p = &c->queue[c->queued++];
        p->data = malloc((size_t) size);
        memcpy(p->data, data, (size_t) size);
        p->size = size;
        p->width = width;
        p->height = height;
        p->key = key;
        p->rotation = rotation;
        p->ts_ms = ts_ms;
    }
    pthread_mutex_unlock(&c->lock);
}
