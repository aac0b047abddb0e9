/*
 * com.calnotor.utils.TCGUtil.generateCompositions: the automatic animation's camera path over an
 * equirectangular image, one TCGComposition a frame at 12 frames a second
 * (TCGComposition2ViewPointConvertor gives each 1/12 s).
 *
 * The image is reduced to a GRID_W x GRID_H grid and scored for saliency: each cell's colour
 * distance from the image's mean colour and from its neighbourhood, weighted towards the horizon
 * (cells near the poles cover little of the sphere and mostly hold the sky or the tripod). Up to
 * MAX_POINTS peaks at least MIN_SEPARATION apart become the points of interest. The path opens
 * wide on the first point and zooms in, holds, then pans (eased, along great circles) from point
 * to point in order of longitude, ending on the most salient point, where the last composition
 * repeats LAST_HOLD times.
 *
 * Directions follow the convertor: the view direction (x, y, z) with front (-1, 0, 0) at the
 * image's centre column, longitude growing to the right (y = cos(lat) sin(lon)) and z up. angle is
 * the field of view in degrees across the short side of a view asp times as long; dolly stays 0
 * (a plain perspective view); resolution is the kidsCount the caller passes (half the display's
 * short side); type is 1 while the view rests on a point and 0 while it moves; importance is the
 * point's saliency relative to the strongest (0 while moving).
 * The AssetManager is not needed: the analysis holds no data of its own.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define GRID_W 128
#define GRID_H 64
#define MAX_POINTS 4
#define MIN_SEPARATION (50.0 * M_PI / 180.0)
#define FPS 12
#define WIDE_ANGLE 100.0
#define CLOSE_ANGLE 60.0
#define PAN_SPEED (35.0 * M_PI / 180.0)  /* radians a second */
#define HOLD_FRAMES 18
#define LAST_HOLD 24

typedef struct { double lon, lat, score; } Point;
typedef struct { float x, y, z, angle; int type; float importance; } Frame;
typedef struct { Frame *frames; int count, capacity; } Path;

static void add(Path *p, const double d[3], double angle, int type, float importance) {
    if (p->count == p->capacity) {
        int capacity = p->capacity ? p->capacity * 2 : 256;
        Frame *frames = realloc(p->frames, sizeof(Frame) * (size_t)capacity);
        if (frames == NULL) return;
        p->frames = frames;
        p->capacity = capacity;
    }
    Frame f = { (float)d[0], (float)d[1], (float)d[2], (float)angle, type, importance };
    p->frames[p->count++] = f;
}

static void direction(double lon, double lat, double d[3]) {
    d[0] = -cos(lat) * cos(lon);
    d[1] = cos(lat) * sin(lon);
    d[2] = sin(lat);
}

static double distance(const Point *a, const Point *b) {
    double c = sin(a->lat) * sin(b->lat) + cos(a->lat) * cos(b->lat) * cos(a->lon - b->lon);
    return acos(c > 1 ? 1 : (c < -1 ? -1 : c));
}

static double cellLon(int i) { return ((i + 0.5) / GRID_W) * 2 * M_PI - M_PI; }
static double cellLat(int j) { return M_PI / 2 - ((j + 0.5) / GRID_H) * M_PI; }

/* Box blur of radius r on a grid of one channel, wrapping in longitude and clamping in latitude. */
static void blur(const double *src, double *dst, int r) {
    double *tmp = malloc(sizeof(double) * GRID_W * GRID_H);
    if (tmp == NULL) { memcpy(dst, src, sizeof(double) * GRID_W * GRID_H); return; }
    for (int j = 0; j < GRID_H; j++)
        for (int i = 0; i < GRID_W; i++) {
            double s = 0;
            for (int k = -r; k <= r; k++) s += src[j * GRID_W + (i + k + GRID_W) % GRID_W];
            tmp[j * GRID_W + i] = s / (2 * r + 1);
        }
    for (int j = 0; j < GRID_H; j++)
        for (int i = 0; i < GRID_W; i++) {
            double s = 0;
            for (int k = -r; k <= r; k++) {
                int jj = j + k < 0 ? 0 : (j + k >= GRID_H ? GRID_H - 1 : j + k);
                s += tmp[jj * GRID_W + i];
            }
            dst[j * GRID_W + i] = s / (2 * r + 1);
        }
    free(tmp);
}

/* Saliency peaks, strongest first; returns how many. */
static int findPoints(const jint *pixels, int width, int height, Point *points) {
    size_t cells = GRID_W * GRID_H;
    double *ch[3], *local[3], *score = calloc(cells, sizeof(double)), *smooth = calloc(cells, sizeof(double));
    double *count = calloc(cells, sizeof(double));
    int n = 0;
    for (int c = 0; c < 3; c++) { ch[c] = calloc(cells, sizeof(double)); local[c] = calloc(cells, sizeof(double)); }
    if (!score || !smooth || !count || !ch[0] || !ch[1] || !ch[2] || !local[0] || !local[1] || !local[2]) goto done;

    /* opponent colours: lightness, red-green, yellow-blue */
    for (int y = 0; y < height; y++) {
        int j = (int)((long)y * GRID_H / height);
        for (int x = 0; x < width; x++) {
            int i = (int)((long)x * GRID_W / width);
            jint p = pixels[(size_t)y * width + x];
            double r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            size_t k = (size_t)j * GRID_W + i;
            ch[0][k] += 0.299 * r + 0.587 * g + 0.114 * b;
            ch[1][k] += r - g;
            ch[2][k] += (r + g) / 2 - b;
            count[k] += 1;
        }
    }
    double mean[3] = { 0, 0, 0 }, weight = 0;
    for (size_t k = 0; k < cells; k++) {
        double w = cos(cellLat((int)(k / GRID_W)));
        for (int c = 0; c < 3; c++) {
            if (count[k] > 0) ch[c][k] /= count[k];
            mean[c] += w * ch[c][k];
        }
        weight += w;
    }
    for (int c = 0; c < 3; c++) { mean[c] /= weight; blur(ch[c], local[c], GRID_W / 16); }
    for (size_t k = 0; k < cells; k++) {
        double global = 0, near = 0;
        for (int c = 0; c < 3; c++) {
            global += (ch[c][k] - mean[c]) * (ch[c][k] - mean[c]);
            near += (ch[c][k] - local[c][k]) * (ch[c][k] - local[c][k]);
        }
        double lat = cellLat((int)(k / GRID_W));
        score[k] = (0.5 * sqrt(global) + sqrt(near)) * pow(cos(lat), 2);
    }
    blur(score, smooth, 3);

    for (n = 0; n < MAX_POINTS; n++) {
        size_t best = 0;
        for (size_t k = 1; k < cells; k++) if (smooth[k] > smooth[best]) best = k;
        if (smooth[best] <= 1e-6 || (n > 0 && smooth[best] < 0.35 * points[0].score)) break;
        Point p = { cellLon((int)(best % GRID_W)), cellLat((int)(best / GRID_W)), smooth[best] };
        points[n] = p;
        for (size_t k = 0; k < cells; k++) {
            Point q = { cellLon((int)(k % GRID_W)), cellLat((int)(k / GRID_W)), 0 };
            if (distance(&p, &q) < MIN_SEPARATION) smooth[k] = 0;
        }
    }
done:
    for (int c = 0; c < 3; c++) { free(ch[c]); free(local[c]); }
    free(score); free(smooth); free(count);
    return n;
}

static double ease(double t) { return t * t * (3 - 2 * t); }

/* Pans from a to b along the great circle, easing the angle of view from angleA to angleB. */
static void pan(Path *path, const Point *a, const Point *b, double angleA, double angleB) {
    double da[3], db[3];
    direction(a->lon, a->lat, da);
    direction(b->lon, b->lat, db);
    double omega = distance(a, b);
    int frames = (int)ceil(omega / PAN_SPEED * FPS);
    if (frames < FPS) frames = FPS;
    for (int f = 1; f <= frames; f++) {
        double t = ease((double)f / frames), d[3];
        if (omega < 1e-6) {
            memcpy(d, db, sizeof d);
        } else if (M_PI - omega < 1e-3) {
            /* opposite points: go round through the horizon, by way of a point a quarter turn on */
            Point mid = { a->lon + M_PI / 2, 0, 0 };
            double dm[3];
            direction(mid.lon, mid.lat, dm);
            double u = t < 0.5 ? t * 2 : t * 2 - 1, th = u * M_PI / 2;
            const double *from = t < 0.5 ? da : dm, *to = t < 0.5 ? dm : db;
            for (int c = 0; c < 3; c++) d[c] = cos(th) * from[c] + sin(th) * to[c];
        } else {
            double s = sin(omega), wa = sin((1 - t) * omega) / s, wb = sin(t * omega) / s;
            for (int c = 0; c < 3; c++) d[c] = wa * da[c] + wb * db[c];
        }
        add(path, d, angleA + (angleB - angleA) * t, 0, 0);
    }
}

static void hold(Path *path, const Point *p, double angle, int frames, float importance) {
    double d[3];
    direction(p->lon, p->lat, d);
    for (int f = 0; f < frames; f++) add(path, d, angle, 1, importance);
}

static int byLongitude(const void *a, const void *b) {
    double x = ((const Point *)a)->lon, y = ((const Point *)b)->lon;
    return x < y ? -1 : (x > y);
}

JNIEXPORT jobjectArray JNICALL
Java_com_calnotor_utils_TCGUtil_generateCompositions(JNIEnv *env, jclass clazz, jobject assetManager, jint width, jint height,
                                                     jintArray pixels, jint kidsCount, jfloat asp) {
    jclass cls = (*env)->FindClass(env, "com/calnotor/model/TCGComposition");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FFFFFFFIIF)V");
    if (ctor == NULL || pixels == NULL || width <= 0 || height <= 0
        || (*env)->GetArrayLength(env, pixels) < width * height) {
        return (*env)->NewObjectArray(env, 0, cls, NULL);
    }

    Point points[MAX_POINTS];
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    int n = argb != NULL ? findPoints(argb, width, height, points) : 0;
    if (argb != NULL) (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    if (n == 0) {
        /* nothing stands out: a tour round the horizon */
        for (n = 0; n < 3; n++) {
            Point p = { n * 2 * M_PI / 3, 0, 1 };
            points[n] = p;
        }
    }
    double strongest = points[0].score;
    Point best = points[0];

    /* the others in order of longitude, going right from the strongest, which comes last */
    Point tour[MAX_POINTS];
    int m = 0;
    for (int i = 1; i < n; i++) {
        tour[m] = points[i];
        tour[m].lon = best.lon + fmod(fmod(points[i].lon - best.lon, 2 * M_PI) + 2 * M_PI, 2 * M_PI);
        m++;
    }
    qsort(tour, (size_t)m, sizeof(Point), byLongitude);
    tour[m++] = best;
    tour[m - 1].lon = m > 1 ? best.lon + 2 * M_PI : best.lon;

    Path path = { NULL, 0, 0 };
    hold(&path, &tour[0], WIDE_ANGLE, FPS / 2, (float)(tour[0].score / strongest));
    pan(&path, &tour[0], &tour[0], WIDE_ANGLE, CLOSE_ANGLE);
    for (int i = 0; i < m; i++) {
        if (i > 0) pan(&path, &tour[i - 1], &tour[i], CLOSE_ANGLE, CLOSE_ANGLE);
        hold(&path, &tour[i], CLOSE_ANGLE, i == m - 1 ? LAST_HOLD : HOLD_FRAMES, (float)(tour[i].score / strongest));
    }

    jobjectArray result = (*env)->NewObjectArray(env, path.count, cls, NULL);
    for (int i = 0; result != NULL && i < path.count; i++) {
        Frame *f = &path.frames[i];
        jobject c = (*env)->NewObject(env, cls, ctor, f->x, f->y, f->z, f->angle, 0.0f, 0.0f, asp, kidsCount, f->type,
                                      f->importance);
        if (c == NULL) { result = NULL; break; }
        (*env)->SetObjectArrayElement(env, result, i, c);
        (*env)->DeleteLocalRef(env, c);
    }
    free(path.frames);
    return result;
}
