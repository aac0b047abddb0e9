/*
 * com.jalnevo.util.ImageUtility.nativeImageBlurFilter: a Gaussian-like blur of bitmapSrc into
 * bitmapDst (same size) by three box passes a direction, whose widths give a Gaussian of standard
 * deviation strength pixels. Edges repeat the border pixel. False when the sizes differ or
 * strength is not positive.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include "bitmap.h"

/* One box pass of half width r along n samples (stride apart) of each channel. */
static void boxPass(float *src, float *dst, int n, int stride, int r) {
    const float norm = 1.0f / (2 * r + 1);
    for (int c = 0; c < 4; c++) {
        float sum = 0;
        for (int k = -r; k <= r; k++) {
            int i = k < 0 ? 0 : (k >= n ? n - 1 : k);
            sum += src[i * stride * 4 + c];
        }
        for (int i = 0; i < n; i++) {
            dst[i * stride * 4 + c] = sum * norm;
            int out = i - r, in = i + r + 1;
            out = out < 0 ? 0 : (out >= n ? n - 1 : out);
            in = in < 0 ? 0 : (in >= n ? n - 1 : in);
            sum += src[in * stride * 4 + c] - src[out * stride * 4 + c];
        }
    }
}

JNIEXPORT jboolean JNICALL
Java_com_jalnevo_util_ImageUtility_nativeImageBlurFilter(JNIEnv *env, jclass clazz, jobject bitmapSrc, jobject bitmapDst,
                                                         jdouble strength) {
    if (bitmapSrc == NULL || bitmapDst == NULL || !(strength > 0)) return JNI_FALSE;
    jint w = bitmapInt(env, bitmapSrc, "getWidth"), h = bitmapInt(env, bitmapSrc, "getHeight");
    if (w != bitmapInt(env, bitmapDst, "getWidth") || h != bitmapInt(env, bitmapDst, "getHeight") || w <= 0 || h <= 0) {
        return JNI_FALSE;
    }
    jint *argb = bitmapGetPixels(env, bitmapSrc, w, h);
    size_t count = (size_t)w * (size_t)h;
    float *a = malloc(count * 4 * sizeof(float)), *b = malloc(count * 4 * sizeof(float));
    if (argb == NULL || a == NULL || b == NULL) { free(argb); free(a); free(b); return JNI_FALSE; }
    for (size_t i = 0; i < count; i++) {
        for (int c = 0; c < 4; c++) a[i * 4 + c] = (float)(((unsigned int)argb[i] >> (24 - 8 * c)) & 0xff);
    }
    /* box width for 3 passes: variance of a box of width d is (d*d-1)/12 */
    int r = (int)floor((sqrt(4.0 * strength * strength + 1.0) - 1.0) / 2.0);
    if (r < 1) r = 1;
    for (int pass = 0; pass < 3; pass++) {
        for (int y = 0; y < h; y++) boxPass(a + (size_t)y * w * 4, b + (size_t)y * w * 4, w, 1, r);
        for (int x = 0; x < w; x++) boxPass(b + (size_t)x * 4, a + (size_t)x * 4, h, w, r);
    }
    for (size_t i = 0; i < count; i++) {
        unsigned int v = 0;
        for (int c = 0; c < 4; c++) v |= ((unsigned int)lrintf(a[i * 4 + c]) & 0xff) << (24 - 8 * c);
        argb[i] = (jint)v;
    }
    int ok = bitmapSetPixels(env, bitmapDst, argb, w, h);
    free(argb); free(a); free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}
