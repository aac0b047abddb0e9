/*
 * api.ricoh.sv_glcore.GLESutil.nativeCaptureBitmapWithoutAlpha: reads the frame buffer object
 * fboId (its colour attachment made the texture fboTexId) into the bitmap, as large as the bitmap,
 * top row first and fully opaque; the binding in force before is restored. False when no GL
 * context is current on this thread or GL refuses the read; then, with autoRecycle, the bitmap is
 * recycled.
 */
#include <jni.h>
#include "../MyLib/bitmap.h"
#include "../MyLib/glread.h"

static jboolean capture(JNIEnv *env, jint fboId, jint fboTexId, jobject bitmap) {
    GLRead gl;
    if (bitmap == NULL || !glreadInit(&gl)) return JNI_FALSE;
    jint w = bitmapInt(env, bitmap, "getWidth"), h = bitmapInt(env, bitmap, "getHeight");
    int previous = 0;
    gl.glGetIntegerv(GLREAD_FRAMEBUFFER_BINDING, &previous);
    gl.glBindFramebuffer(GLREAD_FRAMEBUFFER, (unsigned int)fboId);
    if (fboId != 0 && fboTexId != 0) {
        gl.glFramebufferTexture2D(GLREAD_FRAMEBUFFER, GLREAD_COLOR_ATTACHMENT0, GLREAD_TEXTURE_2D, (unsigned int)fboTexId, 0);
    }
    jint *argb = glreadPixels(&gl, w, h, 1);
    gl.glBindFramebuffer(GLREAD_FRAMEBUFFER, (unsigned int)previous);
    if (argb == NULL) return JNI_FALSE;
    int ok = bitmapSetPixels(env, bitmap, argb, w, h);
    free(argb);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_api_ricoh_sv_1glcore_GLESutil_nativeCaptureBitmapWithoutAlpha(JNIEnv *env, jclass clazz, jint fboId, jint fboTexId,
                                                                   jobject bitmap, jboolean autoRecycle) {
    jboolean ok = capture(env, fboId, fboTexId, bitmap);
    if (!ok && autoRecycle && bitmap != NULL && !(*env)->ExceptionCheck(env)) {
        jclass cls = (*env)->GetObjectClass(env, bitmap);
        (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "recycle", "()V"));
    }
    return ok;
}
