/*
 * com.calnotor.utils.EncodeAnimationAsyncTask.nativeEncodeYUV420spFromBitmap: a frame for the
 * encoder's COLOR_FormatYUV420SemiPlanar input. dst gets the Y plane (width x height) and then the
 * chroma plane at half resolution with U and V interleaved (U first), BT.601 limited range; each
 * chroma sample is the mean of its 2x2 block.
 */
#include <jni.h>
#include "bitmap.h"

static inline int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

JNIEXPORT void JNICALL
Java_com_calnotor_utils_EncodeAnimationAsyncTask_nativeEncodeYUV420spFromBitmap(JNIEnv *env, jclass clazz, jbyteArray dst,
                                                                                jobject input, jint width, jint height) {
    jint *argb = bitmapGetPixels(env, input, width, height);
    if (argb == NULL) return;
    jsize size = (*env)->GetArrayLength(env, dst);
    jbyte *yuv = (*env)->GetByteArrayElements(env, dst, NULL);
    jsize frame = width * height;

    for (jint j = 0; j < height; j++) {
        for (jint i = 0; i < width; i++) {
            jint p = argb[j * width + i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            if (j * width + i < size) yuv[j * width + i] = (jbyte)clamp255(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
    }
    for (jint j = 0; j < height; j += 2) {
        for (jint i = 0; i < width; i += 2) {
            int r = 0, g = 0, b = 0, n = 0;
            for (int dy = 0; dy < 2 && j + dy < height; dy++) {
                for (int dx = 0; dx < 2 && i + dx < width; dx++) {
                    jint p = argb[(j + dy) * width + i + dx];
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
                }
            }
            r /= n; g /= n; b /= n;
            jsize k = frame + (j / 2) * width + i;
            if (k + 1 < size) {
                yuv[k] = (jbyte)clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                yuv[k + 1] = (jbyte)clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, dst, yuv, 0);
    free(argb);
}
