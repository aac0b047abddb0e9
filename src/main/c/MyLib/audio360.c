/*
 * com.pelvilia.utils.Audio360Util: reading a 360 movie's spatial audio and sensor records.
 *
 * nativeGet360AudioInfo walks the MP4 boxes (moov, trak, mdia, minf, stbl, udta) and fills the
 * Mp4Audio360Info: hasAudio360 when a sound track carries four channels (first-order ambisonics)
 * or a spatial audio (SA3D) box; mModel from the camera's MODL box; mIsAdjZenith from the zenith
 * flag (tag 0x0007 of the receptor IFD, reached through the EXIF and maker-note IFDs of the RMKN
 * box, as com.galvitro.exiflibrary.Exif reads it); mQuaternion from the RDTH sensor records
 * (w, x, y, z floats per record) and mTopBottomCorrection from the RDTD records (x, y, z shorts a
 * frame, brought to 30 frames a second). Sensor records start with the 16-byte header that
 * com.galvitro.lib.rexif.entity.SensorDataHeader reads. False when the file has no movie box.
 *
 * nativeExortWavFrom360Mp4 writes the spatial sound track (or else the first sound track) as a WAV
 * file when it holds linear PCM (sowt, twos, lpcm, ipcm); false for compressed audio or on error.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOURCC(a, b, c, d) (((uint32_t)(a) << 24) | ((uint32_t)(b) << 16) | ((uint32_t)(c) << 8) | (uint32_t)(d))

typedef struct { const uint8_t *p; size_t n; } Span;

static uint32_t be16(const uint8_t *p) { return (uint32_t)p[0] << 8 | p[1]; }
static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; }
static uint64_t be64(const uint8_t *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static uint32_t rd16(const uint8_t *p, int little) { return little ? (uint32_t)p[1] << 8 | p[0] : be16(p); }
static uint32_t rd32(const uint8_t *p, int little) {
    return little ? (uint32_t)p[3] << 24 | (uint32_t)p[2] << 16 | (uint32_t)p[1] << 8 | p[0] : be32(p);
}

/* The next box of s at *pos: its type and payload. 0 at the end or on a broken size. */
static int nextBox(Span s, size_t *pos, uint32_t *type, Span *payload) {
    if (*pos + 8 > s.n) return 0;
    const uint8_t *b = s.p + *pos;
    uint64_t size = be32(b);
    size_t header = 8;
    *type = be32(b + 4);
    if (size == 1) {
        if (*pos + 16 > s.n) return 0;
        size = be64(b + 8);
        header = 16;
    } else if (size == 0) {
        size = s.n - *pos;
    }
    if (size < header || size > s.n - *pos) return 0;
    payload->p = b + header;
    payload->n = (size_t)size - header;
    *pos += (size_t)size;
    return 1;
}

static int child(Span s, uint32_t type, Span *out) {
    size_t pos = 0;
    uint32_t t;
    Span p;
    while (nextBox(s, &pos, &t, &p)) {
        if (t == type) { *out = p; return 1; }
    }
    return 0;
}

/* The first box of the type in document order, looking into moov, trak and udta. */
static int findMaker(Span s, uint32_t type, Span *out) {
    size_t pos = 0;
    uint32_t t;
    Span p;
    while (nextBox(s, &pos, &t, &p)) {
        if (t == type) { *out = p; return 1; }
        if ((t == FOURCC('m', 'o', 'o', 'v') || t == FOURCC('t', 'r', 'a', 'k') || t == FOURCC('u', 'd', 't', 'a'))
            && findMaker(p, type, out)) return 1;
    }
    return 0;
}

/* Reads the top-level moov box of the file into memory. */
static uint8_t *readMoov(FILE *f, size_t *len) {
    uint8_t h[16];
    long long pos = 0;
    for (;;) {
        if (fseeko(f, pos, SEEK_SET) != 0 || fread(h, 1, 8, f) != 8) return NULL;
        uint64_t size = be32(h);
        int header = 8;
        if (size == 1) {
            if (fread(h + 8, 1, 8, f) != 8) return NULL;
            size = be64(h + 8);
            header = 16;
        }
        if (be32(h + 4) == FOURCC('m', 'o', 'o', 'v')) {
            if (size == 0 || size < (uint64_t)header || size > (64u << 20)) return NULL;
            uint8_t *moov = malloc((size_t)size - header);
            if (moov == NULL || fread(moov, 1, (size_t)size - header, f) != (size_t)size - header) { free(moov); return NULL; }
            *len = (size_t)size - header;
            return moov;
        }
        if (size < (uint64_t)header) return NULL;
        pos += (long long)size;
    }
}

typedef struct {
    Span stbl;
    uint32_t format;           /* sample entry type */
    int channels, bits, rate, little, isFloat, spatial;
} Sound;

/* The sound tracks' first sample entries, up to max; returns how many. */
static int soundTracks(Span moov, Sound *out, int max) {
    size_t pos = 0;
    uint32_t t;
    Span trak, mdia, hdlr, minf, stbl, stsd;
    int n = 0;
    while (n < max && nextBox(moov, &pos, &t, &trak)) {
        if (t != FOURCC('t', 'r', 'a', 'k')) continue;
        if (!child(trak, FOURCC('m', 'd', 'i', 'a'), &mdia) || !child(mdia, FOURCC('h', 'd', 'l', 'r'), &hdlr)
            || hdlr.n < 12 || be32(hdlr.p + 8) != FOURCC('s', 'o', 'u', 'n')) continue;
        if (!child(mdia, FOURCC('m', 'i', 'n', 'f'), &minf) || !child(minf, FOURCC('s', 't', 'b', 'l'), &stbl)
            || !child(stbl, FOURCC('s', 't', 's', 'd'), &stsd) || stsd.n < 8 + 36) continue;
        Span entries = { stsd.p + 8, stsd.n - 8 }, entry;
        size_t epos = 0;
        uint32_t format;
        if (!nextBox(entries, &epos, &format, &entry) || entry.n < 28) continue;
        Sound *s = &out[n++];
        memset(s, 0, sizeof *s);
        s->stbl = stbl;
        s->format = format;
        int version = (int)be16(entry.p + 8);
        s->channels = (int)be16(entry.p + 16);
        s->bits = (int)be16(entry.p + 18);
        s->rate = (int)(be32(entry.p + 24) >> 16);
        size_t extra = 28;
        if (version == 1) extra += 16;
        if (version == 2 && entry.n >= 28 + 36) {
            /* QuickTime sound description v2: rate (double), channels, bits, flags follow */
            union { uint64_t u; double d; } r = { be64(entry.p + 32) };
            s->rate = (int)r.d;
            s->channels = (int)be32(entry.p + 40);
            s->bits = (int)be32(entry.p + 48);
            uint32_t flags = be32(entry.p + 52);
            s->isFloat = flags & 1;
            s->little = !(flags & 2);
            extra += 36;
        }
        if (format == FOURCC('s', 'o', 'w', 't')) s->little = 1;
        if (extra <= entry.n) {
            Span boxes = { entry.p + extra, entry.n - extra }, p;
            if (child(boxes, FOURCC('S', 'A', '3', 'D'), &p)) s->spatial = 1;
            if (format == FOURCC('i', 'p', 'c', 'm') && child(boxes, FOURCC('p', 'c', 'm', 'C'), &p) && p.n >= 6) {
                s->little = p.p[4] & 1;
                s->bits = p.p[5];
            }
        }
        if (s->channels == 4) s->spatial = 1;
    }
    return n;
}

/* A sensor record box: the header's count, rate, unit size and order, and the records. */
static int sensorRecords(Span box, uint32_t *count, int *rate, uint32_t *unit, int *little, const uint8_t **records) {
    if (box.n < 16) return 0;
    *little = be16(box.p + 8) == 0x2301;
    *count = rd32(box.p, *little);
    *rate = (int16_t)rd16(box.p + 4, *little);
    *unit = rd16(box.p + 6, *little);
    *records = box.p + 16;
    if (*unit == 0) return 0;
    uint32_t fit = (uint32_t)((box.n - 16) / *unit);
    if (*count > fit) *count = fit;
    return *count > 0;
}

static float toFloat(uint32_t bits) {
    union { uint32_t u; float f; } v = { bits };
    return v.f;
}

/* The zenith flag of the RMKN box's receptor IFD, or 0. */
static int zenithAdjusted(Span tiff) {
    if (tiff.n < 8) return 0;
    int little = tiff.p[0] == 'I';
    const uint8_t *t = tiff.p;
    /* an IFD's entry with the tag: its 4-byte value field's offset, or 0 */
#define FIND(ifd, tag, out) do {                                                   \
        out = 0;                                                                  \
        if ((ifd) + 2 <= tiff.n) {                                                \
            uint32_t num_ = rd16(t + (ifd), little);                              \
            for (uint32_t i_ = 0; i_ < num_ && (ifd) + 2 + 12 * (i_ + 1) <= tiff.n; i_++) { \
                size_t e_ = (ifd) + 2 + 12 * i_;                                  \
                if (rd16(t + e_, little) == (tag)) { out = e_ + 8; break; }       \
            }                                                                     \
        }                                                                         \
    } while (0)
    size_t v;
    FIND((size_t)8, 0x8769, v);
    if (v == 0) return 0;
    size_t exif = rd32(t + v, little);
    FIND(exif, 0x927c, v);
    if (v == 0) return 0;
    size_t maker = (size_t)rd32(t + v, little) + 8;
    FIND(maker, 0x4001, v);
    if (v == 0) return 0;
    size_t receptor = rd32(t + v, little);
    FIND(receptor, 0x0007, v);
#undef FIND
    return v != 0 && rd16(t + v, little) != 0;
}

static void setString(JNIEnv *env, jobject info, jclass cls, const char *name, const char *value) {
    jstring s = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"), s);
}

JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeGet360AudioInfo(JNIEnv *env, jclass clazz, jstring in, jobject info) {
    if (in == NULL || info == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, in, NULL);
    FILE *f = fopen(path, "rb");
    size_t len = 0;
    uint8_t *moovData = f != NULL ? readMoov(f, &len) : NULL;
    if (f != NULL) fclose(f);
    jclass cls = (*env)->GetObjectClass(env, info);
    setString(env, info, cls, "mFilePath", path);
    (*env)->ReleaseStringUTFChars(env, in, path);
    if (moovData == NULL) return JNI_FALSE;
    Span moov = { moovData, len }, box;

    Sound sounds[4];
    int n = soundTracks(moov, sounds, 4), spatial = 0;
    for (int i = 0; i < n; i++) spatial |= sounds[i].spatial;
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, cls, "hasAudio360", "Z"), spatial ? JNI_TRUE : JNI_FALSE);

    char model[64] = "";
    if (findMaker(moov, FOURCC('M', 'O', 'D', 'L'), &box)) {
        size_t k = 0;
        for (size_t i = 0; i < box.n && k < sizeof model - 1; i++) {
            if (box.p[i] >= 0x20 && box.p[i] < 0x7f) model[k++] = (char)box.p[i];
        }
        while (k > 0 && model[k - 1] == ' ') k--;
        model[k] = 0;
    }
    setString(env, info, cls, "mModel", model[0] ? model : NULL);

    int adjusted = findMaker(moov, FOURCC('R', 'M', 'K', 'N'), &box) && zenithAdjusted(box);
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, cls, "mIsAdjZenith", "Z"), adjusted ? JNI_TRUE : JNI_FALSE);

    uint32_t count, unit;
    int rate, little;
    const uint8_t *rec;
    jfloatArray quaternion = NULL;
    if (findMaker(moov, FOURCC('R', 'D', 'T', 'H'), &box) && sensorRecords(box, &count, &rate, &unit, &little, &rec)
        && unit >= 16) {
        quaternion = (*env)->NewFloatArray(env, (jsize)count * 4);
        for (uint32_t i = 0; quaternion != NULL && i < count; i++) {
            jfloat q[4];
            for (int c = 0; c < 4; c++) q[c] = toFloat(rd32(rec + (size_t)i * unit + 4 * c, little));
            (*env)->SetFloatArrayRegion(env, quaternion, (jsize)i * 4, 4, q);
        }
    }
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "mQuaternion", "[F"), quaternion);

    jshortArray correction = NULL;
    if (findMaker(moov, FOURCC('R', 'D', 'T', 'D'), &box) && sensorRecords(box, &count, &rate, &unit, &little, &rec)
        && unit >= 6) {
        /* one x, y, z triple per 1/30 s */
        uint32_t frames = rate > 0 ? (uint32_t)(((uint64_t)count * 30 + (uint32_t)rate - 1) / (uint32_t)rate) : count;
        correction = (*env)->NewShortArray(env, (jsize)frames * 3);
        for (uint32_t fr = 0; correction != NULL && fr < frames; fr++) {
            uint32_t i = rate > 0 ? (uint32_t)((uint64_t)fr * (uint32_t)rate / 30) : fr;
            if (i >= count) i = count - 1;
            jshort xyz[3];
            for (int c = 0; c < 3; c++) xyz[c] = (jshort)rd16(rec + (size_t)i * unit + 2 * c, little);
            (*env)->SetShortArrayRegion(env, correction, (jsize)fr * 3, 3, xyz);
        }
    }
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "mTopBottomCorrection", "[S"), correction);
    free(moovData);
    return JNI_TRUE;
}

/* The sample table's chunks: offsets and byte sizes; returns the count, or -1. */
static long chunks(const Sound *s, uint64_t **offsets, uint64_t **sizes) {
    Span stco, stsc, stsz;
    int wide = 0;
    if (!child(s->stbl, FOURCC('s', 't', 'c', 'o'), &stco)) {
        if (!child(s->stbl, FOURCC('c', 'o', '6', '4'), &stco)) return -1;
        wide = 1;
    }
    if (!child(s->stbl, FOURCC('s', 't', 's', 'c'), &stsc) || !child(s->stbl, FOURCC('s', 't', 's', 'z'), &stsz)
        || stco.n < 8 || stsc.n < 8 || stsz.n < 12) return -1;
    uint32_t nChunks = be32(stco.p + 4), nRuns = be32(stsc.p + 4);
    uint32_t sampleSize = be32(stsz.p + 4), nSamples = be32(stsz.p + 8);
    if ((uint64_t)nChunks * (wide ? 8 : 4) + 8 > stco.n || (uint64_t)nRuns * 12 + 8 > stsc.n
        || (sampleSize == 0 && (uint64_t)nSamples * 4 + 12 > stsz.n)) return -1;
    size_t frameBytes = (size_t)s->channels * (size_t)s->bits / 8;
    *offsets = malloc(sizeof(uint64_t) * (nChunks + 1));
    *sizes = calloc(nChunks + 1, sizeof(uint64_t));
    if (*offsets == NULL || *sizes == NULL) return -1;
    uint32_t sample = 0;
    for (uint32_t c = 0; c < nChunks; c++) {
        (*offsets)[c] = wide ? be64(stco.p + 8 + 8 * (size_t)c) : be32(stco.p + 8 + 4 * (size_t)c);
        uint32_t perChunk = 0;
        for (uint32_t r = 0; r < nRuns; r++) {
            if (be32(stsc.p + 8 + 12 * (size_t)r) <= c + 1) perChunk = be32(stsc.p + 12 + 12 * (size_t)r);
        }
        for (uint32_t k = 0; k < perChunk && sample < nSamples; k++, sample++) {
            if (sampleSize == 0) (*sizes)[c] += be32(stsz.p + 12 + 4 * (size_t)sample);
            /* QuickTime PCM counts one "sample" of size 1 per frame */
            else (*sizes)[c] += sampleSize == 1 ? frameBytes : sampleSize;
        }
    }
    return nChunks;
}

static void put32le(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeExortWavFrom360Mp4(JNIEnv *env, jclass clazz, jstring in, jstring out) {
    if (in == NULL || out == NULL) return JNI_FALSE;
    const char *inPath = (*env)->GetStringUTFChars(env, in, NULL);
    FILE *f = fopen(inPath, "rb");
    (*env)->ReleaseStringUTFChars(env, in, inPath);
    if (f == NULL) return JNI_FALSE;
    size_t len = 0;
    uint8_t *moovData = readMoov(f, &len);
    Sound sounds[4];
    int n = moovData != NULL ? soundTracks((Span){ moovData, len }, sounds, 4) : 0, pick = -1;
    for (int i = 0; i < n && pick < 0; i++) if (sounds[i].spatial) pick = i;
    if (pick < 0 && n > 0) pick = 0;
    Sound *s = pick >= 0 ? &sounds[pick] : NULL;
    int pcm = s != NULL && (s->format == FOURCC('s', 'o', 'w', 't') || s->format == FOURCC('t', 'w', 'o', 's')
                            || s->format == FOURCC('l', 'p', 'c', 'm') || s->format == FOURCC('i', 'p', 'c', 'm'))
              && !s->isFloat && s->channels > 0 && (s->bits == 16 || s->bits == 24 || s->bits == 32);
    uint64_t *offsets = NULL, *sizes = NULL;
    long nChunks = pcm ? chunks(s, &offsets, &sizes) : -1;
    jboolean ok = JNI_FALSE;
    FILE *w = NULL;
    if (nChunks >= 0) {
        const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);
        w = fopen(outPath, "wb");
        (*env)->ReleaseStringUTFChars(env, out, outPath);
    }
    if (w != NULL) {
        int bytes = s->bits / 8;
        uint64_t total = 0;
        uint8_t header[44] = "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0";
        header[22] = (uint8_t)s->channels; header[23] = (uint8_t)(s->channels >> 8);
        put32le(header + 24, (uint32_t)s->rate);
        put32le(header + 28, (uint32_t)(s->rate * s->channels * bytes));
        header[32] = (uint8_t)(s->channels * bytes); header[33] = 0;
        header[34] = (uint8_t)s->bits; header[35] = 0;
        memcpy(header + 36, "data", 4);
        ok = fwrite(header, 1, 44, w) == 44;
        uint8_t *buf = NULL;
        for (long c = 0; ok && c < nChunks; c++) {
            size_t size = (size_t)sizes[c] - (size_t)sizes[c] % (size_t)bytes;
            uint8_t *grown = realloc(buf, size ? size : 1);
            if (grown == NULL) { ok = JNI_FALSE; break; }
            buf = grown;
            if (fseeko(f, (off_t)offsets[c], SEEK_SET) != 0 || fread(buf, 1, size, f) != size) { ok = JNI_FALSE; break; }
            if (!s->little) {
                for (size_t i = 0; i < size; i += (size_t)bytes) {
                    for (int a = 0, b = bytes - 1; a < b; a++, b--) { uint8_t tmp = buf[i + a]; buf[i + a] = buf[i + b]; buf[i + b] = tmp; }
                }
            }
            ok = fwrite(buf, 1, size, w) == size;
            total += size;
        }
        free(buf);
        if (ok && total <= 0xffffffffu - 36) {
            put32le(header + 4, (uint32_t)(36 + total));
            put32le(header + 40, (uint32_t)total);
            ok = fseeko(w, 0, SEEK_SET) == 0 && fwrite(header, 1, 44, w) == 44;
        } else {
            ok = JNI_FALSE;
        }
        if (fclose(w) != 0) ok = JNI_FALSE;
    }
    fclose(f);
    free(moovData); free(offsets); free(sizes);
    return ok;
}
