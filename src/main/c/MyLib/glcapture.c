/*
 * com.jalnevo.opengl.util.GLUtil.nativeCaptureBitmap: copies the bottom-left width x height of
 * the framebuffer bound on this thread's GL context into the bitmap, top row first. False when no
 * context is current or GL refuses the read.
 */
#include <jni.h>
#include "bitmap.h"
#include "glread.h"

JNIEXPORT jboolean JNICALL
Java_com_jalnevo_opengl_util_GLUtil_nativeCaptureBitmap(JNIEnv *env, jclass clazz, jint width, jint height, jobject bitmap) {
    GLRead gl;
    if (bitmap == NULL || width <= 0 || height <= 0 || !glreadInit(&gl)) return JNI_FALSE;
    jint w = bitmapInt(env, bitmap, "getWidth"), h = bitmapInt(env, bitmap, "getHeight");
    if (width > w) width = w;
    if (height > h) height = h;
    jint *argb = glreadPixels(&gl, width, height, 0);
    if (argb == NULL) return JNI_FALSE;
    int ok = bitmapSetPixels(env, bitmap, argb, width, height);
    free(argb);
    return ok ? JNI_TRUE : JNI_FALSE;
}
