/*
 * Reading pixels back from the current OpenGL ES context of this thread. The host's GL (libEGL,
 * libGLESv2) is opened at run time, so the library loads where there is none; without a current
 * context nothing is read.
 */
#ifndef GLREAD_H
#define GLREAD_H

#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

#define GLREAD_FRAMEBUFFER 0x8D40
#define GLREAD_FRAMEBUFFER_BINDING 0x8CA6
#define GLREAD_COLOR_ATTACHMENT0 0x8CE0
#define GLREAD_TEXTURE_2D 0x0DE1
#define GLREAD_RGBA 0x1908
#define GLREAD_UNSIGNED_BYTE 0x1401
#define GLREAD_PACK_ALIGNMENT 0x0D05

typedef struct {
    void *(*eglGetCurrentContext)(void);
    void (*glGetIntegerv)(unsigned int, int *);
    void (*glBindFramebuffer)(unsigned int, unsigned int);
    void (*glFramebufferTexture2D)(unsigned int, unsigned int, unsigned int, unsigned int, int);
    void (*glPixelStorei)(unsigned int, int);
    void (*glReadPixels)(int, int, int, int, unsigned int, unsigned int, void *);
    unsigned int (*glGetError)(void);
} GLRead;

static void *glreadOpen(const char *a, const char *b) {
    void *h = dlopen(a, RTLD_NOW | RTLD_GLOBAL);
    return h != NULL ? h : dlopen(b, RTLD_NOW | RTLD_GLOBAL);
}

/* Fills gl and returns 1 when GL is there and a context is current on this thread. */
static int glreadInit(GLRead *gl) {
    void *egl = glreadOpen("libEGL.so.1", "libEGL.so");
    void *gles = glreadOpen("libGLESv2.so.2", "libGLESv2.so");
    if (egl == NULL || gles == NULL) return 0;
    *(void **)&gl->eglGetCurrentContext = dlsym(egl, "eglGetCurrentContext");
    *(void **)&gl->glGetIntegerv = dlsym(gles, "glGetIntegerv");
    *(void **)&gl->glBindFramebuffer = dlsym(gles, "glBindFramebuffer");
    *(void **)&gl->glFramebufferTexture2D = dlsym(gles, "glFramebufferTexture2D");
    *(void **)&gl->glPixelStorei = dlsym(gles, "glPixelStorei");
    *(void **)&gl->glReadPixels = dlsym(gles, "glReadPixels");
    *(void **)&gl->glGetError = dlsym(gles, "glGetError");
    if (!gl->eglGetCurrentContext || !gl->glGetIntegerv || !gl->glBindFramebuffer || !gl->glFramebufferTexture2D
        || !gl->glPixelStorei || !gl->glReadPixels || !gl->glGetError) return 0;
    return gl->eglGetCurrentContext() != NULL;
}

/*
 * Reads w x h RGBA pixels of the bound read framebuffer into packed ARGB ints, top row first
 * (GL's rows run bottom-up). opaque forces alpha to 255. Returns a malloc'd buffer or NULL.
 */
static jint *glreadPixels(GLRead *gl, int w, int h, int opaque) {
    unsigned char *rgba = malloc((size_t)w * (size_t)h * 4);
    jint *argb = malloc(sizeof(jint) * (size_t)w * (size_t)h);
    if (rgba == NULL || argb == NULL) { free(rgba); free(argb); return NULL; }
    while (gl->glGetError() != 0) { }
    gl->glPixelStorei(GLREAD_PACK_ALIGNMENT, 1);
    gl->glReadPixels(0, 0, w, h, GLREAD_RGBA, GLREAD_UNSIGNED_BYTE, rgba);
    if (gl->glGetError() != 0) { free(rgba); free(argb); return NULL; }
    for (int y = 0; y < h; y++) {
        const unsigned char *src = rgba + (size_t)(h - 1 - y) * w * 4;
        for (int x = 0; x < w; x++, src += 4) {
            unsigned int a = opaque ? 0xffu : src[3];
            argb[y * w + x] = (jint)((a << 24) | ((unsigned int)src[0] << 16) | ((unsigned int)src[1] << 8) | src[2]);
        }
    }
    free(rgba);
    return argb;
}

#endif
