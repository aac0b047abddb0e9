/*
 * Stand-in for the 360° audio output engine (nativeAudio-lib, a device's part) behind
 * jp.co.cyrito.audioplayer360.KyoeiAudioPlayer: it takes every call the wrapper makes and plays silently.
 *
 * The player lives in the wrapper's mNativeContext. ndkSetFile opens the file and reads its length
 * from the MP4 movie header (mvhd); play, pause, stop and seek move a position that follows the
 * clock while playing. Once the position reaches the end, the next status query stops playback and
 * calls onCompletionCallback. onStartCallback and onStopCallback follow play and stop once
 * ndkSetCallbacks has run. Volume, direction, output device and the binaural/HRTF/ambisonic modes
 * are kept but change nothing, as no sound is produced.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { MP4_READ_SUCCESS = 0, MP4_READ_ERROR = 1, MP4_FORMAT_UNSUPPORTED = 2 };

typedef struct {
    int samplingRate, bufferSize;
    int loaded, playing, callbacks;
    int64_t durationMs;
    int64_t positionMs;   /* position at anchorMs */
    int64_t anchorMs;     /* clock time when playback (re)started */
    int leftVolume, rightVolume, outputDevice, ambiOutputCh, binaural, hrtf;
    float yaw, pitch, roll, r, theta;
} Player;

static int64_t nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jfieldID contextField(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

static Player *getPlayer(JNIEnv *env, jobject thiz) {
    return (Player *)(intptr_t)(*env)->GetLongField(env, thiz, contextField(env, thiz));
}

static void callback(JNIEnv *env, jobject thiz, Player *p, const char *name) {
    if (!p->callbacks) return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

static uint64_t readBE(FILE *f, int bytes, int *ok) {
    unsigned char b[8];
    if (fread(b, 1, (size_t)bytes, f) != (size_t)bytes) { *ok = 0; return 0; }
    uint64_t v = 0;
    for (int i = 0; i < bytes; i++) v = (v << 8) | b[i];
    return v;
}

/* Walks the boxes from the file's start to moov/mvhd. Returns the duration in ms, or -1. */
static int64_t mp4DurationMs(FILE *f) {
    int ok = 1;
    long end = -1;
    for (;;) {
        long start = ftell(f);
        if (end >= 0 && start >= end) return -1;
        uint64_t size = readBE(f, 4, &ok);
        uint64_t type = readBE(f, 4, &ok);
        if (!ok) return -1;
        long header = 8;
        if (size == 1) { size = readBE(f, 8, &ok); header = 16; }
        if (!ok || (size != 0 && size < (uint64_t)header)) return -1;
        if (type == 0x6d6f6f76u) {          /* moov: look inside */
            end = size == 0 ? -1 : start + (long)size;
            continue;
        }
        if (type == 0x6d766864u) {          /* mvhd */
            int version = (int)readBE(f, 1, &ok);
            readBE(f, 3, &ok);
            uint64_t timescale, duration;
            if (version == 1) {
                readBE(f, 8, &ok); readBE(f, 8, &ok);
                timescale = readBE(f, 4, &ok);
                duration = readBE(f, 8, &ok);
            } else {
                readBE(f, 4, &ok); readBE(f, 4, &ok);
                timescale = readBE(f, 4, &ok);
                duration = readBE(f, 4, &ok);
            }
            if (!ok || timescale == 0) return -1;
            return (int64_t)(duration * 1000 / timescale);
        }
        if (size == 0 || fseek(f, start + (long)size, SEEK_SET) != 0) return -1;
    }
}

static int64_t position(Player *p) {
    int64_t pos = p->positionMs + (p->playing ? nowMs() - p->anchorMs : 0);
    return pos > p->durationMs ? p->durationMs : pos;
}

/* Ends playback once the clock has passed the end; called by the status queries. */
static void checkCompletion(JNIEnv *env, jobject thiz, Player *p) {
    if (p->playing && position(p) >= p->durationMs) {
        p->playing = 0;
        p->positionMs = p->durationMs;
        callback(env, thiz, p, "onCompletionCallback");
    }
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkCreatePlayer(JNIEnv *env, jobject thiz, jint samplingRate, jint bufferSize) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL) {
        p = calloc(1, sizeof(Player));
        (*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong)(intptr_t)p);
    }
    p->samplingRate = samplingRate;
    p->bufferSize = bufferSize;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkDelete(JNIEnv *env, jobject thiz) {
    free(getPlayer(env, thiz));
    (*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
}

JNIEXPORT jint JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetFile(JNIEnv *env, jobject thiz, jstring filePath) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || filePath == NULL) return MP4_READ_ERROR;
    p->loaded = 0;
    p->playing = 0;
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (f == NULL) return MP4_READ_ERROR;
    int64_t duration = mp4DurationMs(f);
    fclose(f);
    if (duration < 0) return MP4_FORMAT_UNSUPPORTED;
    p->loaded = 1;
    p->durationMs = duration;
    p->positionMs = 0;
    return MP4_READ_SUCCESS;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkAudioPlay(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || !p->loaded || p->playing) return;
    if (p->positionMs >= p->durationMs) p->positionMs = 0;
    p->playing = 1;
    p->anchorMs = nowMs();
    callback(env, thiz, p, "onStartCallback");
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkAudioStop(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || !p->loaded) return;
    p->playing = 0;
    p->positionMs = 0;
    callback(env, thiz, p, "onStopCallback");
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkAudioPause(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || !p->playing) return;
    p->positionMs = position(p);
    p->playing = 0;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetVolume(JNIEnv *env, jobject thiz, jint leftVol, jint rightVol) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL) return;
    p->leftVolume = leftVol;
    p->rightVolume = rightVol;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSeekTo(JNIEnv *env, jobject thiz, jint posMsec) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || !p->loaded) return;
    int64_t pos = posMsec < 0 ? 0 : posMsec;
    p->positionMs = pos > p->durationMs ? p->durationMs : pos;
    p->anchorMs = nowMs();
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetCallbacks(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p != NULL) p->callbacks = 1;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetOutputDevice(JNIEnv *env, jobject thiz, jint deviceID) {
    Player *p = getPlayer(env, thiz);
    if (p != NULL) p->outputDevice = deviceID;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetCear(JNIEnv *env, jobject thiz, jboolean isBinear) {
    Player *p = getPlayer(env, thiz);
    if (p != NULL) p->binaural = isBinear;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetDirection(JNIEnv *env, jobject thiz, jfloat yaw, jfloat pitch, jfloat roll, jfloat r, jfloat theta) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL) return;
    p->yaw = yaw; p->pitch = pitch; p->roll = roll; p->r = r; p->theta = theta;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkReset(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL) return;
    p->loaded = 0;
    p->playing = 0;
    p->durationMs = 0;
    p->positionMs = 0;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetAmbiOutputCh(JNIEnv *env, jobject thiz, jint mode) {
    Player *p = getPlayer(env, thiz);
    if (p != NULL) p->ambiOutputCh = mode;
}

JNIEXPORT void JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkSetHRTF(JNIEnv *env, jobject thiz, jboolean isHRTF) {
    Player *p = getPlayer(env, thiz);
    if (p != NULL) p->hrtf = isHRTF;
}

JNIEXPORT jboolean JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkIsPlaying(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL) return JNI_FALSE;
    checkCompletion(env, thiz, p);
    return p->playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkGetCurrentPosition(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    if (p == NULL || !p->loaded) return 0;
    checkCompletion(env, thiz, p);
    return (jint)position(p);
}

JNIEXPORT jint JNICALL Java_jp_co_cyrito_audioplayer360_KyoeiAudioPlayer_ndkGetDuration(JNIEnv *env, jobject thiz) {
    Player *p = getPlayer(env, thiz);
    return p == NULL || !p->loaded ? 0 : (jint)p->durationMs;
}
