/*
 * com.calnotor.utils.MorphingUtil.nativeImageMorphing: one frame of a morph between two images of
 * the same size, each with the same number of matching points (x, y pairs in pixels).
 *
 * The frame's points lie at (1 - blend) * p1 + blend * p2. They and eight points on the border
 * (corners and edge middles, fixed in all three) are Delaunay-triangulated (Bowyer-Watson); each
 * triangle of the frame is filled from the matching triangles of both images by their affine maps,
 * the two samples mixed (1 - blend) : blend. Sampling is bilinear, or nearest-neighbour when
 * inFastMode is positive. A point that falls on an earlier one in the frame is left out.
 *
 * The Mats are OpenCV's (8-bit, 1 to 4 channels, as org.opencv.android.Utils.bitmapToMat gives
 * RGBA), reached by address through org.opencv.core.Mat's own JNI entry points (rows, cols, type,
 * create, get and put), so no C++ is needed here. outMatNative is created at the input's size and
 * type. False when the Mats or the point lists don't match.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

typedef struct { double x, y; } P;
typedef struct { int a, b, c; double cx, cy, r2; } Tri;

typedef struct {
    jclass cls;
    jmethodID rows, cols, type, create, get, put;
} MatApi;

static int matApi(JNIEnv *env, MatApi *m) {
    m->cls = (*env)->FindClass(env, "org/opencv/core/Mat");
    if (m->cls == NULL) return 0;
    m->rows = (*env)->GetStaticMethodID(env, m->cls, "n_rows", "(J)I");
    m->cols = (*env)->GetStaticMethodID(env, m->cls, "n_cols", "(J)I");
    m->type = (*env)->GetStaticMethodID(env, m->cls, "n_type", "(J)I");
    m->create = (*env)->GetStaticMethodID(env, m->cls, "n_create", "(JIII)V");
    m->get = (*env)->GetStaticMethodID(env, m->cls, "nGetB", "(JIII[B)I");
    m->put = (*env)->GetStaticMethodID(env, m->cls, "nPutB", "(JIII[B)I");
    return m->rows && m->cols && m->type && m->create && m->get && m->put;
}

/* The Mat's bytes, row by row; NULL when it is empty or not 8-bit. */
static unsigned char *matBytes(JNIEnv *env, MatApi *m, jlong addr, int *rows, int *cols, int *type) {
    *rows = (*env)->CallStaticIntMethod(env, m->cls, m->rows, addr);
    *cols = (*env)->CallStaticIntMethod(env, m->cls, m->cols, addr);
    *type = (*env)->CallStaticIntMethod(env, m->cls, m->type, addr);
    if ((*env)->ExceptionCheck(env) || *rows <= 0 || *cols <= 0 || (*type & 7) != 0) return NULL;
    int count = *rows * *cols * ((*type >> 3) + 1);
    jbyteArray array = (*env)->NewByteArray(env, count);
    if (array == NULL) return NULL;
    unsigned char *bytes = NULL;
    if ((*env)->CallStaticIntMethod(env, m->cls, m->get, addr, 0, 0, count, array) == count) {
        bytes = malloc((size_t)count);
        if (bytes != NULL) (*env)->GetByteArrayRegion(env, array, 0, count, (jbyte *)bytes);
    }
    (*env)->DeleteLocalRef(env, array);
    return bytes;
}

static int circumcircle(const P *p, Tri *t) {
    P a = p[t->a], b = p[t->b], c = p[t->c];
    double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
    if (fabs(d) < 1e-12) return 0;
    double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
    t->cx = (a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d;
    t->cy = (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d;
    t->r2 = (a.x - t->cx) * (a.x - t->cx) + (a.y - t->cy) * (a.y - t->cy);
    return 1;
}

/* Delaunay triangles of p[0..n); p must have room for 3 more points. Returns the count. */
static int triangulate(P *p, int n, Tri **out) {
    double minX = p[0].x, maxX = p[0].x, minY = p[0].y, maxY = p[0].y;
    for (int i = 1; i < n; i++) {
        minX = fmin(minX, p[i].x); maxX = fmax(maxX, p[i].x);
        minY = fmin(minY, p[i].y); maxY = fmax(maxY, p[i].y);
    }
    double span = fmax(maxX - minX, maxY - minY) + 1, mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
    p[n] = (P){ mx - 20 * span, my - span };
    p[n + 1] = (P){ mx, my + 20 * span };
    p[n + 2] = (P){ mx + 20 * span, my - span };
    int cap = 2 * (n + 3) + 8, count = 1;
    Tri *tris = malloc(sizeof(Tri) * (size_t)cap);
    int (*edges)[2] = malloc(sizeof(int[2]) * (size_t)cap * 3);
    if (tris == NULL || edges == NULL) { free(tris); free(edges); *out = NULL; return 0; }
    tris[0] = (Tri){ n, n + 1, n + 2, 0, 0, 0 };
    circumcircle(p, &tris[0]);
    for (int i = 0; i < n; i++) {
        int ne = 0;
        for (int t = 0; t < count;) {
            double dx = p[i].x - tris[t].cx, dy = p[i].y - tris[t].cy;
            if (dx * dx + dy * dy <= tris[t].r2) {
                int v[3] = { tris[t].a, tris[t].b, tris[t].c };
                for (int e = 0; e < 3; e++) {
                    int a = v[e], b = v[(e + 1) % 3], shared = 0;
                    for (int k = 0; k < ne; k++) {
                        if ((edges[k][0] == b && edges[k][1] == a) || (edges[k][0] == a && edges[k][1] == b)) {
                            edges[k][0] = edges[--ne][0];
                            edges[k][1] = edges[ne][1];
                            shared = 1;
                            break;
                        }
                    }
                    if (!shared) { edges[ne][0] = a; edges[ne][1] = b; ne++; }
                }
                tris[t] = tris[--count];
            } else {
                t++;
            }
        }
        for (int k = 0; k < ne; k++) {
            Tri t = { edges[k][0], edges[k][1], i, 0, 0, 0 };
            if (!circumcircle(p, &t)) continue;
            tris[count++] = t;
        }
    }
    int kept = 0;
    for (int t = 0; t < count; t++) {
        if (tris[t].a < n && tris[t].b < n && tris[t].c < n) tris[kept++] = tris[t];
    }
    free(edges);
    *out = tris;
    return kept;
}

/* The affine map (6 coefficients) taking triangle (a, b, c) onto (A, B, C). */
static int affine(P a, P b, P c, P A, P B, P C, double m[6]) {
    double d = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
    if (fabs(d) < 1e-12) return 0;
    /* solve for u, v coefficients of A + u (B - A) + v (C - A) */
    double ux = (c.y - a.y) / d, uy = -(c.x - a.x) / d;
    double vx = -(b.y - a.y) / d, vy = (b.x - a.x) / d;
    m[0] = ux * (B.x - A.x) + vx * (C.x - A.x);
    m[1] = uy * (B.x - A.x) + vy * (C.x - A.x);
    m[2] = A.x - m[0] * a.x - m[1] * a.y;
    m[3] = ux * (B.y - A.y) + vx * (C.y - A.y);
    m[4] = uy * (B.y - A.y) + vy * (C.y - A.y);
    m[5] = A.y - m[3] * a.x - m[4] * a.y;
    return 1;
}

static void sample(const unsigned char *img, int w, int h, int ch, double x, double y, int nearest, double *out) {
    x = x < 0 ? 0 : (x > w - 1 ? w - 1 : x);
    y = y < 0 ? 0 : (y > h - 1 ? h - 1 : y);
    if (nearest) {
        const unsigned char *s = img + ((size_t)lround(y) * w + lround(x)) * ch;
        for (int c = 0; c < ch; c++) out[c] = s[c];
        return;
    }
    int x0 = (int)x, y0 = (int)y, x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
    double fx = x - x0, fy = y - y0;
    for (int c = 0; c < ch; c++) {
        double top = img[((size_t)y0 * w + x0) * ch + c] * (1 - fx) + img[((size_t)y0 * w + x1) * ch + c] * fx;
        double bottom = img[((size_t)y1 * w + x0) * ch + c] * (1 - fx) + img[((size_t)y1 * w + x1) * ch + c] * fx;
        out[c] = top * (1 - fy) + bottom * fy;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_calnotor_utils_MorphingUtil_nativeImageMorphing(JNIEnv *env, jclass clazz, jlong inSrcImg1, jfloatArray inPoints1,
                                                         jlong inSrcImg2, jfloatArray inPoints2, jlong outMatNative,
                                                         jfloat blend, jfloat inFastMode) {
    MatApi m;
    if (inPoints1 == NULL || inPoints2 == NULL || !matApi(env, &m)) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, inPoints1);
    if (len != (*env)->GetArrayLength(env, inPoints2) || len % 2 != 0) return JNI_FALSE;

    int w, h, type, w2, h2, type2;
    unsigned char *img1 = matBytes(env, &m, inSrcImg1, &h, &w, &type);
    unsigned char *img2 = matBytes(env, &m, inSrcImg2, &h2, &w2, &type2);
    int ch = (type >> 3) + 1;
    int n = len / 2 + 8;
    P *p1 = malloc(sizeof(P) * (size_t)n), *p2 = malloc(sizeof(P) * (size_t)n), *pm = malloc(sizeof(P) * (size_t)(n + 3));
    jfloat *f1 = (*env)->GetFloatArrayElements(env, inPoints1, NULL), *f2 = (*env)->GetFloatArrayElements(env, inPoints2, NULL);
    unsigned char *out = NULL, *done = NULL;
    Tri *tris = NULL;
    jboolean ok = JNI_FALSE;
    if (img1 == NULL || img2 == NULL || w != w2 || h != h2 || type != type2 || !p1 || !p2 || !pm || !f1 || !f2) goto end;

    const double t = blend, W = w - 1, H = h - 1;
    const P border[8] = { {0, 0}, {W / 2, 0}, {W, 0}, {W, H / 2}, {W, H}, {W / 2, H}, {0, H}, {0, H / 2} };
    int count = 0;
    for (int i = 0; i < n; i++) {
        P a = i < 8 ? border[i] : (P){ f1[2 * (i - 8)], f1[2 * (i - 8) + 1] };
        P b = i < 8 ? border[i] : (P){ f2[2 * (i - 8)], f2[2 * (i - 8) + 1] };
        P c = { (1 - t) * a.x + t * b.x, (1 - t) * a.y + t * b.y };
        int dup = 0;
        for (int k = 0; k < count && !dup; k++) dup = fabs(pm[k].x - c.x) < 0.5 && fabs(pm[k].y - c.y) < 0.5;
        if (dup) continue;
        p1[count] = a; p2[count] = b; pm[count] = c;
        count++;
    }
    int nt = triangulate(pm, count, &tris);
    out = malloc((size_t)w * h * ch);
    done = calloc((size_t)w * h, 1);
    if (tris == NULL || out == NULL || done == NULL) goto end;

    const int nearest = inFastMode > 0;
    double s1[4], s2[4], m1[6], m2[6];
    for (int k = 0; k < nt; k++) {
        P a = pm[tris[k].a], b = pm[tris[k].b], c = pm[tris[k].c];
        if (!affine(a, b, c, p1[tris[k].a], p1[tris[k].b], p1[tris[k].c], m1)
            || !affine(a, b, c, p2[tris[k].a], p2[tris[k].b], p2[tris[k].c], m2)) continue;
        int x0 = (int)fmax(0, floor(fmin(a.x, fmin(b.x, c.x)))), x1 = (int)fmin(w - 1, ceil(fmax(a.x, fmax(b.x, c.x))));
        int y0 = (int)fmax(0, floor(fmin(a.y, fmin(b.y, c.y)))), y1 = (int)fmin(h - 1, ceil(fmax(a.y, fmax(b.y, c.y))));
        double area = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (done[(size_t)y * w + x]) continue;
                /* barycentric sides, inclusive of the edges */
                double e0 = ((b.x - x) * (c.y - y) - (c.x - x) * (b.y - y)) / area;
                double e1 = ((c.x - x) * (a.y - y) - (a.x - x) * (c.y - y)) / area;
                double e2 = 1 - e0 - e1;
                if (e0 < -1e-9 || e1 < -1e-9 || e2 < -1e-9) continue;
                sample(img1, w, h, ch, m1[0] * x + m1[1] * y + m1[2], m1[3] * x + m1[4] * y + m1[5], nearest, s1);
                sample(img2, w, h, ch, m2[0] * x + m2[1] * y + m2[2], m2[3] * x + m2[4] * y + m2[5], nearest, s2);
                unsigned char *d = out + ((size_t)y * w + x) * ch;
                for (int cc = 0; cc < ch; cc++) {
                    double v = (1 - t) * s1[cc] + t * s2[cc];
                    d[cc] = (unsigned char)(v < 0 ? 0 : (v > 255 ? 255 : lround(v)));
                }
                done[(size_t)y * w + x] = 1;
            }
        }
    }
    /* any pixel no triangle reached (degenerate point sets): a plain cross-dissolve */
    for (size_t i = 0; i < (size_t)w * h; i++) {
        if (done[i]) continue;
        for (int cc = 0; cc < ch; cc++) out[i * ch + cc] = (unsigned char)lround((1 - t) * img1[i * ch + cc] + t * img2[i * ch + cc]);
    }

    (*env)->CallStaticVoidMethod(env, m.cls, m.create, outMatNative, h, w, type);
    if ((*env)->ExceptionCheck(env)) goto end;
    jint total = w * h * ch;
    jbyteArray array = (*env)->NewByteArray(env, total);
    if (array == NULL) goto end;
    (*env)->SetByteArrayRegion(env, array, 0, total, (const jbyte *)out);
    ok = (*env)->CallStaticIntMethod(env, m.cls, m.put, outMatNative, 0, 0, total, array) == total
         && !(*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, array);
end:
    if (f1) (*env)->ReleaseFloatArrayElements(env, inPoints1, f1, JNI_ABORT);
    if (f2) (*env)->ReleaseFloatArrayElements(env, inPoints2, f2, JNI_ABORT);
    free(img1); free(img2); free(p1); free(p2); free(pm); free(tris); free(out); free(done);
    return ok;
}
