/*
 * android.graphics.Bitmap reached through its Java methods (getWidth, getHeight, getPixels,
 * setPixels), as the NDK's AndroidBitmap_* calls don't exist off the device.
 * Pixels are packed ARGB ints, as Bitmap.getPixels gives them.
 */
#ifndef MYLIB_BITMAP_H
#define MYLIB_BITMAP_H

#include <jni.h>
#include <stdlib.h>

static inline jint bitmapInt(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    return (*env)->CallIntMethod(env, bitmap, m);
}

/* Reads w x h pixels from the top-left; returns a malloc'd buffer or NULL. */
static inline jint *bitmapGetPixels(JNIEnv *env, jobject bitmap, jint w, jint h) {
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, array, 0, w, 0, 0, w, h);
    jint *pixels = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        pixels = malloc(sizeof(jint) * (size_t)w * (size_t)h);
        if (pixels != NULL) (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
    }
    (*env)->DeleteLocalRef(env, array);
    return pixels;
}

/* Writes w x h pixels at the top-left; returns 0 when the bitmap refused them. */
static inline int bitmapSetPixels(JNIEnv *env, jobject bitmap, const jint *pixels, jint w, jint h) {
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return 0;
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
    return !(*env)->ExceptionCheck(env);
}

#endif
