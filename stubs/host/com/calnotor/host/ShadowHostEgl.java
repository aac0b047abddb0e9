// Host stand-in (Robolectric) for the device's EGL window surfaces on top of Robolectric's ShadowEGL14: a swap on an encoder's input surface hands the frame to that encoder at the surface's presentation time.
package com.calnotor.host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowHostEgl extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<EGLSurface, Long> PRESENTATION_TIMES = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        if (window instanceof Surface) {
            WINDOWS.put(surface, (Surface) window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        PRESENTATION_TIMES.remove(surface);
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowHostMediaCodec encoder = ShadowHostMediaCodec.forInputSurface(WINDOWS.get(surface));
        if (encoder != null) {
            Long nanos = PRESENTATION_TIMES.get(surface);
            encoder.queueFrame((nanos != null ? nanos : System.nanoTime()) / 1000);
        }
        return true;
    }

    /** EGLExt's presentation time for the next swap of a window surface. */
    @Implements(EGLExt.class)
    public static class ShadowHostEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            PRESENTATION_TIMES.put(surface, nsecs);
            return true;
        }
    }
}
