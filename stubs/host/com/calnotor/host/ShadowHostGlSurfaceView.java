// Host stand-in (Robolectric) for GLSurfaceView's GL thread: the host has no window surface, so the view's renderer
// is driven here on a thread of its own, as GLSurfaceView's own thread does (queued events, requested and continuous
// frames).
package com.calnotor.host;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(GLSurfaceView.class)
public class ShadowHostGlSurfaceView extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private ScheduledExecutorService glThread;
    private boolean created;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // The first native call that takes a buffer has the host's graphics runtime look up the java.nio buffer
        // classes (JniConstants); made first on the GL thread, beside the main thread, a lookup fails and the JVM
        // aborts ("Class not found: java/nio/DoubleBuffer") or hangs. One such call here, before the thread starts.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        glThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        });
        glThread.schedule(this::drawFrame, 20, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        boolean resume = this.renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY
                && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        this.renderMode = renderMode;
        if (resume) {
            requestRender();
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (glThread != null && !glThread.isShutdown()) {
            glThread.execute(r);
        }
    }

    @Implementation
    protected void requestRender() {
        queueEvent(this::drawFrame);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            glThread.shutdownNow();
        }
    }

    private void drawFrame() {
        int width = view.getWidth() > 0 ? view.getWidth() : 256;
        int height = view.getHeight() > 0 ? view.getHeight() : 128;
        if (!created) {
            created = true;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && !glThread.isShutdown()) {
            glThread.schedule(this::drawFrame, 20, TimeUnit.MILLISECONDS);
        }
    }
}
