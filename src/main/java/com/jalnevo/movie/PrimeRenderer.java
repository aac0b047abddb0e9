/*
 * Renders the movie on a GLSurfaceView by mapping its video frames onto a sphere seen from the
 * shared SightPosition. The frames are streamed through a SurfaceTexture into an external OES
 * texture. On surface creation the GL thread builds the inner Renderer, and on surface change it
 * stores the viewport size. Each frame first hands a Surface to the movie if its player has none.
 * Once the movie is prepared, it draws and asks the activity to update its views. Drawing is
 * either one full-screen view or two panes split along the longer side, with the second pane using
 * another sight taken from the first.
 */
package com.jalnevo.movie;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.util.Logger;
import com.calnotor.activity.TimelapseMoviePreviewActivity;
import com.calnotor.model.SightPosition;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PrimeRenderer implements GLSurfaceView.Renderer {
    public static enum SplitPattern {
        FullScreen,
        TwoPane,
    }

    private static final Logger LOG = new Logger("MovieRenderer");

    private final TimelapseMoviePreviewActivity activity;
    private final MovieEquirectangular movie;
    private final SightPosition sight;

    /**
     * verticalHeight keeps the last height seen in portrait. Full-screen drawing passes it as the
     * frame argument to the perspective fill. It stays 0 until a portrait size arrives.
     */
    private int width;
    private int height;
    private int verticalHeight;

    /**
     * Null until onSurfaceCreated first succeeds. If a rebuild fails, the previous value is kept.
     */
    private Renderer impl = null;

    public PrimeRenderer(final TimelapseMoviePreviewActivity activity, final SightPosition sight, final MovieEquirectangular movie) {
        this.width = this.height = this.verticalHeight = 0;

        this.activity = activity;
        this.sight = sight;
        this.movie = movie;
    }

    @Override
    public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        LOG.d("onSurfaceCreated: " + unused.getClass());

        try {
            // The split is read from the old Renderer and applied to the new one, so it survives a
            // recreated GL context. The old SurfaceTexture is released only after its replacement
            // exists.
            final SplitPattern sp = getSplitPattern();

            final Renderer old = impl;
            impl = new Renderer();
            if (old != null) {
                old.textureUpdater.texture.release();
            }
            setSplitPattern(sp);
        } catch (final IOException e) {
            LOG.e("Failed to create real renderer.", e);
        } catch (final OpenGLException e) {
            LOG.e("Failed to create real renderer.", e);
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
        this.width = width;
        this.height = height;

        // Only portrait sizes update it: 1080x1920 sets 1920, and a later 1920x1080 leaves 1920.
        if (height > width) {
            this.verticalHeight = height;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + verticalHeight);
    }

    @Override
    public void onDrawFrame(final GL10 unused) {
        if (impl != null) {
            // Each new player starts without a surface, so after rebuild this attaches a fresh
            // Surface from the texture.
            if (movie.isSurfacePreparing()) {
                LOG.d("Surface has not set.");
                impl.prepareTexture();
            }

            if (movie.isPrepared()) {
                impl.drawFrame();
                activity.updateViews();
            }
        }
    }

    public PrimeRenderer.SplitPattern getSplitPattern() {
        // Reports FullScreen when there is no Renderer. The drawer is compared by identity.
        return impl != null && impl.TWO_PANE == impl.drawer ? SplitPattern.TwoPane : SplitPattern.FullScreen;
    }

    public void setSplitPattern(final PrimeRenderer.SplitPattern splitPattern) {
        // Without a Renderer the request is dropped.
        if (impl != null) {
            switch (splitPattern) {
                case FullScreen:
                    impl.drawer = impl.FULL_SCREEN;
                    break;
                case TwoPane:
                    impl.drawer = impl.TWO_PANE;
                    break;
                default:
            }
        }
    }

    private interface Drawer {
        void drawFrame();
    }

    /**
     * Flags new decoder frames and latches them on the GL thread. onFrameAvailable may run on
     * another thread, hence the volatile flag. updateTexImage needs the GL context, so the latch
     * waits until updateSurface runs in onDrawFrame.
     */
    private static class TextureUpdater implements SurfaceTexture.OnFrameAvailableListener {
        public static TextureUpdater newInstance(final Texture frame) {
            final TextureUpdater updater = new TextureUpdater(frame);

            updater.texture.setOnFrameAvailableListener(updater);
            return updater;
        }

        private final SurfaceTexture texture;
        private volatile boolean available = false;

        private TextureUpdater(final Texture frame) {
            this.texture = frame.newSurfaceTexture();
        }

        public Surface newSurface() {
            return new Surface(texture);
        }

        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
            available = true;
        }

        public void updateSurface(final PrimeShader shader) {
            // Latches at most one frame per draw and refreshes the shader's texture transform with
            // it. With no new frame, the previous image is drawn again.
            if (available) {
                available = false;

                texture.updateTexImage();
                shader.updateTransformMatrix(texture);
            }
        }
    }

    private class Renderer {

        /**
         * Passed to getAnotherSight to derive the second pane's sight.
         */
        private static final float OPPOSITE = 180.0f;

        private final PrimeShader shader;
        private final Sphere sphere;
        private final TextureUpdater textureUpdater;

        /**
         * Both drawers advance the sight and latch the newest frame before drawing, so the pose
         * and the image belong to the same frame.
         */
        private final Drawer FULL_SCREEN = new Drawer() {
            @Override
            public void drawFrame() {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                updateModels();
                textureUpdater.updateSurface(shader);

                drawSphere();
            }
        };

        private final Drawer TWO_PANE = new Drawer() {
            @Override
            public void drawFrame() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                updateModels();
                textureUpdater.updateSurface(shader);

                // For a 1080x1081 surface, h1 is 540 and h2 is 541. The first pane gets the
                // viewport at y 541 with height 540, which is the top because GL's y axis grows
                // upward. The second pane gets y 0 with height 541.
                if (width < height) { // vertical
                    final int h1 = height / 2;
                    final int h2 = height - h1;

                    drawTwoPanes(width, h1, width, h2, 0, h2);
                } else { // horizontal
                    // For a 1921-wide surface, w1 is 960 and w2 is 961. The first pane spans x 0
                    // to 959, and the second starts at x 960.
                    final int w1 = width / 2;
                    final int w2 = width - w1;

                    drawTwoPanes(w1, height, w2, height, w1, 0);
                }
            }

            // x2 offsets the second pane and y1 the first. Panes pass 0 as the frame argument,
            // unlike the full-screen drawer.
            private void drawTwoPanes(final int w1, final int h1, final int w2, final int h2, final int x2, final int y1) {
                GLES20.glViewport(0, y1, w1, h1);
                drawSphere(sight, 0, w1, h1);

                GLES20.glViewport(x2, 0, w2, h2);
                drawSphere(sight.getAnotherSight(OPPOSITE), 0, w2, h2);
            }
        };

        private Drawer drawer;

        /**
         * Must run on the GL thread with a current context. It compiles the shader and creates the
         * external texture on unit 0 together with its SurfaceTexture. It then sets alpha blending
         * and a black clear colour, and attaches a Surface to the movie.
         */
        public Renderer() throws IOException, OpenGLException {
            this.shader = new PrimeShader();

            final Texture surface = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);

            this.sphere = new Sphere(
                    shader.getTextureHandle(),
                    shader.getVertexHandle(),
                    shader.getUVHandle(),
                    surface
            );
            this.textureUpdater = TextureUpdater.newInstance(surface);
            this.drawer = FULL_SCREEN;

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0f, 0f, 0f, 1f);

            prepareTexture();
        }

        public void drawFrame() {
            if (drawer != null) {
                drawer.drawFrame();
            }
        }

        public void prepareTexture() {
            LOG.d("prepareTexture");

            // A new Surface over the same SurfaceTexture is made on each call, and this handle is
            // released once it has been passed to the movie.
            final Surface surface = textureUpdater.newSurface();

            movie.setSurface(surface);
            surface.release();
        }

        private void drawSphere() {
            drawSphere(sight, verticalHeight, width, height);
        }

        private void drawSphere(final SightPosition sight, final int frame, final int width, final int height) {
            shader.updateMatrix(sight, frame, width, height);
            shader.attach();
            sphere.draw();
        }

        /**
         * Moves the shared sight before the matrices are built from it.
         */
        private void updateModels() {
            sight.updateCameraAngleAndPosition();
            sight.applyFling();
        }
    }
}
