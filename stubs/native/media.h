/*
 * Stand-in for libnrtc_sdk: what its parts (voice engine, video, recorder) share.
 */
#ifndef MEDIA_H
#define MEDIA_H

#include "standin.h"

#include <pthread.h>

/* Every recorder handle starts with its kind: a RecEngine, or one stream slot of a sender's
 * VideoSenderRec that forwards to the recorder registered on it. */
#define KIND_REC_ENGINE 0x52454331
#define KIND_SENDER_SLOT 0x53454e44

/* The uid of the call's whole mixed audio (capture and playout), written to the audio file. */
#define UID_MIXED (-1)

/* Audio of one user into a recorder: 16-bit PCM, samples per channel. */
void media_record_audio(jlong recorder, jlong uid, const int16_t *pcm, int samples, int rate, int channels);

/* One encoded video frame of one user into a recorder. */
void media_record_video(jlong recorder, jlong uid, const uint8_t *data, int size, int width, int height, int key, int64_t ts_ms);

/* The recorder a sender slot forwards to now, or 0 (VideoSenderRec.c). */
jlong sender_slot_target(jlong slot, int *is_slot);

/* Held while a sender's recorder is bound and while a sent frame is written, so that no write
 * follows an unbind that has returned (VideoSenderRec.c). */
extern pthread_mutex_t sender_record_lock;

/* Queues an encoded frame for the VideoNative coder to hand on (VideoNative.c). */
void coder_queue_output(jlong coder, const uint8_t *data, int size, int width, int height, int key, int rotation, int64_t ts_ms);

/* Voice engine parts used by the effect loader and the audio track (VoiceEngineNative.c). */
int voe_cache_effect(jlong voe, int id, const int16_t *pcm, int bytes, int rate, int channels);
void voe_unload_effect(jlong voe, int id);
void voe_set_track_buffer(jlong voe, void *address, jlong capacity);
void voe_read_playout(jlong voe, int bytes);

#endif
