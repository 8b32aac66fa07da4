/*
 * Stand-in for the native side of com.netease.nrtc.voice.VoiceEngineNative: a voice engine that
 * works on 16 kHz mono PCM and does no coding. Its own thread ticks every 10 ms:
 *  - send: each captured frame (recordDataIsAvailable), muted or not, with the music file, effects
 *    and external stream mixed in, goes out through AudioNativeCallback.onSendAudioFrame(0, frame);
 *  - playout: the frames of the users whose channel receives and plays (onGetAudioFrame) are mixed
 *    with the captured playback, music and effects, handed to onPlayAudioFrame when the play
 *    callback is on, and queued for the RtcAudioTrack opened at startPlayout (or when the first
 *    channel starts playing out);
 *  - the music file (16-bit PCM WAV) advances and reports onAudioMixingProgress(us, us), then
 *    onAudioMixingEvent(1 started, 4 finished); a finished effect reports
 *    onAudioEffectPlayEvent(id, 3205); onReportSpeaker every 200 ms while asked for;
 *  - initialize reports onDeviceModuleInitializeResult(true);
 *  - recorders bound with registerAVRecording(uid, recorder) get that user's audio (uid 0 the
 *    local capture, -1 the whole mix); registerAudioRecording(recorder, remote only) binds one to
 *    the whole mix too.
 */
#include "media.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 16000
#define FRAME (RATE / 100)
#define MAX_CHANNELS 16
#define MAX_EFFECTS 8
#define CAPTURE_QUEUE 32
#define RING (FRAME * 50)

typedef struct channel {
    jlong uid;
    int receiving;
    int playout;
    int muted;
    jlong recorder;
} channel;

typedef struct effect {
    int id;
    int16_t *pcm;
    int frames;
    int pos;
    int loops;
    int send;
    int playing;
    float volume;
} effect;

typedef struct voe {
    pthread_mutex_t lock;
    pthread_t thread;
    volatile int running;
    jobject callback;
    jmethodID on_get, on_play, on_send, on_speaker, on_mixing_event, on_effect_event, on_progress;
    jclass frame_class;
    jmethodID f_obtain, f_data, f_set_channels, f_set_rate, f_set_samples, f_set_ts, f_samples, f_channels, f_rate, f_recycle;
    jclass track_class;
    jobject track;
    jobject effect_loader;
    int sending, playout, muted, report_speaker, play_callback, captured_playback;
    float captured_volume, mixing_send_volume, mixing_play_volume;
    int capture_gain, playout_gain, codec, bitrate;
    channel channels[MAX_CHANNELS];
    int channel_count;
    int16_t captured[CAPTURE_QUEUE][FRAME];
    int captured_head, captured_count;
    int16_t external[FRAME * 10];
    int external_count, external_send, external_play;
    FILE *music;
    long music_start, music_bytes, music_pos;
    int music_rate, music_channels, music_cycles, music_loopback, music_replace, music_paused;
    float music_volume;
    effect effects[MAX_EFFECTS];
    int16_t ring[RING];
    int ring_read, ring_count;
    void *track_buffer;
    jlong track_capacity;
    jlong mixed_recorder;
    int mixed_remote_only;
    int tick;
    /* the loudest frames (0..100) since the stats were last taken */
    int max_sent, max_captured, max_played;
} voe;

#define V(h) PTR(voe, h)

/* Nearest-sample conversion of interleaved PCM to `out_frames` mono samples. */
static void to_mono(const int16_t *in, int in_frames, int in_channels, int16_t *out, int out_frames) {
    for (int i = 0; i < out_frames; i++) {
        int src = in_frames > 0 ? (int) ((int64_t) i * in_frames / out_frames) : 0;
        int sum = 0;
        for (int c = 0; c < in_channels; c++) {
            sum += in_frames > 0 ? in[src * in_channels + c] : 0;
        }
        out[i] = (int16_t) (in_channels > 0 ? sum / in_channels : 0);
    }
}

static void mix_into(int32_t *acc, const int16_t *pcm, float volume) {
    for (int i = 0; i < FRAME; i++) {
        acc[i] += (int32_t) (pcm[i] * volume);
    }
}

static void clip(const int32_t *acc, int16_t *out, int gain) {
    for (int i = 0; i < FRAME; i++) {
        int32_t v = acc[i] * gain / 100;
        out[i] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
}

/* 0..100 from the mean absolute sample. */
static int energy(const int16_t *pcm) {
    int64_t sum = 0;
    for (int i = 0; i < FRAME; i++) {
        sum += pcm[i] < 0 ? -pcm[i] : pcm[i];
    }
    return (int) (sum / FRAME * 100 / 32768);
}

static channel *find_channel(voe *e, jlong uid) {
    for (int i = 0; i < e->channel_count; i++) {
        if (e->channels[i].uid == uid) {
            return &e->channels[i];
        }
    }
    return NULL;
}

static jobject new_frame(JNIEnv *env, voe *e, const int16_t *pcm) {
    jobject frame = (*env)->CallStaticObjectMethod(env, e->frame_class, e->f_obtain);
    if (standin_check(env, "WrappedNativeAudioFrame.obtain") || frame == NULL) {
        return NULL;
    }
    jobject data = (*env)->CallObjectMethod(env, frame, e->f_data);
    memcpy((*env)->GetDirectBufferAddress(env, data), pcm, FRAME * 2);
    (*env)->DeleteLocalRef(env, data);
    (*env)->CallVoidMethod(env, frame, e->f_set_channels, 1);
    (*env)->CallVoidMethod(env, frame, e->f_set_rate, RATE);
    (*env)->CallVoidMethod(env, frame, e->f_set_samples, FRAME);
    (*env)->CallVoidMethod(env, frame, e->f_set_ts, (jlong) standin_now_ms());
    return frame;
}

/* Reads a frame the Java side handed over into 10 ms of engine PCM, and recycles it. */
static int read_frame(JNIEnv *env, voe *e, jobject frame, int16_t *out) {
    jobject data = (*env)->CallObjectMethod(env, frame, e->f_data);
    int samples = (*env)->CallIntMethod(env, frame, e->f_samples);
    int channels = (*env)->CallIntMethod(env, frame, e->f_channels);
    int rate = (*env)->CallIntMethod(env, frame, e->f_rate);
    int ok = data != NULL && channels > 0 && rate > 0 && !standin_check(env, "read audio frame");
    if (ok) {
        to_mono((*env)->GetDirectBufferAddress(env, data), samples, channels, out, FRAME);
    }
    (*env)->DeleteLocalRef(env, data);
    (*env)->CallVoidMethod(env, frame, e->f_recycle);
    standin_check(env, "recycle audio frame");
    return ok;
}

/* Next 10 ms of the music file; returns 0 when it ended (its cycles done). */
static int read_music(voe *e, int16_t *out) {
    int in_frames = e->music_rate / 100;
    int bytes = in_frames * e->music_channels * 2;
    int16_t buf[4800];
    if (e->music_pos + bytes > e->music_bytes) {
        if (e->music_cycles == 1) {
            return 0;
        }
        if (e->music_cycles > 1) {
            e->music_cycles--;
        }
        e->music_pos = 0;
    }
    fseek(e->music, e->music_start + e->music_pos, SEEK_SET);
    if (bytes > (int) sizeof(buf) || fread(buf, 1, (size_t) bytes, e->music) != (size_t) bytes) {
        return 0;
    }
    e->music_pos += bytes;
    to_mono(buf, in_frames, e->music_channels, out, FRAME);
    return 1;
}

static void close_music(voe *e) {
    if (e->music != NULL) {
        fclose(e->music);
        e->music = NULL;
    }
}

/* Writes a frame to the recorder bound to the uid now, under the lock, so that no write follows
 * an unbind that has returned. */
static void record(voe *e, jlong uid, const int16_t *pcm) {
    pthread_mutex_lock(&e->lock);
    channel *c = uid == UID_MIXED ? NULL : find_channel(e, uid);
    jlong recorder = uid == UID_MIXED ? e->mixed_recorder : c != NULL ? c->recorder : 0;
    if (recorder != 0) {
        media_record_audio(recorder, uid, pcm, FRAME, RATE, 1);
    }
    pthread_mutex_unlock(&e->lock);
}

static void tick(JNIEnv *env, voe *e) {
    int16_t mic[FRAME], music[FRAME], ext[FRAME], out[FRAME], pulled[FRAME];
    int32_t send_acc[FRAME], play_acc[FRAME];
    int has_mic = 0, has_music = 0, has_ext = 0, music_ended = 0, ended_effects[MAX_EFFECTS], ended = 0;
    long music_pos = 0, music_bytes = 0;
    int music_rate = 1, music_channels = 1;
    channel channels[MAX_CHANNELS];
    int channel_count;
    memset(send_acc, 0, sizeof(send_acc));
    memset(play_acc, 0, sizeof(play_acc));

    pthread_mutex_lock(&e->lock);
    if (e->captured_count > 0) {
        memcpy(mic, e->captured[e->captured_head], sizeof(mic));
        e->captured_head = (e->captured_head + 1) % CAPTURE_QUEUE;
        e->captured_count--;
        has_mic = 1;
        if (e->muted) {
            memset(mic, 0, sizeof(mic));
        }
    }
    if (e->music != NULL && !e->music_paused) {
        has_music = read_music(e, music);
        music_ended = !has_music;
        music_pos = e->music_pos;
        music_bytes = e->music_bytes;
        music_rate = e->music_rate;
        music_channels = e->music_channels;
        if (music_ended) {
            close_music(e);
        }
    }
    if (e->external_count >= FRAME) {
        memcpy(ext, e->external, sizeof(ext));
        memmove(e->external, e->external + FRAME, (size_t) (e->external_count - FRAME) * 2);
        e->external_count -= FRAME;
        has_ext = 1;
    }
    for (int i = 0; i < MAX_EFFECTS; i++) {
        effect *fx = &e->effects[i];
        if (!fx->playing) {
            continue;
        }
        int16_t chunk[FRAME];
        int n = fx->frames - fx->pos < FRAME ? fx->frames - fx->pos : FRAME;
        memset(chunk, 0, sizeof(chunk));
        memcpy(chunk, fx->pcm + fx->pos, (size_t) n * 2);
        fx->pos += n;
        mix_into(play_acc, chunk, fx->volume);
        if (fx->send) {
            mix_into(send_acc, chunk, fx->volume);
        }
        if (fx->pos >= fx->frames) {
            fx->pos = 0;
            if (--fx->loops <= 0) {
                fx->playing = 0;
                ended_effects[ended++] = fx->id;
            }
        }
    }
    if (has_mic && !(has_music && e->music_replace)) {
        mix_into(send_acc, mic, 1.0f);
    }
    if (has_music) {
        mix_into(send_acc, music, e->mixing_send_volume * e->music_volume);
        if (e->music_loopback) {
            mix_into(play_acc, music, e->mixing_play_volume * e->music_volume);
        }
    }
    if (has_ext) {
        if (e->external_send) {
            mix_into(send_acc, ext, 1.0f);
        }
        if (e->external_play) {
            mix_into(play_acc, ext, 1.0f);
        }
    }
    if (has_mic && e->captured_playback) {
        mix_into(play_acc, mic, e->captured_volume);
    }
    int sending = e->sending && has_mic;
    int playout = e->playout;
    int report = e->report_speaker && ++e->tick % 20 == 0;
    jlong mixed_recorder = e->mixed_recorder;
    int remote_only = e->mixed_remote_only;
    channel_count = e->channel_count;
    memcpy(channels, e->channels, sizeof(channels));
    pthread_mutex_unlock(&e->lock);

    int16_t sent[FRAME];
    clip(send_acc, sent, e->capture_gain);
    if (has_mic && energy(mic) > e->max_captured) {
        e->max_captured = energy(mic);
    }
    if (sending && energy(sent) > e->max_sent) {
        e->max_sent = energy(sent);
    }
    if (sending) {
        jobject frame = new_frame(env, e, sent);
        if (frame != NULL) {
            (*env)->CallIntMethod(env, e->callback, e->on_send, (jlong) 0, frame);
            standin_check(env, "onSendAudioFrame");
            (*env)->CallVoidMethod(env, frame, e->f_recycle);
            (*env)->DeleteLocalRef(env, frame);
        }
        for (int i = 0; i < channel_count; i++) {
            if (channels[i].uid == 0 && channels[i].recorder != 0) {
                record(e, 0, sent);
            }
        }
    }
    jlong uids[MAX_CHANNELS];
    jint energies[MAX_CHANNELS];
    int speakers = 0;
    if (playout) {
        for (int i = 0; i < channel_count; i++) {
            channel *c = &channels[i];
            if (!c->receiving || !c->playout || c->uid == 0) {
                continue;
            }
            jobject frame = (*env)->CallObjectMethod(env, e->callback, e->on_get, c->uid, 1);
            if (standin_check(env, "onGetAudioFrame") || frame == NULL) {
                continue;
            }
            if (read_frame(env, e, frame, pulled)) {
                if (!c->muted) {
                    mix_into(play_acc, pulled, 1.0f);
                }
                if (c->recorder != 0) {
                    record(e, c->uid, pulled);
                }
                uids[speakers] = c->uid;
                energies[speakers++] = energy(pulled);
            }
            (*env)->DeleteLocalRef(env, frame);
        }
        clip(play_acc, out, e->playout_gain);
        if (energy(out) > e->max_played) {
            e->max_played = energy(out);
        }
        if (e->play_callback) {
            jobject frame = new_frame(env, e, out);
            if (frame != NULL) {
                (*env)->CallBooleanMethod(env, e->callback, e->on_play, frame);
                standin_check(env, "onPlayAudioFrame");
                (*env)->DeleteLocalRef(env, frame);
            }
        }
        pthread_mutex_lock(&e->lock);
        for (int i = 0; i < FRAME; i++) {
            if (e->ring_count == RING) {
                e->ring_read = (e->ring_read + 1) % RING;
                e->ring_count--;
            }
            e->ring[(e->ring_read + e->ring_count++) % RING] = out[i];
        }
        pthread_mutex_unlock(&e->lock);
    }
    if (mixed_recorder != 0 && (sending || playout)) {
        int32_t all[FRAME];
        int16_t mixed[FRAME];
        memset(all, 0, sizeof(all));
        if (sending && !remote_only) {
            mix_into(all, sent, 1.0f);
        }
        if (playout) {
            mix_into(all, out, 1.0f);
        }
        clip(all, mixed, 100);
        record(e, UID_MIXED, mixed);
    }
    if (report) {
        jlongArray juids = (*env)->NewLongArray(env, speakers > 0 ? speakers : 1);
        jintArray jenergies = (*env)->NewIntArray(env, speakers > 0 ? speakers : 1);
        (*env)->SetLongArrayRegion(env, juids, 0, speakers, uids);
        (*env)->SetIntArrayRegion(env, jenergies, 0, speakers, energies);
        (*env)->CallVoidMethod(env, e->callback, e->on_speaker, speakers, juids, jenergies, has_mic ? energy(mic) : 0);
        standin_check(env, "onReportSpeaker");
        (*env)->DeleteLocalRef(env, juids);
        (*env)->DeleteLocalRef(env, jenergies);
    }
    if (has_music || music_ended) {
        int64_t per_second = (int64_t) music_rate * music_channels * 2;
        (*env)->CallVoidMethod(env, e->callback, e->on_progress,
                               (jlong) (music_ended ? music_bytes : music_pos) * 1000000 / per_second,
                               (jlong) music_bytes * 1000000 / per_second);
        standin_check(env, "onAudioMixingProgress");
    }
    if (music_ended) {
        (*env)->CallVoidMethod(env, e->callback, e->on_mixing_event, 4);
        standin_check(env, "onAudioMixingEvent");
    }
    for (int i = 0; i < ended; i++) {
        (*env)->CallVoidMethod(env, e->callback, e->on_effect_event, ended_effects[i], 3205);
        standin_check(env, "onAudioEffectPlayEvent");
    }
}

static void *run(void *arg) {
    voe *e = arg;
    JNIEnv *env = standin_env();
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (e->running) {
        next.tv_nsec += 10 * 1000000;
        if (next.tv_nsec >= 1000000000) {
            next.tv_nsec -= 1000000000;
            next.tv_sec++;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        (*env)->PushLocalFrame(env, 32);
        tick(env, e);
        (*env)->PopLocalFrame(env, NULL);
    }
    return NULL;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_netease_nrtc_voice_VoiceEngineNative_##name

FN(jlong, create)(JNIEnv *env, jobject self, jobject callback, jlong start_time, jint level) {
    voe *e = calloc(1, sizeof(voe));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&e->lock, &attr);
    e->callback = (*env)->NewGlobalRef(env, callback);
    jclass cb = (*env)->GetObjectClass(env, callback);
    e->on_get = (*env)->GetMethodID(env, cb, "onGetAudioFrame", "(JI)Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;");
    e->on_play = (*env)->GetMethodID(env, cb, "onPlayAudioFrame", "(Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;)Z");
    e->on_send = (*env)->GetMethodID(env, cb, "onSendAudioFrame", "(JLcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;)I");
    e->on_speaker = (*env)->GetMethodID(env, cb, "onReportSpeaker", "(I[J[II)V");
    e->on_mixing_event = (*env)->GetMethodID(env, cb, "onAudioMixingEvent", "(I)V");
    e->on_effect_event = (*env)->GetMethodID(env, cb, "onAudioEffectPlayEvent", "(II)V");
    e->on_progress = (*env)->GetMethodID(env, cb, "onAudioMixingProgress", "(JJ)V");
    e->frame_class = standin_class(env, "com/netease/nrtc/voice/frame/WrappedNativeAudioFrame");
    e->track_class = standin_class(env, "com/netease/nrtc/voice/device/RtcAudioTrack");
    if (standin_check(env, "VoiceEngineNative.create") || e->frame_class == NULL) {
        free(e);
        return 0;
    }
    jclass f = e->frame_class;
    e->f_obtain = (*env)->GetStaticMethodID(env, f, "obtain", "()Lcom/netease/nrtc/voice/frame/WrappedNativeAudioFrame;");
    e->f_data = (*env)->GetMethodID(env, f, "getData", "()Ljava/nio/ByteBuffer;");
    e->f_set_channels = (*env)->GetMethodID(env, f, "setNumChannels", "(I)V");
    e->f_set_rate = (*env)->GetMethodID(env, f, "setSampleRateHz", "(I)V");
    e->f_set_samples = (*env)->GetMethodID(env, f, "setSamplesPerChannel", "(I)V");
    e->f_set_ts = (*env)->GetMethodID(env, f, "setTimeStamp", "(J)V");
    e->f_samples = (*env)->GetMethodID(env, f, "getSamplesPerChannel", "()I");
    e->f_channels = (*env)->GetMethodID(env, f, "getNumChannels", "()I");
    e->f_rate = (*env)->GetMethodID(env, f, "getSampleRateHz", "()I");
    e->f_recycle = (*env)->GetMethodID(env, f, "recycle", "()V");
    e->captured_volume = e->mixing_send_volume = e->mixing_play_volume = 1.0f;
    e->capture_gain = e->playout_gain = 100;
    e->running = 1;
    pthread_create(&e->thread, NULL, run, e);
    return HANDLE(e);
}

static void call_track(JNIEnv *env, voe *e, const char *name) {
    if (e->track != NULL) {
        (*env)->CallBooleanMethod(env, e->track, (*env)->GetMethodID(env, e->track_class, name, "()Z"));
        standin_check(env, name);
    }
}

FN(void, dispose)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    if (e == NULL) {
        return;
    }
    e->running = 0;
    pthread_join(e->thread, NULL);
    if (e->playout) {
        call_track(env, e, "stopPlayout");
    }
    close_music(e);
    for (int i = 0; i < MAX_EFFECTS; i++) {
        free(e->effects[i].pcm);
    }
    (*env)->DeleteGlobalRef(env, e->callback);
    (*env)->DeleteGlobalRef(env, e->frame_class);
    if (e->track_class != NULL) {
        (*env)->DeleteGlobalRef(env, e->track_class);
    }
    if (e->track != NULL) {
        (*env)->DeleteGlobalRef(env, e->track);
    }
    if (e->effect_loader != NULL) {
        (*env)->DeleteGlobalRef(env, e->effect_loader);
    }
    pthread_mutex_destroy(&e->lock);
    free(e);
}

FN(jint, setApmDumpFlag)(JNIEnv *env, jobject self, jlong h, jint flag) { return 0; }

FN(jint, setDumpLogPath)(JNIEnv *env, jobject self, jlong h, jstring path) { return 0; }

FN(void, createChannel)(JNIEnv *env, jobject self, jlong h, jlong uid) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    if (find_channel(e, uid) == NULL && e->channel_count < MAX_CHANNELS) {
        memset(&e->channels[e->channel_count], 0, sizeof(channel));
        e->channels[e->channel_count++].uid = uid;
    }
    pthread_mutex_unlock(&e->lock);
}

FN(void, deleteChannel)(JNIEnv *env, jobject self, jlong h, jlong uid) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    channel *c = find_channel(e, uid);
    if (c != NULL) {
        *c = e->channels[--e->channel_count];
    }
    pthread_mutex_unlock(&e->lock);
}

/* Positions as AudioEngine.applyConfig passes them: codec, sample rate, channels, frame size,
 * bitrate, dtx, complexity, fec, cbr, max bandwidth, stereo channels. */
FN(void, setSendCodec)(JNIEnv *env, jobject self, jlong h, jshort codec, jlong sample_rate, jshort channels,
                       jshort frame_size, jlong bitrate, jboolean dtx, jint complexity, jboolean fec,
                       jboolean cbr, jint max_bandwidth, jint stereo) {
    V(h)->codec = codec;
    V(h)->bitrate = (int) bitrate;
}

FN(jint, inputSampleRate)(JNIEnv *env, jobject self, jlong h) { return RATE; }

FN(jint, inputChannels)(JNIEnv *env, jobject self, jlong h) { return 1; }

FN(jboolean, isDeviceHighQualityAudioSupported)(JNIEnv *env, jobject self, jlong h) { return JNI_TRUE; }

static jint set_channel(voe *e, jlong uid, int which, int value) {
    pthread_mutex_lock(&e->lock);
    channel *c = find_channel(e, uid);
    if (c != NULL) {
        if (which == 0) {
            c->receiving = value;
        } else if (which == 1) {
            c->playout = value;
        } else {
            c->muted = value;
        }
    }
    pthread_mutex_unlock(&e->lock);
    return c != NULL ? 0 : -1;
}

FN(jint, startReceiving)(JNIEnv *env, jobject self, jlong h, jlong uid) { return set_channel(V(h), uid, 0, 1); }

FN(jint, stopReceiving)(JNIEnv *env, jobject self, jlong h, jlong uid) { return set_channel(V(h), uid, 0, 0); }

FN(jint, startPlayout)(JNIEnv *env, jobject self, jlong h);

/* As a voice engine does, the device's playout starts with the first channel that plays. */
FN(jint, startPlayoutOnChannel)(JNIEnv *env, jobject self, jlong h, jlong uid) {
    jint ret = set_channel(V(h), uid, 1, 1);
    if (ret == 0 && !V(h)->playout) {
        Java_com_netease_nrtc_voice_VoiceEngineNative_startPlayout(env, self, h);
    }
    return ret;
}

FN(jint, stopPlayoutOnChannel)(JNIEnv *env, jobject self, jlong h, jlong uid) { return set_channel(V(h), uid, 1, 0); }

/* Binds a recorder (0: none) to the call's whole mix; with remote_only (an audience, who sends
 * nothing) only what is played goes in. */
FN(jboolean, registerAudioRecording)(JNIEnv *env, jobject self, jlong h, jlong recorder, jboolean remote_only) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    e->mixed_recorder = recorder;
    e->mixed_remote_only = remote_only;
    pthread_mutex_unlock(&e->lock);
    return JNI_TRUE;
}

FN(jboolean, playing)(JNIEnv *env, jobject self, jlong h, jlong uid) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    channel *c = find_channel(e, uid);
    int active = c != NULL && c->receiving && c->playout;
    pthread_mutex_unlock(&e->lock);
    return active ? JNI_TRUE : JNI_FALSE;
}

/* Opens the RtcAudioTrack (16 kHz mono, voice call stream) that plays the mix. */
FN(jint, startPlayout)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    if (e->playout) {
        return 0;
    }
    if (e->track == NULL && e->track_class != NULL) {
        jmethodID ctor = (*env)->GetMethodID(env, e->track_class, "<init>", "(J)V");
        jobject track = (*env)->NewObject(env, e->track_class, ctor, h);
        if (!standin_check(env, "new RtcAudioTrack") && track != NULL) {
            jmethodID init = (*env)->GetMethodID(env, e->track_class, "initPlayout", "(III)Z");
            if ((*env)->CallBooleanMethod(env, track, init, 0, RATE, 1) && !standin_check(env, "initPlayout")) {
                e->track = (*env)->NewGlobalRef(env, track);
            }
            standin_check(env, "initPlayout");
        }
    }
    call_track(env, e, "startPlayout");
    e->playout = 1;
    return 0;
}

FN(jint, stopPlayout)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    e->playout = 0;
    call_track(env, e, "stopPlayout");
    /* The track releases its AudioTrack when it stops: the next start opens a new one. */
    if (e->track != NULL) {
        (*env)->DeleteGlobalRef(env, e->track);
        e->track = NULL;
    }
    return 0;
}

FN(jint, startSend)(JNIEnv *env, jobject self, jlong h) {
    V(h)->sending = 1;
    return 0;
}

FN(jint, stopSend)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    e->sending = 0;
    e->captured_count = 0;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

FN(void, setMute)(JNIEnv *env, jobject self, jlong h, jboolean mute) { V(h)->muted = mute; }

FN(jboolean, isMute)(JNIEnv *env, jobject self, jlong h) { return (jboolean) V(h)->muted; }

FN(jint, adjustCapturedSignalVolume)(JNIEnv *env, jobject self, jlong h, jint volume) {
    V(h)->capture_gain = volume;
    return 0;
}

FN(jint, adjustPlaybackSignalVolume)(JNIEnv *env, jobject self, jlong h, jint volume) {
    V(h)->playout_gain = volume;
    return 0;
}

/* Binds a recorder to a user's audio: uid 0 the capture, -1 the whole mix; recorder 0 unbinds. */
FN(jboolean, registerAVRecording)(JNIEnv *env, jobject self, jlong h, jlong uid, jlong recorder) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    if (uid == UID_MIXED) {
        e->mixed_recorder = recorder;
    } else {
        channel *c = find_channel(e, uid);
        if (c == NULL && e->channel_count < MAX_CHANNELS) {
            c = &e->channels[e->channel_count++];
            memset(c, 0, sizeof(channel));
            c->uid = uid;
        }
        if (c != NULL) {
            c->recorder = recorder;
        }
    }
    pthread_mutex_unlock(&e->lock);
    return JNI_TRUE;
}

/* The AudioRecord source for a call (7, voice communication) or otherwise (1, microphone). */
FN(jint, inputAudioSource)(JNIEnv *env, jobject self, jlong h, jboolean voip) { return voip ? 7 : 1; }

FN(jint, enablePlayAudioCallback)(JNIEnv *env, jobject self, jlong h, jboolean enabled) {
    V(h)->play_callback = enabled;
    return 0;
}

/* The device is this engine's own thread: initializing it succeeds, and the callback is told. */
FN(jint, initialize)(JNIEnv *env, jobject self, jlong h, jboolean enabled) {
    jobject callback = V(h)->callback;
    jclass cls = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onDeviceModuleInitializeResult", "(Z)V"), JNI_TRUE);
    (*env)->DeleteLocalRef(env, cls);
    standin_check(env, "onDeviceModuleInitializeResult");
    return 0;
}

FN(jint, setAgcCompressionGainDb)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setAgcTargetLeveldBFs)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setAgcLimiter)(JNIEnv *env, jobject self, jlong h, jboolean v) { return 0; }

FN(jint, setAgcNoiseGate)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setAgcFarNoiseGate)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setFarEndAgcTargetLeveldBFs)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setFarEndAgcCompressionGainDb)(JNIEnv *env, jobject self, jlong h, jint v) { return 0; }

FN(jint, setFarEndAgcLimiter)(JNIEnv *env, jobject self, jlong h, jboolean v) { return 0; }

FN(void, setReportSpeaker)(JNIEnv *env, jobject self, jlong h, jboolean report) { V(h)->report_speaker = report; }

FN(jboolean, isReportSpeakerEnabled)(JNIEnv *env, jobject self, jlong h) { return (jboolean) V(h)->report_speaker; }

FN(jint, setExternalAudioMixingStream)(JNIEnv *env, jobject self, jlong h, jboolean send, jboolean playback) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    e->external_send = send;
    e->external_play = playback;
    e->external_count = 0;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* length is in bytes of 16-bit PCM; -1 when the stream is off or its queue is full. */
FN(jint, pushExternalAudioMixingStreamData)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint length,
                                             jint sample_rate, jint channels) {
    voe *e = V(h);
    int in_frames = length / 2 / (channels > 0 ? channels : 1);
    int out_frames = (int) ((int64_t) in_frames * RATE / (sample_rate > 0 ? sample_rate : RATE));
    int ret = -1;
    pthread_mutex_lock(&e->lock);
    if ((e->external_send || e->external_play) && out_frames > 0
        && e->external_count + out_frames <= (int) (sizeof(e->external) / 2)) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        to_mono((int16_t *) bytes, in_frames, channels, e->external + e->external_count, out_frames);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        e->external_count += out_frames;
        ret = 0;
    }
    pthread_mutex_unlock(&e->lock);
    return ret;
}

/* Finds the "fmt " and "data" chunks of a 16-bit PCM WAV file. */
static int open_wav(voe *e, const char *path) {
    FILE *f = fopen(path, "rb");
    uint8_t header[12];
    if (f == NULL || fread(header, 1, 12, f) != 12 || memcmp(header, "RIFF", 4) || memcmp(header + 8, "WAVE", 4)) {
        if (f != NULL) {
            fclose(f);
        }
        return -1;
    }
    int rate = 0, channels = 0, bits = 0;
    uint8_t chunk[8];
    while (fread(chunk, 1, 8, f) == 8) {
        uint32_t size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (uint32_t) chunk[7] << 24;
        if (!memcmp(chunk, "fmt ", 4)) {
            uint8_t fmt[16];
            if (size < 16 || fread(fmt, 1, 16, f) != 16) {
                break;
            }
            channels = fmt[2] | fmt[3] << 8;
            rate = fmt[4] | fmt[5] << 8 | fmt[6] << 16 | fmt[7] << 24;
            bits = fmt[14] | fmt[15] << 8;
            fseek(f, (long) size - 16, SEEK_CUR);
        } else if (!memcmp(chunk, "data", 4)) {
            if (bits != 16 || rate <= 0 || channels <= 0 || channels > 2) {
                break;
            }
            close_music(e);
            e->music = f;
            e->music_start = ftell(f);
            e->music_bytes = size;
            e->music_pos = 0;
            e->music_rate = rate;
            e->music_channels = channels;
            return 0;
        } else {
            fseek(f, (long) size, SEEK_CUR);
        }
    }
    fclose(f);
    return -1;
}

/* cycles <= 0 repeats without end. */
FN(jint, startAudioMixing)(JNIEnv *env, jobject self, jlong h, jstring path, jboolean loopback, jboolean replace,
                           jint cycles, jfloat volume) {
    voe *e = V(h);
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&e->lock);
    int ret = open_wav(e, file);
    if (ret == 0) {
        e->music_loopback = loopback;
        e->music_replace = replace;
        e->music_cycles = cycles;
        e->music_volume = volume;
        e->music_paused = 0;
    }
    pthread_mutex_unlock(&e->lock);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (ret == 0) {
        (*env)->CallVoidMethod(env, e->callback, e->on_mixing_event, 1);
        standin_check(env, "onAudioMixingEvent");
    }
    return ret;
}

FN(jint, stopAudioMixing)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    int ret = e->music != NULL ? 0 : -1;
    close_music(e);
    pthread_mutex_unlock(&e->lock);
    return ret;
}

FN(jint, pauseAudioMixing)(JNIEnv *env, jobject self, jlong h) {
    V(h)->music_paused = 1;
    return 0;
}

FN(jint, resumeAudioMixing)(JNIEnv *env, jobject self, jlong h) {
    V(h)->music_paused = 0;
    return 0;
}

/* offset in ms from the start of the music. */
FN(jint, seekAudioMixing)(JNIEnv *env, jobject self, jlong h, jlong offset) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    int ret = -1;
    if (e->music != NULL) {
        long pos = (long) (offset * e->music_rate / 1000) * e->music_channels * 2;
        if (pos >= 0 && pos <= e->music_bytes) {
            e->music_pos = pos;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&e->lock);
    return ret;
}

static effect *find_effect(voe *e, int id) {
    for (int i = 0; i < MAX_EFFECTS; i++) {
        if (e->effects[i].pcm != NULL && e->effects[i].id == id) {
            return &e->effects[i];
        }
    }
    return NULL;
}

/* Plays a cached effect loops times (at least once); -1 when it is not cached. */
FN(jint, playAudioEffect)(JNIEnv *env, jobject self, jlong h, jint id, jint loops, jboolean send, jfloat volume) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    effect *fx = find_effect(e, id);
    if (fx != NULL) {
        fx->pos = 0;
        fx->loops = loops > 0 ? loops : 1;
        fx->send = send;
        fx->volume = volume;
        fx->playing = 1;
    }
    pthread_mutex_unlock(&e->lock);
    return fx != NULL ? 0 : -1;
}

FN(jint, stopPlayAudioEffect)(JNIEnv *env, jobject self, jlong h, jint id) {
    voe *e = V(h);
    pthread_mutex_lock(&e->lock);
    effect *fx = find_effect(e, id);
    if (fx != NULL) {
        fx->playing = 0;
    }
    pthread_mutex_unlock(&e->lock);
    return fx != NULL ? 0 : -1;
}

/* The loader caches its decoded effects in this engine: its player id is the engine handle. */
FN(jint, createAudioEffectPlayer)(JNIEnv *env, jobject self, jlong h, jobject loader) {
    voe *e = V(h);
    if (e->effect_loader != NULL) {
        (*env)->DeleteGlobalRef(env, e->effect_loader);
    }
    e->effect_loader = (*env)->NewGlobalRef(env, loader);
    jclass cls = (*env)->GetObjectClass(env, loader);
    (*env)->CallVoidMethod(env, loader, (*env)->GetMethodID(env, cls, "setNativePlayerId", "(J)V"), h);
    return standin_check(env, "setNativePlayerId") ? -1 : 0;
}

int voe_cache_effect(jlong h, int id, const int16_t *pcm, int bytes, int rate, int channels) {
    voe *e = V(h);
    if (e == NULL || rate <= 0 || channels <= 0) {
        return -1;
    }
    int in_frames = bytes / 2 / channels;
    int frames = (int) ((int64_t) in_frames * RATE / rate);
    pthread_mutex_lock(&e->lock);
    effect *fx = find_effect(e, id);
    for (int i = 0; fx == NULL && i < MAX_EFFECTS; i++) {
        if (e->effects[i].pcm == NULL) {
            fx = &e->effects[i];
        }
    }
    if (fx != NULL && frames > 0) {
        free(fx->pcm);
        memset(fx, 0, sizeof(effect));
        fx->id = id;
        fx->frames = frames;
        fx->pcm = malloc((size_t) frames * 2);
        to_mono(pcm, in_frames, channels, fx->pcm, frames);
    }
    pthread_mutex_unlock(&e->lock);
    return fx != NULL && frames > 0 ? 0 : -1;
}

void voe_unload_effect(jlong h, int id) {
    voe *e = V(h);
    if (e == NULL) {
        return;
    }
    pthread_mutex_lock(&e->lock);
    effect *fx = find_effect(e, id);
    if (fx != NULL) {
        free(fx->pcm);
        memset(fx, 0, sizeof(effect));
    }
    pthread_mutex_unlock(&e->lock);
}

void voe_set_track_buffer(jlong h, void *address, jlong capacity) {
    V(h)->track_buffer = address;
    V(h)->track_capacity = capacity;
}

/* Fills the track's buffer with the next `bytes` of the mix, silence where there is none yet. */
void voe_read_playout(jlong h, int bytes) {
    voe *e = V(h);
    int16_t *out = e->track_buffer;
    int samples = bytes / 2;
    if (out == NULL || bytes > e->track_capacity) {
        return;
    }
    pthread_mutex_lock(&e->lock);
    for (int i = 0; i < samples; i++) {
        if (e->ring_count > 0) {
            out[i] = e->ring[e->ring_read];
            e->ring_read = (e->ring_read + 1) % RING;
            e->ring_count--;
        } else {
            out[i] = 0;
        }
    }
    pthread_mutex_unlock(&e->lock);
}

FN(jint, setPlayCapturedAudioVolume)(JNIEnv *env, jobject self, jlong h, jfloat volume) {
    V(h)->captured_volume = volume;
    return 0;
}

FN(jint, startPlayCapturedAudio)(JNIEnv *env, jobject self, jlong h) {
    V(h)->captured_playback = 1;
    return 0;
}

FN(jint, stopPlayCapturedAudio)(JNIEnv *env, jobject self, jlong h) {
    V(h)->captured_playback = 0;
    return 0;
}

FN(jint, setMixingStreamSendVolume)(JNIEnv *env, jobject self, jlong h, jfloat volume) {
    V(h)->mixing_send_volume = volume;
    return 0;
}

FN(jint, setMixingStreamPlaybackVolume)(JNIEnv *env, jobject self, jlong h, jfloat volume) {
    V(h)->mixing_play_volume = volume;
    return 0;
}

FN(void, notifyAudioRouter)(JNIEnv *env, jobject self, jlong h, jint route, jboolean available) {
}

/* The uids of the users heard now; returns how many were written. */
FN(jint, getMixedChannels)(JNIEnv *env, jobject self, jlong h, jlongArray ids) {
    voe *e = V(h);
    jsize size = (*env)->GetArrayLength(env, ids);
    int n = 0;
    pthread_mutex_lock(&e->lock);
    for (int i = 0; i < e->channel_count && n < size; i++) {
        channel *c = &e->channels[i];
        if (c->uid != 0 && c->receiving && c->playout && !c->muted) {
            (*env)->SetLongArrayRegion(env, ids, n++, 1, &c->uid);
        }
    }
    pthread_mutex_unlock(&e->lock);
    return n;
}

/* Positions as AudioEngine passes them: buffer, length in bytes, 0, channels, sample rate, 0.
 * The PCM is queued in 10 ms frames for the next ticks. */
FN(jint, recordDataIsAvailable)(JNIEnv *env, jobject self, jlong h, jobject buffer, jint size, jint reserved,
                                jint channels, jint sample_rate, jint delay) {
    voe *e = V(h);
    const int16_t *pcm = (*env)->GetDirectBufferAddress(env, buffer);
    if (pcm == NULL || channels <= 0 || sample_rate < 100) {
        return -1;
    }
    int in_per_frame = sample_rate / 100;
    int frames = size / 2 / channels / in_per_frame;
    pthread_mutex_lock(&e->lock);
    for (int i = 0; i < frames && e->sending; i++) {
        if (e->captured_count == CAPTURE_QUEUE) {
            e->captured_head = (e->captured_head + 1) % CAPTURE_QUEUE;
            e->captured_count--;
        }
        int slot = (e->captured_head + e->captured_count++) % CAPTURE_QUEUE;
        to_mono(pcm + i * in_per_frame * channels, in_per_frame, channels, e->captured[slot], FRAME);
    }
    pthread_mutex_unlock(&e->lock);
    return 0;
}

/* A pooled stats object of the class (JNI name), from its static obtain(). */
static jobject obtain_stats(JNIEnv *env, const char *type) {
    char sig[128];
    snprintf(sig, sizeof(sig), "()L%s;", type);
    jclass cls = (*env)->FindClass(env, type);
    jobject stats = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "obtain", sig));
    (*env)->DeleteLocalRef(env, cls);
    return stats;
}

/* No audio processing runs here, so its settings are the defaults. */
FN(jobject, getAudioConfigStats)(JNIEnv *env, jobject self, jlong h) {
    return obtain_stats(env, "com/netease/nrtc/stats/AudioConfigStats");
}

/* The loudest sent, captured and played frames since the last call, 10 ms apart each way. */
FN(jobject, getAudioStats)(JNIEnv *env, jobject self, jlong h) {
    voe *e = V(h);
    jobject stats = obtain_stats(env, "com/netease/nrtc/stats/AudioStats");
    jclass cls = (*env)->GetObjectClass(env, stats);
    const char *names[] = {"setMaxSentEnergy", "setMaxCapturedEnergy", "setMaxPlayoutEnergy", "setCaptureInterval",
                           "setPlaybackInterval"};
    int values[] = {e->max_sent, e->max_captured, e->max_played, 10, 10};
    for (int i = 0; i < 5; i++) {
        (*env)->CallVoidMethod(env, stats, (*env)->GetMethodID(env, cls, names[i], "(I)V"), values[i]);
    }
    e->max_sent = e->max_captured = e->max_played = 0;
    (*env)->DeleteLocalRef(env, cls);
    standin_check(env, "getAudioStats");
    return stats;
}

FN(jobject, getApmStats)(JNIEnv *env, jobject self, jlong h) {
    return obtain_stats(env, "com/netease/nrtc/stats/ApmStats");
}
