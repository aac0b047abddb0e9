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

/* The RDTD gravity records as x, y, z shorts, one triple per 1/30 s; NULL when there are none. */
static jshortArray topBottomCorrection(JNIEnv *env, Span moov) {
    Span box;
    uint32_t count, unit;
    int rate, little;
    const uint8_t *rec;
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
    return correction;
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

    jshortArray correction = topBottomCorrection(env, moov);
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

/*
 * Metadata injection: each of these rewrites a finished MP4 (the "target", e.g. the app's own
 * export) into a new file, with its movie box rebuilt and moved to the end of the file:
 *  - the spherical video XMP (Spherical Video V1: a uuid box ffcc8263-f855-4a93-8814-587a02521fdd
 *    in the video track) with the stitching software, the timestamp (seconds since the epoch: the
 *    callers pass it as "duration") and, where known, the panorama size;
 *  - the camera's boxes of the source movie's udta (MODL, RMKN; the RDTH and RDTD sensor records
 *    where asked for), so get360AudioInfo reads the same camera back from the output;
 *  - a spatial audio (SA3D) box in the target's sound track when the source's sound was spatial
 *    and the target's sound track keeps its channel count;
 *  - for the 360 audio injections, a new sound track of linear PCM (sowt) from a WAV file (as
 *    nativeExortWavFrom360Mp4 writes it) marked with SA3D, appended after the target's data.
 * Chunk offsets of the target's tracks are moved with the data. All return false on any error.
 */

static const uint8_t SPHERICAL_UUID[16] = {
    0xff, 0xcc, 0x82, 0x63, 0xf8, 0x55, 0x4a, 0x93, 0x88, 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, 0xdd
};

typedef struct { uint8_t *p; size_t n, cap; int fail; } Buf;

static void put(Buf *b, const void *data, size_t n) {
    if (b->fail) return;
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        while (cap < b->n + n) cap *= 2;
        uint8_t *p = realloc(b->p, cap);
        if (p == NULL) { b->fail = 1; return; }
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, data, n);
    b->n += n;
}

static void putBe32(Buf *b, uint32_t v) {
    uint8_t x[4] = { (uint8_t)(v >> 24), (uint8_t)(v >> 16), (uint8_t)(v >> 8), (uint8_t)v };
    put(b, x, 4);
}

static void putBe16(Buf *b, uint32_t v) {
    uint8_t x[2] = { (uint8_t)(v >> 8), (uint8_t)v };
    put(b, x, 2);
}

static void putZeros(Buf *b, size_t n) {
    static const uint8_t zeros[64];
    while (n > 0) { size_t k = n < sizeof zeros ? n : sizeof zeros; put(b, zeros, k); n -= k; }
}

static void setBe32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

/* Starts a box; boxEnd writes its size. */
static size_t boxStart(Buf *b, uint32_t type) {
    size_t at = b->n;
    putBe32(b, 0);
    putBe32(b, type);
    return at;
}

static void boxEnd(Buf *b, size_t at) {
    if (!b->fail) setBe32(b->p + at, (uint32_t)(b->n - at));
}

static void copyBox(Buf *b, uint32_t type, Span payload) {
    size_t at = boxStart(b, type);
    put(b, payload.p, payload.n);
    boxEnd(b, at);
}

static uint32_t trakHandler(Span trak) {
    Span mdia, hdlr;
    if (!child(trak, FOURCC('m', 'd', 'i', 'a'), &mdia) || !child(mdia, FOURCC('h', 'd', 'l', 'r'), &hdlr)
        || hdlr.n < 12) return 0;
    return be32(hdlr.p + 8);
}

#define MAX_CAMERA_BOXES 4

typedef struct {
    const char *xmp;                 /* spherical XMP for the video track, or NULL */
    int sa3dChannels;                /* SA3D for the target's sound track with this many channels, or 0 */
    int cameraCount;                 /* source udta boxes to put into the output's udta */
    uint32_t cameraTypes[MAX_CAMERA_BOXES];
    Span cameraBoxes[MAX_CAMERA_BOXES];
    Buf extraTrak;                   /* a whole trak box to add, or empty */
    uint32_t extraTrackId;
} Inject;

/* The SA3D box of a first-order (or higher) ambisonic track: ACN order, SN3D normalization. */
static void putSA3D(Buf *b, int channels) {
    uint32_t order = 0;
    while ((order + 1) * (order + 1) < (uint32_t)channels) order++;
    size_t at = boxStart(b, FOURCC('S', 'A', '3', 'D'));
    putBe16(b, 0);                   /* version, ambisonic type (periphonic) */
    putBe32(b, order);
    putBe16(b, 0);                   /* channel ordering ACN, normalization SN3D */
    putBe32(b, (uint32_t)channels);
    for (int i = 0; i < channels; i++) putBe32(b, (uint32_t)i);
    boxEnd(b, at);
}

static int isAmbisonic(int channels) {
    for (int order = 1; order <= 4; order++) if ((order + 1) * (order + 1) == channels) return 1;
    return 0;
}

/* Bytes before a sample entry's child boxes. */
static size_t entryPrefix(Span entry) {
    size_t prefix = 28;
    if (entry.n >= 10 && be16(entry.p + 8) == 1) prefix += 16;
    if (entry.n >= 10 && be16(entry.p + 8) == 2) prefix += 36;
    return prefix < entry.n ? prefix : entry.n;
}

/*
 * Copies a box of the sound track's path (depth 0 trak, 1 mdia, 2 minf, 3 stbl, 4 stsd, 5 its
 * first sample entry), the sample entry getting a new SA3D box.
 */
static void writeSoundPath(Buf *b, Span s, size_t prefix, int depth, int channels) {
    static const uint32_t path[4] = {
        FOURCC('m', 'd', 'i', 'a'), FOURCC('m', 'i', 'n', 'f'), FOURCC('s', 't', 'b', 'l'), FOURCC('s', 't', 's', 'd')
    };
    if (prefix > s.n) prefix = s.n;
    put(b, s.p, prefix);
    Span body = { s.p + prefix, s.n - prefix }, p;
    size_t pos = 0;
    uint32_t t;
    int first = 1;
    while (nextBox(body, &pos, &t, &p)) {
        if (depth == 5 && t == FOURCC('S', 'A', '3', 'D')) continue;
        if (depth < 4 && t == path[depth]) {
            size_t at = boxStart(b, t);
            writeSoundPath(b, p, t == FOURCC('s', 't', 's', 'd') ? 8 : 0, depth + 1, channels);
            boxEnd(b, at);
        } else if (depth == 4 && first) {
            size_t at = boxStart(b, t);
            writeSoundPath(b, p, entryPrefix(p), 5, channels);
            boxEnd(b, at);
        } else {
            copyBox(b, t, p);
        }
        if (depth == 4) first = 0;
    }
    if (depth == 5) putSA3D(b, channels);
    put(b, body.p + pos, body.n - pos);      /* a terminator or padding after the boxes */
}

static void writeTrak(Buf *b, Span trak, const Inject *in, int *soundDone) {
    uint32_t handler = trakHandler(trak);
    size_t at = boxStart(b, FOURCC('t', 'r', 'a', 'k'));
    if (handler == FOURCC('s', 'o', 'u', 'n') && in->sa3dChannels > 0 && !*soundDone) {
        *soundDone = 1;
        writeSoundPath(b, trak, 0, 0, in->sa3dChannels);
    } else {
        size_t pos = 0;
        uint32_t t;
        Span p;
        while (nextBox(trak, &pos, &t, &p)) {
            if (handler == FOURCC('v', 'i', 'd', 'e') && in->xmp != NULL && t == FOURCC('u', 'u', 'i', 'd')
                && p.n >= 16 && memcmp(p.p, SPHERICAL_UUID, 16) == 0) continue;
            copyBox(b, t, p);
        }
        if (handler == FOURCC('v', 'i', 'd', 'e') && in->xmp != NULL) {
            size_t u = boxStart(b, FOURCC('u', 'u', 'i', 'd'));
            put(b, SPHERICAL_UUID, 16);
            put(b, in->xmp, strlen(in->xmp));
            boxEnd(b, u);
        }
    }
    boxEnd(b, at);
}

static void writeUdta(Buf *b, Span udta, const Inject *in) {
    size_t at = boxStart(b, FOURCC('u', 'd', 't', 'a'));
    size_t pos = 0;
    uint32_t t;
    Span p;
    while (nextBox(udta, &pos, &t, &p)) {
        int replaced = 0;
        for (int i = 0; i < in->cameraCount; i++) replaced |= in->cameraTypes[i] == t;
        if (!replaced) copyBox(b, t, p);
    }
    for (int i = 0; i < in->cameraCount; i++) copyBox(b, in->cameraTypes[i], in->cameraBoxes[i]);
    boxEnd(b, at);
}

/* The new movie box's payload. */
static void writeMoov(Buf *b, Span moov, const Inject *in) {
    size_t pos = 0;
    uint32_t t;
    Span p;
    int soundDone = 0, hasUdta = 0;
    while (nextBox(moov, &pos, &t, &p)) {
        if (t == FOURCC('t', 'r', 'a', 'k')) {
            writeTrak(b, p, in, &soundDone);
        } else if (t == FOURCC('u', 'd', 't', 'a')) {
            hasUdta = 1;
            writeUdta(b, p, in);
        } else if (t == FOURCC('m', 'v', 'h', 'd') && in->extraTrak.n > 0 && p.n >= 4) {
            copyBox(b, t, p);
            if (!b->fail) setBe32(b->p + b->n - 4, in->extraTrackId + 1);   /* next_track_ID */
        } else {
            copyBox(b, t, p);
        }
    }
    if (!hasUdta && in->cameraCount > 0) writeUdta(b, (Span){ NULL, 0 }, in);
    put(b, in->extraTrak.p, in->extraTrak.n);
}

/* Moves the chunk offsets of every track that point past the removed movie box. */
static int shiftOffsets(uint8_t *moov, size_t n, uint64_t moovPos, uint64_t removed) {
    Span s = { moov, n }, trak, mdia, minf, stbl;
    size_t pos = 0;
    uint32_t t;
    while (nextBox(s, &pos, &t, &trak)) {
        if (t != FOURCC('t', 'r', 'a', 'k') || !child(trak, FOURCC('m', 'd', 'i', 'a'), &mdia)
            || !child(mdia, FOURCC('m', 'i', 'n', 'f'), &minf) || !child(minf, FOURCC('s', 't', 'b', 'l'), &stbl)) continue;
        Span co;
        int wide = 0;
        if (!child(stbl, FOURCC('s', 't', 'c', 'o'), &co)) {
            if (!child(stbl, FOURCC('c', 'o', '6', '4'), &co)) continue;
            wide = 1;
        }
        if (co.n < 8) return 0;
        uint32_t count = be32(co.p + 4);
        if ((uint64_t)count * (wide ? 8 : 4) + 8 > co.n) return 0;
        uint8_t *e = (uint8_t *)co.p + 8;
        for (uint32_t i = 0; i < count; i++) {
            if (wide) {
                uint64_t v = be64(e + 8 * (size_t)i);
                if (v > moovPos) { v -= removed; setBe32(e + 8 * (size_t)i, (uint32_t)(v >> 32)); setBe32(e + 8 * (size_t)i + 4, (uint32_t)v); }
            } else {
                uint32_t v = be32(e + 4 * (size_t)i);
                if (v > moovPos) setBe32(e + 4 * (size_t)i, (uint32_t)(v - removed));
            }
        }
    }
    return 1;
}

typedef struct {
    uint8_t *moov;       /* the movie box's payload */
    size_t moovLen;
    uint64_t moovPos;    /* where the movie box starts, and its whole size */
    uint64_t moovSize;
    uint64_t fileSize;
} Movie;

static int openMovie(const char *path, FILE **f, Movie *m) {
    memset(m, 0, sizeof *m);
    *f = path != NULL ? fopen(path, "rb") : NULL;
    if (*f == NULL) return 0;
    uint8_t h[16];
    uint64_t pos = 0;
    fseeko(*f, 0, SEEK_END);
    m->fileSize = (uint64_t)ftello(*f);
    while (pos + 8 <= m->fileSize) {
        if (fseeko(*f, (off_t)pos, SEEK_SET) != 0 || fread(h, 1, 8, *f) != 8) break;
        uint64_t size = be32(h);
        int header = 8;
        if (size == 1) {
            if (fread(h + 8, 1, 8, *f) != 8) break;
            size = be64(h + 8);
            header = 16;
        } else if (size == 0) {
            size = m->fileSize - pos;
        }
        if (size < (uint64_t)header || size > m->fileSize - pos) break;
        if (be32(h + 4) == FOURCC('m', 'o', 'o', 'v') && m->moov == NULL && size - header <= (64u << 20)) {
            m->moovLen = (size_t)(size - header);
            m->moov = malloc(m->moovLen ? m->moovLen : 1);
            if (m->moov == NULL || fread(m->moov, 1, m->moovLen, *f) != m->moovLen) { free(m->moov); m->moov = NULL; break; }
            m->moovPos = pos;
            m->moovSize = size;
        }
        pos += size;
    }
    if (m->moov == NULL) { fclose(*f); *f = NULL; return 0; }
    return 1;
}

static int copyRange(FILE *from, uint64_t pos, uint64_t len, FILE *to) {
    uint8_t buf[1 << 16];
    if (fseeko(from, (off_t)pos, SEEK_SET) != 0) return 0;
    while (len > 0) {
        size_t k = len < sizeof buf ? (size_t)len : sizeof buf;
        if (fread(buf, 1, k, from) != k || fwrite(buf, 1, k, to) != k) return 0;
        len -= k;
    }
    return 1;
}

/*
 * Writes out: the target's boxes but its movie box, then pcm bytes of the pcm file from pcmPos
 * in a new mdat (when pcmLen > 0), then the rebuilt movie box. The extra track's chunk offset
 * (its stco entry at extraOffsetAt in in->extraTrak) is set to where the PCM lands.
 */
static int rewriteMovie(FILE *target, Movie *m, Inject *in, FILE *pcm, uint64_t pcmPos, uint64_t pcmLen,
                        size_t extraOffsetAt, const char *outPath) {
    FILE *w = fopen(outPath, "wb");
    if (w == NULL) return 0;
    int ok = 1;
    uint64_t pos = 0, written = 0;
    uint8_t h[16];
    while (ok && pos + 8 <= m->fileSize) {
        if (fseeko(target, (off_t)pos, SEEK_SET) != 0 || fread(h, 1, 8, target) != 8) { ok = 0; break; }
        uint64_t size = be32(h);
        if (size == 1) {
            if (fread(h + 8, 1, 8, target) != 8) { ok = 0; break; }
            size = be64(h + 8);
        } else if (size == 0) {
            /* a box "to the end of the file" gets its real size, as more boxes follow now */
            size = m->fileSize - pos;
            if (size > 0xffffffffu) { ok = 0; break; }
            setBe32(h, (uint32_t)size);
            ok = fwrite(h, 1, 8, w) == 8 && copyRange(target, pos + 8, size - 8, w);
            written += size;
            pos += size;
            continue;
        }
        if (size < 8 || size > m->fileSize - pos) break;
        if (pos != m->moovPos) {
            ok = copyRange(target, pos, size, w);
            written += size;
        }
        pos += size;
    }
    if (ok && pcmLen > 0) {
        uint64_t dataPos = written + (pcmLen + 8 > 0xffffffffu ? 16 : 8);
        if (pcmLen + 8 > 0xffffffffu) {
            uint8_t large[16] = { 0, 0, 0, 1, 'm', 'd', 'a', 't' };
            setBe32(large + 8, (uint32_t)((pcmLen + 16) >> 32));
            setBe32(large + 12, (uint32_t)(pcmLen + 16));
            ok = fwrite(large, 1, 16, w) == 16;
        } else {
            uint8_t small[8] = { 0, 0, 0, 0, 'm', 'd', 'a', 't' };
            setBe32(small, (uint32_t)(pcmLen + 8));
            ok = fwrite(small, 1, 8, w) == 8;
        }
        ok = ok && dataPos <= 0xffffffffu && copyRange(pcm, pcmPos, pcmLen, w);
        if (ok) setBe32(in->extraTrak.p + extraOffsetAt, (uint32_t)dataPos);
    }
    Buf moov = { 0 };
    if (ok) {
        size_t at = boxStart(&moov, FOURCC('m', 'o', 'o', 'v'));
        writeMoov(&moov, (Span){ m->moov, m->moovLen }, in);
        boxEnd(&moov, at);
        ok = !moov.fail && shiftOffsets(moov.p + 8, moov.n - 8 - in->extraTrak.n, m->moovPos, m->moovSize)
             && fwrite(moov.p, 1, moov.n, w) == moov.n;
    }
    free(moov.p);
    if (fclose(w) != 0) ok = 0;
    if (!ok) remove(outPath);
    return ok;
}

static void putXmlText(Buf *b, const char *s) {
    for (; s != NULL && *s; s++) {
        if (*s == '&') put(b, "&amp;", 5);
        else if (*s == '<') put(b, "&lt;", 4);
        else if (*s == '>') put(b, "&gt;", 4);
        else put(b, s, 1);
    }
}

/* The Spherical Video V1 XMP text; width and height 0 leave the panorama size out. */
static char *sphericalXmp(const char *stitcher, long long timestamp, uint32_t width, uint32_t height) {
    Buf b = { 0 };
    char line[256];
    const char *head = "<?xml version=\"1.0\"?><rdf:SphericalVideo\n"
        "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
        "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
        "<GSpherical:Spherical>true</GSpherical:Spherical>"
        "<GSpherical:Stitched>true</GSpherical:Stitched>"
        "<GSpherical:StitchingSoftware>";
    put(&b, head, strlen(head));
    putXmlText(&b, stitcher);
    snprintf(line, sizeof line, "</GSpherical:StitchingSoftware>"
             "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
             "<GSpherical:Timestamp>%lld</GSpherical:Timestamp>", timestamp);
    put(&b, line, strlen(line));
    if (width > 0 && height > 0) {
        snprintf(line, sizeof line, "<GSpherical:FullPanoWidthPixels>%u</GSpherical:FullPanoWidthPixels>"
                 "<GSpherical:FullPanoHeightPixels>%u</GSpherical:FullPanoHeightPixels>", width, height);
        put(&b, line, strlen(line));
        snprintf(line, sizeof line, "<GSpherical:CroppedAreaImageWidthPixels>%u</GSpherical:CroppedAreaImageWidthPixels>"
                 "<GSpherical:CroppedAreaImageHeightPixels>%u</GSpherical:CroppedAreaImageHeightPixels>", width, height);
        put(&b, line, strlen(line));
        const char *left = "<GSpherical:CroppedAreaLeftPixels>0</GSpherical:CroppedAreaLeftPixels>"
                           "<GSpherical:CroppedAreaTopPixels>0</GSpherical:CroppedAreaTopPixels>";
        put(&b, left, strlen(left));
    }
    const char *tail = "</rdf:SphericalVideo>";
    put(&b, tail, strlen(tail) + 1);
    if (b.fail) { free(b.p); return NULL; }
    return (char *)b.p;
}

/* The size of the first video track (its tkhd width and height). */
static void videoSize(Span moov, uint32_t *width, uint32_t *height) {
    size_t pos = 0;
    uint32_t t;
    Span trak, tkhd;
    *width = *height = 0;
    while (nextBox(moov, &pos, &t, &trak)) {
        if (t == FOURCC('t', 'r', 'a', 'k') && trakHandler(trak) == FOURCC('v', 'i', 'd', 'e')
            && child(trak, FOURCC('t', 'k', 'h', 'd'), &tkhd) && tkhd.n >= 84) {
            *width = be32(tkhd.p + tkhd.n - 8) >> 16;
            *height = be32(tkhd.p + tkhd.n - 4) >> 16;
            return;
        }
    }
}

/* The source's camera boxes and spatial sound, as far as the target can take them. */
static void fromSource(Inject *in, Span source, Span target, int sensors3dof, int gravity) {
    static const uint32_t types[4] = {
        FOURCC('M', 'O', 'D', 'L'), FOURCC('R', 'M', 'K', 'N'), FOURCC('R', 'D', 'T', 'H'), FOURCC('R', 'D', 'T', 'D')
    };
    Span box;
    for (int i = 0; i < 4; i++) {
        if ((i == 2 && !sensors3dof) || (i == 3 && !gravity)) continue;
        if (findMaker(source, types[i], &box)) {
            in->cameraTypes[in->cameraCount] = types[i];
            in->cameraBoxes[in->cameraCount++] = box;
        }
    }
    Sound src[4], dst[1];
    int n = soundTracks(source, src, 4), spatial = 0;
    for (int i = 0; i < n; i++) if (src[i].spatial) spatial = src[i].channels;
    if (spatial > 0 && soundTracks(target, dst, 1) == 1 && dst[0].channels == spatial && isAmbisonic(spatial)) {
        in->sa3dChannels = spatial;
    }
}

static char *string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = c != NULL ? strdup(c) : NULL;
    if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/*
 * nativeInjectionXmpEx: as nativeInjectionXmp, with the stitched size given (0 takes the
 * target's), the source's RDTH (3-DoF attitude) and RDTD (gravity) records carried when has3dof
 * and hasGForce say the output still matches them, and for a movie stitched in the camera
 * (isIstm) the camera's model as the stitching software.
 */
JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeInjectionXmpEx(JNIEnv *env, jclass clazz, jboolean isIstm, jboolean has3dof,
                                                          jstring in, jstring target, jstring out, jint stitchWidth,
                                                          jint stitchHeight, jlong timestamp, jstring stitcher,
                                                          jboolean hasGForce) {
    char *inPath = string(env, in), *targetPath = string(env, target), *outPath = string(env, out);
    char *software = string(env, stitcher);
    FILE *sf = NULL, *tf = NULL;
    Movie source, movie;
    int hasSource = openMovie(inPath, &sf, &source);
    jboolean ok = JNI_FALSE;
    if (outPath != NULL && openMovie(targetPath, &tf, &movie)) {
        Inject inject = { 0 };
        uint32_t width = stitchWidth > 0 ? (uint32_t)stitchWidth : 0, height = stitchHeight > 0 ? (uint32_t)stitchHeight : 0;
        if (width == 0 || height == 0) videoSize((Span){ movie.moov, movie.moovLen }, &width, &height);
        char model[64] = "";
        Span box;
        if (isIstm && hasSource && findMaker((Span){ source.moov, source.moovLen }, FOURCC('M', 'O', 'D', 'L'), &box)) {
            size_t k = 0;
            for (size_t i = 0; i < box.n && k < sizeof model - 1; i++) {
                if (box.p[i] >= 0x20 && box.p[i] < 0x7f) model[k++] = (char)box.p[i];
            }
            model[k] = 0;
        }
        inject.xmp = sphericalXmp(model[0] ? model : software, (long long)timestamp, width, height);
        if (hasSource) {
            fromSource(&inject, (Span){ source.moov, source.moovLen }, (Span){ movie.moov, movie.moovLen },
                       has3dof, hasGForce);
        }
        ok = inject.xmp != NULL && rewriteMovie(tf, &movie, &inject, NULL, 0, 0, 0, outPath);
        free((void *)inject.xmp);
        fclose(tf);
        free(movie.moov);
    }
    if (sf != NULL) fclose(sf);
    free(source.moov);
    free(inPath); free(targetPath); free(outPath); free(software);
    return ok;
}

/*
 * nativeInjectionXmp: out is target with the spherical XMP (the target's own size), the source's
 * MODL and RMKN boxes and its spatial sound marker. The source may be unreadable: then only the
 * XMP goes in.
 */
JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeInjectionXmp(JNIEnv *env, jclass clazz, jstring in, jstring target,
                                                        jstring out, jlong timestamp, jstring stitcher) {
    return Java_com_pelvilia_utils_Audio360Util_nativeInjectionXmpEx(env, clazz, JNI_FALSE, JNI_FALSE, in, target, out,
                                                                    0, 0, timestamp, stitcher, JNI_FALSE);
}

/* A WAV file's PCM: format, and where the data chunk lies. */
static int readWav(FILE *f, int *channels, int *rate, int *bits, uint64_t *dataPos, uint64_t *dataLen) {
    uint8_t h[12], c[8], fmt[16];
    if (fseeko(f, 0, SEEK_SET) != 0 || fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) return 0;
    uint64_t pos = 12;
    int hasFmt = 0;
    while (fseeko(f, (off_t)pos, SEEK_SET) == 0 && fread(c, 1, 8, f) == 8) {
        uint32_t len = rd32(c + 4, 1);
        if (memcmp(c, "fmt ", 4) == 0 && len >= 16 && fread(fmt, 1, 16, f) == 16) {
            uint32_t format = rd16(fmt, 1);
            if (format != 1 && format != 0xfffe) return 0;
            *channels = (int)rd16(fmt + 2, 1);
            *rate = (int)rd32(fmt + 4, 1);
            *bits = (int)rd16(fmt + 14, 1);
            hasFmt = 1;
        } else if (memcmp(c, "data", 4) == 0 && hasFmt) {
            *dataPos = pos + 8;
            *dataLen = len;
            return 1;
        }
        pos += 8 + (uint64_t)len + (len & 1);
    }
    return 0;
}

/* The trak of a sowt sound track: frames of the given size in one chunk, marked with SA3D. */
static void pcmTrak(Buf *b, uint32_t trackId, int channels, int rate, int bits, uint32_t frames,
                    uint32_t movieTimescale, size_t *offsetAt) {
    static const uint32_t matrix[9] = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
    size_t trak = boxStart(b, FOURCC('t', 'r', 'a', 'k'));
    size_t at = boxStart(b, FOURCC('t', 'k', 'h', 'd'));
    putBe32(b, 7);                                   /* enabled, in movie, in preview */
    putBe32(b, 0); putBe32(b, 0); putBe32(b, trackId); putBe32(b, 0);
    putBe32(b, (uint32_t)((uint64_t)frames * movieTimescale / (uint32_t)rate));
    putZeros(b, 8);
    putBe16(b, 0); putBe16(b, 1); putBe16(b, 0x0100); putBe16(b, 0);   /* layer, group, volume */
    for (int i = 0; i < 9; i++) putBe32(b, matrix[i]);
    putBe32(b, 0); putBe32(b, 0);
    boxEnd(b, at);
    size_t mdia = boxStart(b, FOURCC('m', 'd', 'i', 'a'));
    at = boxStart(b, FOURCC('m', 'd', 'h', 'd'));
    putBe32(b, 0); putBe32(b, 0); putBe32(b, 0); putBe32(b, (uint32_t)rate); putBe32(b, frames);
    putBe16(b, 0x55c4); putBe16(b, 0);               /* language "und" */
    boxEnd(b, at);
    at = boxStart(b, FOURCC('h', 'd', 'l', 'r'));
    putBe32(b, 0); putBe32(b, 0); putBe32(b, FOURCC('s', 'o', 'u', 'n')); putZeros(b, 12);
    put(b, "SoundHandler", 13);
    boxEnd(b, at);
    size_t minf = boxStart(b, FOURCC('m', 'i', 'n', 'f'));
    at = boxStart(b, FOURCC('s', 'm', 'h', 'd'));
    putZeros(b, 8);
    boxEnd(b, at);
    size_t dinf = boxStart(b, FOURCC('d', 'i', 'n', 'f'));
    size_t dref = boxStart(b, FOURCC('d', 'r', 'e', 'f'));
    putBe32(b, 0); putBe32(b, 1);
    at = boxStart(b, FOURCC('u', 'r', 'l', ' '));
    putBe32(b, 1);                                   /* data in this file */
    boxEnd(b, at);
    boxEnd(b, dref);
    boxEnd(b, dinf);
    size_t stbl = boxStart(b, FOURCC('s', 't', 'b', 'l'));
    size_t stsd = boxStart(b, FOURCC('s', 't', 's', 'd'));
    putBe32(b, 0); putBe32(b, 1);
    size_t entry = boxStart(b, FOURCC('s', 'o', 'w', 't'));
    putZeros(b, 6); putBe16(b, 1);                   /* data reference 1 */
    putZeros(b, 8);
    putBe16(b, (uint32_t)channels); putBe16(b, (uint32_t)bits); putBe32(b, 0);
    putBe32(b, (uint32_t)rate << 16);
    putSA3D(b, channels);
    boxEnd(b, entry);
    boxEnd(b, stsd);
    at = boxStart(b, FOURCC('s', 't', 't', 's'));
    putBe32(b, 0); putBe32(b, 1); putBe32(b, frames); putBe32(b, 1);
    boxEnd(b, at);
    at = boxStart(b, FOURCC('s', 't', 's', 'c'));
    putBe32(b, 0); putBe32(b, 1); putBe32(b, 1); putBe32(b, frames); putBe32(b, 1);
    boxEnd(b, at);
    at = boxStart(b, FOURCC('s', 't', 's', 'z'));
    putBe32(b, 0); putBe32(b, (uint32_t)(channels * bits / 8)); putBe32(b, frames);
    boxEnd(b, at);
    at = boxStart(b, FOURCC('s', 't', 'c', 'o'));
    putBe32(b, 0); putBe32(b, 1);
    *offsetAt = b->n;
    putBe32(b, 0);
    boxEnd(b, at);
    boxEnd(b, stbl);
    boxEnd(b, minf);
    boxEnd(b, mdia);
    boxEnd(b, trak);
}

/*
 * The 360 audio injections: out is the movie in (with the spherical XMP) and a spatial sound
 * track of the WAV file's PCM, which must have audioCh channels (an ambisonic count) at
 * audioSampleRate. For a cut movie the PCM is cut to the movie's length. isDeleteXMPAudio
 * removes the WAV file after a successful injection.
 */
static jboolean inject360Audio(JNIEnv *env, jstring in, jstring xmpAudio, jstring out, jint audioCh,
                               jint audioSampleRate, jlong timestamp, jstring stitcher, jboolean isDeleteXMPAudio,
                               int cut) {
    char *inPath = string(env, in), *wavPath = string(env, xmpAudio), *outPath = string(env, out);
    char *software = string(env, stitcher);
    FILE *tf = NULL, *wf = wavPath != NULL ? fopen(wavPath, "rb") : NULL;
    Movie movie;
    jboolean ok = JNI_FALSE;
    int channels = 0, rate = 0, bits = 0;
    uint64_t dataPos = 0, dataLen = 0;
    if (wf != NULL && outPath != NULL && readWav(wf, &channels, &rate, &bits, &dataPos, &dataLen)
        && channels == audioCh && rate == audioSampleRate && isAmbisonic(channels) && (bits == 16 || bits == 24)
        && openMovie(inPath, &tf, &movie)) {
        Span moov = { movie.moov, movie.moovLen }, mvhd;
        uint32_t frameBytes = (uint32_t)(channels * bits / 8);
        uint64_t frames = dataLen / frameBytes;
        uint32_t timescale = 1000, nextId = 1;
        uint64_t movieDuration = 0;
        if (child(moov, FOURCC('m', 'v', 'h', 'd'), &mvhd) && mvhd.n >= 100) {
            int v1 = mvhd.p[0] == 1;
            timescale = be32(mvhd.p + (v1 ? 20 : 12));
            movieDuration = v1 ? be64(mvhd.p + 24) : be32(mvhd.p + 16);
            nextId = be32(mvhd.p + mvhd.n - 4);
        }
        if (cut && timescale > 0) {
            uint64_t keep = movieDuration * (uint64_t)rate / timescale;
            if (keep < frames) frames = keep;
        }
        if (frames > 0 && frames <= 0xffffffffu && timescale > 0) {
            Inject inject = { 0 };
            uint32_t width, height;
            size_t offsetAt = 0;
            videoSize(moov, &width, &height);
            inject.xmp = sphericalXmp(software, (long long)timestamp, width, height);
            inject.extraTrackId = nextId;
            pcmTrak(&inject.extraTrak, nextId, channels, rate, bits, (uint32_t)frames, timescale, &offsetAt);
            ok = inject.xmp != NULL && !inject.extraTrak.fail
                 && rewriteMovie(tf, &movie, &inject, wf, dataPos, frames * frameBytes, offsetAt, outPath);
            free((void *)inject.xmp);
            free(inject.extraTrak.p);
        }
        fclose(tf);
        free(movie.moov);
    }
    if (wf != NULL) fclose(wf);
    if (ok && isDeleteXMPAudio) remove(wavPath);
    free(inPath); free(wavPath); free(outPath); free(software);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeInjection360Audio(JNIEnv *env, jclass clazz, jstring in, jstring xmpAudio,
                                                             jstring out, jint audioCh, jint audioSampleRate,
                                                             jlong duration, jstring stitcherVersion,
                                                             jboolean isDeleteXMPAudio) {
    return inject360Audio(env, in, xmpAudio, out, audioCh, audioSampleRate, duration, stitcherVersion, isDeleteXMPAudio, 0);
}

JNIEXPORT jboolean JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeInjection360AudioForCut(JNIEnv *env, jclass clazz, jstring in,
                                                                   jstring xmpAudio, jstring out, jint audioCh,
                                                                   jint audioSampleRate, jlong duration,
                                                                   jstring stitcherVersion, jboolean isDeleteXMPAudio) {
    return inject360Audio(env, in, xmpAudio, out, audioCh, audioSampleRate, duration, stitcherVersion, isDeleteXMPAudio, 1);
}

/* nativeGet360AudioTopBottomCorrection: the movie's gravity table, as get360AudioInfo gives it. */
JNIEXPORT jshortArray JNICALL
Java_com_pelvilia_utils_Audio360Util_nativeGet360AudioTopBottomCorrection(JNIEnv *env, jclass clazz, jstring in) {
    char *path = string(env, in);
    FILE *f = path != NULL ? fopen(path, "rb") : NULL;
    size_t len = 0;
    uint8_t *moov = f != NULL ? readMoov(f, &len) : NULL;
    if (f != NULL) fclose(f);
    jshortArray table = moov != NULL ? topBottomCorrection(env, (Span){ moov, len }) : NULL;
    free(moov);
    free(path);
    return table;
}
