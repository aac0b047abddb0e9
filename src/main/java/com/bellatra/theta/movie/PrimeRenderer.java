/*
 * Renders a movie player's video into a GLSurfaceView. Each frame draws 360-degree footage through
 * one of four projections, or flat 2D video fitted on a board, then a stencil-masked
 * picture-in-picture "wipe", then telop bitmaps whose time range covers the play position. It can
 * also read frames back as bitmaps. The inner Renderer owns the main program and meshes and is
 * rebuilt in onSurfaceCreated, and TextureUpdater feeds the player's Surface into an external
 * texture. Calls from other threads are queued with runOnDraw and drained at the start of
 * onDrawFrame, while the static lock guards the telop and transition lists both threads touch.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Size;
import android.view.Surface;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.TransformController;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.calnotor.model.Projection;
import com.pelvilia.activity.MovieBaseActivity;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.WipeType;
import com.bellatra.theta.movie.transition.Transition;
import com.bellatra.theta.movie.transition.TransitionTextureType;
import com.jalnevo.opengl.FramebufferObject;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.opengl.filter.Filter;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.opengl.model.SightPosition;
import com.bellatra.theta.opengl.util.TextureUtil;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView.Renderer implementation for OpenGL rendering to Surface.
 */
public class PrimeRenderer implements GLSurfaceView.Renderer {

    private static final Logger LOG = new Logger(PrimeRenderer.class.getSimpleName());
    /**
     * Static, so one monitor is shared by every PrimeRenderer instance. It guards the telop model
     * and board lists and the transition list, which callers change while the GL thread iterates
     * them in drawTelops and getTransitionWithTime.
     */
    private static final Object lock = new Object();

    /**
     * Weak references, so the renderer does not keep the activity or player alive. Every use
     * re-reads them and skips the work when the referent has been collected.
     */
    private final WeakReference<MovieBaseActivity> mWeakActivity;
    private final WeakReference<PrimeMoviePlayer> mWeakMovie;
    /**
     * Created in onSurfaceCreated and nulled by a queued release. While it is null, queued tasks
     * are not drained and every draw step returns early.
     */
    private Renderer impl = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Last height seen while the surface was taller than wide, and it is never lowered afterwards.
     * With 1080x1920 followed by 1920x1080 it stays 1920, and it stays 0 if no portrait size has
     * occurred. It serves as the vertical frame size for the projection matrices and for export.
     */
    private int verticalHeight = 0;
    /**
     * Set from the SurfaceTexture frame callback whenever the video size changes. When true,
     * drawScreenFrame passes videoSize so drawFrame takes the flat board path.
     */
    private boolean isVideo2D = false;
    private Size videoSize;
    private ScreenBoard screenBoard;
    /**
     * Offscreen targets sized to the surface: front and back hold the two sides of a transition,
     * and screen holds the composite. onSurfaceChanged drops all three, and their getters recreate
     * them lazily at the current size.
     */
    private FramebufferObject screenFramebuffer;
    private FramebufferObject frontFramebuffer;
    private FramebufferObject backFramebuffer;
    private BoardShader boardImageShader;
    private BoardShader boardVideoShader;
    private BoardShader screenBoardShader;
    private BoardShader.Params screenBoardShaderParams;
    /**
     * Texture transform of the latest latched video frame. TextureUpdater.updateSurface fills it
     * and the 2D video board shader reads it.
     */
    private float[] stMatrix = new float[16];
    private FilterType filterType = null;
    private Filter filter = null;
    private Texture movieTexture;
    private Projection.ProjectionType projection = Projection.ProjectionType.MIRROR_BALL;
    private Bitmap backgroundImage;
    private Texture backgroundTexture;
    private List<Transition> transitionList = new ArrayList<>();
    /**
     * Lazily created 2x2 placeholder that is bound when a frame has no image texture.
     */
    private Texture emptyTexture;
    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener;
    /**
     * Index 0 is the main view and index 1 feeds the wipe content. Gesture, angle and export
     * methods use the index directly, so only 0 and 1 are valid.
     */
    private final SightPosition[] sights = new SightPosition[2];
    private boolean mIsVisibleViewPointTarget = false;
    private Bitmap mViewPointTargetBitmap;

    /**
     * Capture state: the flag is checked every frame, the continuous switch picks a single capture
     * or rate-limited capture, and the two times are wall-clock milliseconds used for throttling.
     */
    private Boolean mShouldCaptureNextSurface;
    private Boolean mCaptureContinuous;
    private int mCapturedSurfaceBitmapIndex;
    private long mCapturedFrameRate;
    private long mCapturedMilliTimeLastOnFrame;
    private long mCapturedMilliTimeLastCapture;
    private PrimeRenderer.CaptureListener mCaptureListener;
    private ImageCorrectionItems mCorrectionItems;
    /**
     * Parallel lists: the board at index i renders the telop at index i. Every add and remove
     * therefore changes both lists under the lock.
     */
    private List<TelopModel> mTelopModelList = new ArrayList<>();
    private List<BoardObject> mTelopObjectList = new ArrayList<>();
    /**
     * When true, a frame without a transition is also drawn into the screen framebuffer and then
     * presented through the screen board shader.
     */
    private boolean isFrameBufferMode = false;
    private RectF mWipeRect;
    private WipeType mWipeType;

    private Vector3 transformRotation = new Vector3(0.0);  // rotate parameter for export
    private TransformController transformController;     // Controller
    private RectF trimRect;     // Crop information for export
    /**
     * Tasks that must run on the GL thread. The queue itself is the monitor for both enqueuing and
     * draining.
     */
    private final Queue<Runnable> mRunOnDraw;

    public PrimeRenderer(MovieBaseActivity activity, PrimeMoviePlayer movie) {
        this(activity, movie, FilterType.NONE);
    }

    /**
     * The filter type is only stored here. It is applied by the queued setFilterType in
     * onSurfaceCreated once a Renderer exists.
     */
    public PrimeRenderer(MovieBaseActivity activity, PrimeMoviePlayer movie, FilterType filterType) {
        super();
        mWeakActivity = new WeakReference<>(activity);

        sights[0] = new SightPosition();
        sights[1] = new SightPosition();

        mWeakMovie = new WeakReference<>(movie);
        mShouldCaptureNextSurface = false;
        mCorrectionItems = new ImageCorrectionItems();
        mRunOnDraw = new LinkedList<>();
        this.filterType = filterType;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.d("onSurfaceCreated");
        try {
            // Handles cached from an earlier context are dropped so the lazy getters and drawFrame
            // create them again in the current one. The transform controller is released but kept,
            // and onDrawFrame reuses it.
            emptyTexture = null;
            boardImageShader = null;
            boardVideoShader = null;
            screenBoard = null;
            if ( null != transformController ) {
                transformController.release();
            }

            // Building the Renderer also creates a new movie texture and hands the player a fresh
            // Surface. The filter is applied through the queue, so it takes effect at the start of
            // the next frame.
            impl = new Renderer();
            setFilterType(filterType);

            // Wipe settings made while no Renderer existed were only stored in the fields. They
            // are pushed into the new WipeModel here.
            if (mWipeRect != null) {
                setWipeRect(mWipeRect);
            }

            if (mWipeType != null) {
                setWipeType(mWipeType);
            }
        } catch (IOException e) {
            // Failures are only logged; nothing is rethrown to GLSurfaceView.
            LOG.e("Failed to create real renderer.", e);
        } catch (OpenGLException e) {
            LOG.e("Failed to create real renderer.", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LOG.d("onSurfaceChanged");
        mWidth = width;
        mHeight = height;
        // Only portrait sizes update verticalHeight, so rotating to landscape keeps the earlier
        // portrait height.
        if (mHeight > mWidth) {
            verticalHeight = mHeight;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + verticalHeight);
        // Only the main sight is resized here; the wipe sight is resized in setProjection.
        sights[0].resize(projection, width, height);

        // With no background bitmap yet, a 64x64 black one is generated. Otherwise the existing
        // bitmap is uploaded again. In both cases the texture build is queued for the next frame.
        if (backgroundImage == null) {
            buildInitialBackgroundTexture();
        } else {
            applyBackground(backgroundImage);
        }

        // Size-dependent framebuffers are released so the getters recreate them at the new size on
        // next use.
        if (frontFramebuffer != null) { frontFramebuffer.release(); frontFramebuffer = null; }
        if (backFramebuffer != null) { backFramebuffer.release(); backFramebuffer = null; }
        if (screenFramebuffer != null) { screenFramebuffer.release(); screenFramebuffer = null; }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (impl != null) {
            // Queued work runs before anything is drawn, so settings from other threads land at a
            // frame boundary. A queued release may null impl, in which case the frame is
            // abandoned.
            runAll(mRunOnDraw);

            if (impl == null) {
                return;
            }
        }

        // The controller is created lazily here on the GL thread and given the stored rotation
        // vector. Its screen size and trim rectangle are refreshed every frame.
        if (null == transformController ) {
            transformController = new TransformController();
            transformController.transformRotation = transformRotation;
        }
        transformController.screenSize = new Size(mWidth, mHeight);
        transformController.setTrimmingInfo(trimRect);

        // Only the main view is drawn between startRotation and endRotation. The wipe and telops
        // are drawn after it, outside that bracket.
        transformController.startRotation();
        drawScreenFrame();
        transformController.endRotation();

        drawWipeFrame();

        drawTelopFrame();

        // A single capture clears the flag so exactly one frame is read. Continuous capture is
        // throttled: at 30 fps the target interval is 1000/30 = 33 ms (integer division), and half
        // the last frame interval is subtracted. With 16 ms frames, a capture happens once more
        // than 25 ms have passed since the previous one.
        if (mShouldCaptureNextSurface) {
            if (!mCaptureContinuous) {
                mShouldCaptureNextSurface = false;
                LOG.d("onDrawFrame: capture[" + mCapturedSurfaceBitmapIndex + "]");
                createBitmapFromGLSurface(0, 0, mWidth, mHeight);
            } else {
                long systemTimeMillis = System.currentTimeMillis();
                long intervalPreviousCapturePictureTime = systemTimeMillis - mCapturedMilliTimeLastCapture;
                long intervalPreviousScreenFrame = systemTimeMillis - mCapturedMilliTimeLastOnFrame;
                double captureImageFrameRateMillis = 1000L / mCapturedFrameRate;
                double shakeOffset = (double)intervalPreviousScreenFrame * 0.5;
                if (intervalPreviousCapturePictureTime > (captureImageFrameRateMillis - shakeOffset)) {
                    // Continuous indices start at -1 from capture(), so the first saved frame gets
                    // index 0.
                    ++mCapturedSurfaceBitmapIndex;
                    LOG.d("onDrawFrame: capture[" + mCapturedSurfaceBitmapIndex + "]: " + intervalPreviousCapturePictureTime + "/" + ((1000L / mCapturedFrameRate) - shakeOffset));
                    mCapturedMilliTimeLastCapture = systemTimeMillis;
                    createBitmapFromGLSurface(0, 0, mWidth, mHeight);
                }
            }
        }

        // Recorded after any capture so that the next frame's allowance uses the real
        // frame-to-frame time.
        mCapturedMilliTimeLastOnFrame = System.currentTimeMillis();
    }

    /**
     * Draws the picture-in-picture view only when the wipe type is not NONE. It uses the second
     * sight and the tilt matrix for the current play position.
     */
    private void drawWipeFrame() {
        if (impl == null) {
            return;
        }
        Matrix3 tiltMatrix = impl.getCurrentTiltMatrix();
        if (impl.wipe.getWipeType() != WipeType.NONE) {
            Rect rect = impl.wipe.getWipeRect();
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // The Rect is top-left based, while the GL viewport origin is bottom-left. With a 1920
            // px high surface and a rect at top 100 with height 400, the viewport starts at y =
            // 1920 - 100 - 400 = 1420.
            GLES20.glViewport(
                    rect.left,
                    mHeight - rect.top - rect.height(),
                    rect.width(),
                    rect.height()
            );
            // drawWipe writes 1 into the stencil buffer over the wipe shape, and the content drawn
            // next is limited to those pixels.
            impl.drawWipe();//ワイプの形状

            GLES20.glEnable(GLES20.GL_BLEND);
            // This blend gives source times one minus destination plus destination, a screen
            // blend, so the content combines with what the wipe shape left there.
            GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
            // The wipe height is passed as the vertical frame size, so the projection is sized to
            // the wipe rather than to the full surface.
            impl.drawWipeContent(
                    sights[1],
                    rect.height(),
                    rect.width(),
                    rect.height(),
                    projection,
                    tiltMatrix
            ); //ワイプの中身

            // Stencil testing and blending are switched off so the telop pass and the next frame
            // start from plain state.
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Telops are alpha-blended over the full surface after the main and wipe views.
     */
    private void drawTelopFrame() {
        if (impl == null) {
            return;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(
                0,
                0,
                mWidth,
                mHeight
        );
        impl.drawTelops();
    }

    /**
     * Chooses between a transition composite and a normal frame from the player's current play
     * position. It returns without drawing if the Renderer or player is gone.
     */
    private void drawScreenFrame() {
        if (impl == null) {
            return;
        }

        PrimeMoviePlayer moviePlayer = getPrimeMoviePlayer();
        if (moviePlayer == null) {
            return;
        }

        int currentPlayPosition = moviePlayer.getCurrentPlayPosition();
        Transition transition = getTransitionWithTime(currentPlayPosition);
        if (transition != null) {
            // Transition path: back and front are each rendered into their own framebuffer. Both
            // are then blended into the screen framebuffer with their own alpha and blur, and that
            // result is drawn to the window with the screen board shader.
            FramebufferObject baseFrameBuffer = getFrontFramebuffer();
            FramebufferObject backFrameBuffer = getBackFramebuffer();

            transition.setCurrentTime(currentPlayPosition);

            // 背面をフレームバッファに描画
            TransitionTextureType back = transition.getBack();
            Texture backTexture = null;
            Bitmap backImageBitmap = back.getImageBitmap();
            if (backImageBitmap != null) {
                // A side's image texture is built from its bitmap every frame on unit 5 and
                // released right after drawing. A side with no bitmap shows the video instead.
                backTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, backImageBitmap);
            }
            float backAlpha = back.getAlpha();
            int blur = back.getBlur();
            Size backTextureSize = null;
            // A 2D side passes its size so drawFrame uses the flat board path. A null size draws
            // the 360 projection with the side's tilt matrix.
            if (back.is2DTexture()) {
                backTextureSize = back.getSize();
            }
            drawFrame(backFrameBuffer, backTextureSize, backTexture, back.getTiltMatrix());

            if (backTexture != null) {
                backTexture.release();
            }

            // 前面（背面のアルファ後）をフレームバッファに描画
            TransitionTextureType front = transition.getFront();
            Texture frontTexture = null;
            Bitmap frontImageBitmap = front.getImageBitmap();
            if (frontImageBitmap != null) {
                frontTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, frontImageBitmap);
            }
            float frontAlpha = front.getAlpha();
            int frontBlur = front.getBlur();
            Size frontTextureSize = null;
            if (front.is2DTexture()) {
                frontTextureSize = front.getSize();
            }
            drawFrame(baseFrameBuffer, frontTextureSize, frontTexture, front.getTiltMatrix());

            if (frontTexture != null) {
                frontTexture.release();
            }

            GLES20.glFlush();

            backFrameBuffer.disable();
            baseFrameBuffer.disable();

            FramebufferObject framebuffer = getScreenFramebuffer();
            framebuffer.enable();
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            // The composite is drawn with an identity MVP, and each side's own matrix goes into
            // the texture-transform slot.
            float[] identityMatrix = new float[16];
            Matrix.setIdentityM( identityMatrix, 0);

            GLES20.glEnable( GLES20.GL_BLEND);
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDisable( GLES20.GL_DEPTH_TEST );

            drawFrameBuffer(backFrameBuffer, backAlpha, blur, identityMatrix, back.getMatrix());
            drawFrameBuffer(baseFrameBuffer, frontAlpha, frontBlur, identityMatrix, front.getMatrix());

            GLES20.glEnable( GLES20.GL_DEPTH_TEST );

            GLES20.glFlush();
            framebuffer.disable();

            // After the screen framebuffer is unbound, this clears the default framebuffer before
            // the composite is drawn onto it.
            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            Matrix.setIdentityM( identityMatrix, 0);

            try {
                drawFrameBuffer(framebuffer, 1.0f, 0, identityMatrix, identityMatrix, getScreenBoardShader());
            } catch (IOException | OpenGLException e) {
                e.printStackTrace();
                LOG.e("Error. Draw screen frame buffer.", e);
            }
            // The board shaders replaced the current program, so the main shader is attached again
            // for the wipe and telop passes that follow.
            impl.shader.attach();

        } else {
            // Without a transition, the frame goes straight to the window unless framebuffer mode
            // routes it through the screen framebuffer and the configurable screen board shader.
            // The board path is used only when the video was detected as 2D.
            FramebufferObject targetBuffer = null;
            if (isFrameBufferMode) {
                targetBuffer = getScreenFramebuffer();
            }
            drawFrame(targetBuffer, isVideo2D ? videoSize : null, null, impl.getCurrentTiltMatrix());
            if (isFrameBufferMode) {
                GLES20.glFlush();
                targetBuffer.disable();

                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
                GLES20.glViewport(0, 0, mWidth, mHeight);
                float[] identityMatrix = new float[16];
                Matrix.setIdentityM( identityMatrix, 0);

                try {
                    drawFrameBuffer(targetBuffer, 1.0f, 0, identityMatrix, identityMatrix, getScreenBoardShader());
                } catch (IOException | OpenGLException e) {
                    e.printStackTrace();
                    LOG.e("Error. Draw screen frame buffer.", e);
                }
                impl.shader.attach();
            }
        }

        // updateViews is called on the GL thread once per drawn frame.
        MovieBaseActivity activity = mWeakActivity.get();
        if (activity != null) {
            activity.updateViews();
        }
    }

    /**
     * Renders one view into fbo, or into the current target when fbo is null, and unbinds fbo on
     * every return path, including the early return after a shader failure. Correction uniforms
     * and the filter's onDraw are applied to the main shader first.
     */
    private void drawFrame(FramebufferObject fbo, Size textureSize, Texture imageTexture, Matrix3 tiltMatrix) {
        if (fbo != null) {
            fbo.enable();
        }

        impl.shader.attach();

        // Set the ImageProcessing setting.
        applyImageCorrectionItems();

        if (filterType != null) {
            try {
                filterType.getFilter().onDraw();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        PrimeMoviePlayer moviePlayer = getPrimeMoviePlayer();
        if (moviePlayer != null) {
            // When the player reports it is still waiting for a surface, a new Surface is created
            // and handed to it.
            if (moviePlayer.isSurfacePreparing()) {
                LOG.d("Surface has not set.");
                impl.prepareTexture();
            }

            if (imageTexture != null) {
                imageTexture.active();
                impl.shader.setUniform("u_ImageTex", imageTexture.getSamplerId());
                impl.shader.setUniform("u_TextureType", 1);
            } else {
                // The placeholder keeps u_ImageTex pointing at a real texture when there is no
                // image. u_TextureType 0 or 1 tells the shader which case applies.
                if (emptyTexture == null) {
                    Bitmap newBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    emptyTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, newBitmap);
                }
                emptyTexture.active();
                impl.shader.setUniform("u_ImageTex", emptyTexture.getSamplerId());
                impl.shader.setUniform("u_TextureType", 0);
            }

            // Flat board path: the video frame is still latched, with no 360 shader to update, so
            // stMatrix is current. The video or image board shader is chosen by whether an image
            // texture was given.
            if (textureSize != null) {
                impl.textureUpdater.updateSurface(null);
                BoardShader shader;
                try {
                    if (imageTexture == null) {
                        shader = getBoardVideoShader();
                    } else {
                        shader = getBoardImageShader();
                    }
                } catch (IOException | OpenGLException e) {
                    // Whenever problems occur, exit safely.
                    e.printStackTrace();
                    if (fbo != null) {
                        fbo.disable();
                    }
                    return;
                }
                shader.attach();
                checkGlError("2D video boardSurfaceShader.attach()");
                // The target is cleared to opaque black so areas outside the fitted board are
                // black. The clear colour is then set back to transparent for later clears.
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT );
                GLES20.glViewport(0, 0, mWidth, mHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                if (imageTexture == null) {
                    movieTexture.active();
                    shader.setUniformTexture(movieTexture);
                    shader.setUniformStMatrix(stMatrix);
                } else {
                    imageTexture.active();
                    shader.setUniformTexture(imageTexture);
                }
                shader.setUniformTextureSize(textureSize);

                float[] modelViewMatrix = new float[16];
                float[] identityMatrix = new float[16];
                Matrix.setIdentityM( modelViewMatrix , 0);
                Matrix.setIdentityM( identityMatrix , 0);
                // Fit-inside scaling. For a 1920x1080 texture on a 1080x1920 surface, rateX =
                // 1.778 and rateY = 0.5625, and rate = min(0.5625, 1.778) = 0.5625. That gives
                // scales of 1.0 and 0.316, so the board fills the width and leaves black above and
                // below.
                double rateX = (double)textureSize.getWidth() / mWidth;
                double rateY = (double)textureSize.getHeight() / mHeight;
                double rate = Math.min(1 / rateX, 1 / rateY);
                rateX = (textureSize.getWidth() * rate) / mWidth;
                rateY = (textureSize.getHeight() * rate) / mHeight;
                // Bitmap textures have their Y scale negated, while the video path relies on
                // stMatrix instead.
                if (imageTexture != null) {
                    rateY *= -1;
                }
                Matrix.scaleM(identityMatrix, 0, (float)rateX, (float)rateY, 1f);

                shader.setUniformMatrix(modelViewMatrix, identityMatrix);

                checkGlError("2D video framebufferBackground.draw start");
                // The board mesh is shared with drawFrameBuffer and created on first use.
                if (screenBoard == null) {
                    screenBoard = new ScreenBoard();
                }
                screenBoard.setAlpha(1.0f);
                screenBoard.draw(shader);
                checkGlError("2D video framebufferBackground.draw end");
                GLES20.glFlush();

                impl.shader.attach();
            } else {
                // 360 path: the Renderer draws the main sight, then the main sight's pitch and yaw
                // are reported to the player.
                impl.drawFrame(tiltMatrix);
                moviePlayer.setDirection(sights[0].getPitch(), sights[0].getYaw());
            }
        }

        if (fbo != null) {
            fbo.disable();
        }
    }

    /**
     * Uses the shared image board shader. If that shader cannot be built, the layer is skipped.
     */
    private void drawFrameBuffer(FramebufferObject fbo, float alpha, int blur, float[] mvpMatrix, float[] stMatrix) {
        BoardShader shader;
        try {
            shader = getBoardImageShader();
        } catch (IOException | OpenGLException e) {
            e.printStackTrace();
            return;
        }
        drawFrameBuffer(fbo, alpha, blur, mvpMatrix, stMatrix, shader);
    }

    /**
     * Samples fbo's colour texture on unit 2 over a surface-sized board with the given alpha, blur
     * and matrices. A failure in applyValues skips the draw.
     */
    private void drawFrameBuffer(FramebufferObject fbo, float alpha, int blur, float[] mvpMatrix, float[] stMatrix, BoardShader shader) {
        Texture inputTexture = fbo.getColorTexture();
        inputTexture.setTextureUnit(GLES20.GL_TEXTURE2);
        shader.attach();
        inputTexture.active();
        shader.setUniformTexture(inputTexture);
        shader.setUniformTextureSize(new Size(mWidth, mHeight));
        shader.setUniformMatrix(mvpMatrix, stMatrix);

        if (screenBoard == null) {
            screenBoard = new ScreenBoard();
        }

        shader.setUniformBlur(blur);

        screenBoard.setAlpha(alpha);
        try {
            shader.applyValues();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        screenBoard.draw(shader);
        checkGlError("framebufferBackground.draw end");
        GLES20.glFlush();
    }

    /**
     * Queued so the program swap happens on the GL thread at a frame start. The task waits in the
     * queue until a Renderer exists, and getFilterType returns the old type until it has run.
     */
    public void setFilterType(final FilterType type) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                try {
                    if (impl != null) {
                        impl.setFilter(type);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OpenGLException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public ImageCorrectionItems getmCorrectionItems() {
        return mCorrectionItems;
    }

    /**
     * Queued. It sets the projection, resets and resizes both sights to the surface, and gives the
     * player a new Surface. A null type is ignored.
     */
    public void setProjection(final Projection.ProjectionType type) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (type != null) {
                    projection = type;
                    sights[0].reset(type);
                    sights[0].resize(type, mWidth, mHeight);

                    sights[1].reset(type);
                    sights[1].resize(type, mWidth, mHeight);

                    impl.prepareTexture();
                }
            }
        });
    }

    public Projection.ProjectionType getProjection() {
        return projection;
    }

    /**
     * Replaces the external movie texture and its SurfaceTexture, and hands the player the new
     * Surface before the old SurfaceTexture and texture are released.
     */
    public void resetTextureAndSurface() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                Texture oldMovieTexture = movieTexture;
                TextureUpdater oldTextureUpdater = impl.textureUpdater;
                movieTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
                impl.prepareTextureUpdater();
                impl.prepareTexture();
                oldTextureUpdater.texture.release();
                if (oldMovieTexture != null) {
                    oldMovieTexture.release();
                }
            }
        });
    }


    /**
     * Pushes the seven correction values into the main shader. It runs inside every drawFrame, so
     * changes made to the object from getmCorrectionItems show on the next frame.
     */
    private void applyImageCorrectionItems(){
        if (impl != null) {
            impl.shader.setUniform("brightness", mCorrectionItems.getBrightness());
            impl.shader.setUniform("contrast", mCorrectionItems.getContrast());
            impl.shader.setUniform("saturation", mCorrectionItems.getSaturation());
            impl.shader.setUniform("exposure", mCorrectionItems.getExposure());
            impl.shader.setUniform("temperature", mCorrectionItems.getDrawTemperature());
            impl.shader.setUniform("highlight", mCorrectionItems.getHighlight());
            impl.shader.setUniform("shadow", mCorrectionItems.getShadow());
        }
    }

    /**
     * The same monitor guards runOnDraw, and Java monitors are reentrant. A task that queues
     * another task, as setFilter does through buildBackgroundTexture, therefore has it run in the
     * same drain.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    public void onFling(int index, float velocityX, float velocityY, float rate) {
        onFling(sights[index], velocityX, velocityY, rate);
    }

    /**
     * Applied directly on the caller's thread, unlike updateSight, which is queued.
     */
    public void setAngle(int index, float roll, float pitch, float yaw, float angle) {
        sights[index].setRoll(roll);
        sights[index].setPitch(pitch);
        sights[index].setYaw(yaw);
        sights[index].setAngle(angle, projection);
    }

    public void onFling(float velocityX, float velocityY, float rate) {
        onFling(sights[0], velocityX, velocityY, rate);
    }

    public void stopFling(){
        sights[0].stopFling();
        sights[1].stopFling();
    }

    /**
     * Sphere-type projections take both axes with X reversed. Equirectangular only pans
     * horizontally, with X as given, and any other projection ignores the fling.
     */
    public void onFling(SightPosition sight, float velocityX, float velocityY, float rate) {
        switch (projection) {
            case MIRROR_BALL:
            case LITTLE_PLANET:
            case RECTILINEAR:
                sight.setFlingX(-velocityX, rate);
                sight.setFlingY(velocityY, rate);
                break;

            case EQUIRECTANGULAR:
                sight.setFlingX(velocityX, rate);
                break;
        }
    }

    public void onScroll(int index, float dx, float dy, float rate) {
        onScroll(sights[index], dx, dy, rate);
    }

    public void onScroll(float dx, float dy, float rate) {
        onScroll(sights[0], dx, dy, rate);
    }

    /**
     * Sphere-type projections turn yaw by dx and pitch by reversed dy. Equirectangular shifts only
     * the horizontal position by -0.6 times dx, so a 100 px drag passes -60 to addPosX.
     */
    public void onScroll(SightPosition sight, float dx, float dy, float rate) {
        switch (projection) {
            case MIRROR_BALL:
            case LITTLE_PLANET:
            case RECTILINEAR:
                sight.addYaw(dx, rate);
                sight.addPitch(-dy, rate);
                break;

            case EQUIRECTANGULAR:
                sight.addPosX((float) (-dx * 0.6), projection);
                break;
        }
    }

    public void onScale(int index, float scale) {
        onScale(sights[index], scale);
    }

    public void onScale(float scale) {
        onScale(sights[0], scale);
    }

    /**
     * Both branches add scale to the current angle in the same way, passing the projection to
     * setAngle. Any other projection leaves the angle unchanged.
     */
    public void onScale(SightPosition sight, float scale) {
        float curAngle = sight.getAngle();
        switch (projection) {
            case MIRROR_BALL:
            case LITTLE_PLANET:
            case RECTILINEAR:
                sight.setAngle(curAngle + scale, projection);
                break;

            case EQUIRECTANGULAR:
                sight.setAngle(curAngle + scale, projection);
                break;
        }
    }

    /**
     * A null bitmap is ignored. The bitmap is kept so the texture can be rebuilt after surface
     * changes and filter swaps.
     */
    public void applyBackground(Bitmap image) {
        if (image != null) {
            backgroundImage = image;
            buildBackgroundTexture(backgroundImage);
        }
    }

    /**
     * In both branches a 64x64 black bitmap becomes the new background. When a background already
     * exists, texture unit 2 is unbound and the old texture released first.
     */
    public void resetBackground() {
        if (backgroundImage != null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    if (backgroundTexture != null) {
                        backgroundTexture.release();
                        backgroundTexture = null;
                    }

                    buildInitialBackgroundTexture();
                }
            });
        } else {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    buildInitialBackgroundTexture();
                }
            });
        }
    }

    /** Make export uniforms of OpenGL. */
    public void generateExportRendererParameters(Projection.ProjectionType projectionType,
                                                 Exporter.GLParameters[] parameters,
                                                 int eye,
                                                 double originalWidth,
                                                 double exportWidth,
                                                 int exportHeight) {
        // Fills parameters[eye] from sights[eye], so eye must be 0 or 1 and parameters must have
        // that entry. lookAt follows the projection passed in, not the current view projection,
        // and an unlisted projection leaves it as it was.
        if (parameters == null) return;
        if (sights == null) return;

        switch (projectionType) {
            case MIRROR_BALL:
                parameters[eye].lookAt[0] = 0f;
                parameters[eye].lookAt[1] = 0f;
                parameters[eye].lookAt[2] = sights[eye].getPosZ();
                break;
            case LITTLE_PLANET:
                parameters[eye].lookAt[0] = 0f;
                parameters[eye].lookAt[1] = 0.9f;
                parameters[eye].lookAt[2] = 0f;
                break;
            case RECTILINEAR:
                parameters[eye].lookAt[0] = 0f;
                parameters[eye].lookAt[1] = 0f;
                parameters[eye].lookAt[2] = 0f;
                break;
            case EQUIRECTANGULAR:
                parameters[eye].lookAt[0] = sights[eye].getPosX();
                parameters[eye].lookAt[1] = sights[eye].getPosY();
                parameters[eye].lookAt[2] = -1.0f;
                break;
            default:
                break;
        }

        parameters[eye].direction[0] = sights[eye].getDirectX();
        parameters[eye].direction[1] = sights[eye].getDirectY();
        parameters[eye].direction[2] = sights[eye].getDirectZ();

        parameters[eye].up[0] = sights[eye].getUpX();
        parameters[eye].up[1] = sights[eye].getUpY();
        parameters[eye].up[2] = sights[eye].getUpZ();

        parameters[eye].radYaw = sights[eye].getYaw();
        parameters[eye].radPitch = sights[eye].getPitch();
        parameters[eye].radRoll = sights[eye].getRoll();

        parameters[eye].fovy = sights[eye].getCameraAngle();

        // frameSize scales the vertical size by exportWidth / originalWidth. For example,
        // exportHeight 1080 with 3840 over 1920 gives 2160. With exportHeight 0, verticalHeight is
        // used instead, so 1920 gives 3840.
        if (exportHeight != 0) {
            parameters[eye].frameSize = (int) (exportHeight * (exportWidth / originalWidth));
        } else {
            parameters[eye].frameSize = (int) (verticalHeight * (exportWidth / originalWidth));
        }

        parameters[eye].isTransformEnable = isTransformEnable();        // rotate and trim enable.
        parameters[eye].transformRotation = getTransformRotation();     // rotate vector.
        parameters[eye].transformTrimRect = trimRect;                   // trim info.
    }

    public float getYaw(int index) {
        return sights[index].getYaw();
    }

    public float getRoll(int index) {
        return sights[index].getRoll();
    }

    public float getPitch(int index) {
        return sights[index].getPitch();
    }

    public float getAngle(int index) {
        return sights[index].getAngle();
    }

    /**
     * Queued. The bitmap is scaled without filtering to 2048x1024 and uploaded on unit 2. The
     * previous texture is released unless the new one received the same GL id.
     */
    private void buildBackgroundTexture(final Bitmap image) {
        // Forcibly scale the background image.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                Bitmap backgroundImage = Bitmap.createScaledBitmap(image, 2048, 1024, false);
                Texture oldTexture = backgroundTexture;
                backgroundTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, backgroundImage);
                backgroundTexture.active();
                if (oldTexture != null && oldTexture.getTextureId() != backgroundTexture.getTextureId()) {
                    oldTexture.release();
                }
            }
        });
    }

    private void buildInitialBackgroundTexture() {
        // Opaque black: every ARGB pixel is 0xFF000000.
        int[] pixel = new int[4096]; // 64 * 64
        Arrays.fill(pixel, 0xFF000000);
        Bitmap bitmapSource = Bitmap.createBitmap(
                pixel,
                64,
                64,
                Bitmap.Config.ARGB_8888
        );

        if (bitmapSource != null) {
            applyBackground(bitmapSource);
        }
    }

    /**
     * The Renderer's cached texture is cleared at once, so drawViewPointTarget builds one from the
     * new bitmap on its next call. The old texture is released on the GL thread.
     */
    public void setViewPointTargetBitmap(Bitmap mViewPointTargetBitmap) {
        this.mViewPointTargetBitmap = mViewPointTargetBitmap;
        if (impl != null) {
            if (impl.mViewPointTargetTexture != null) {
                final Texture targetTexture = impl.mViewPointTargetTexture;
                impl.mViewPointTargetTexture = null;
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        if (targetTexture != null) {
                            targetTexture.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * drawViewPointTarget reads the visibility flag each frame. The target position is stored only
     * when a Renderer exists.
     */
    public void visibleViewPointTarget(boolean visible, float yaw, float pitch, float x, float y) {
        mIsVisibleViewPointTarget = visible;
        if (impl != null) {
            if (impl.mViewPointTarget != null) {
                impl.mViewPointTarget.setViewTarget(yaw, pitch ,x, y);
            }
        }
    }

    public int addTelop(Bitmap bitmap, int x, int y, int width, int height, float degree, int start, int duration, int screenWidth, int screenHeight) {
        return addTelop(new TelopModel(bitmap, x, y, width, height, degree, start, duration, screenWidth, screenHeight));
    }

    /**
     * Returns -1 if a telop with the same id is present, otherwise the id. Each telop gets an
     * empty board object whose texture is created on its first draw.
     */
    public int addTelop(TelopModel telopModel) {
        if (getTelopIndex(telopModel.getId()) >= 0) {
            return -1;
        }

        synchronized (lock) {
            mTelopModelList.add(telopModel);
            BoardObject boardObject = new BoardObject();
            mTelopObjectList.add(boardObject);
        }

        return telopModel.getId();
    }

    /**
     * Swapping the bitmap and dropping the board's texture makes drawTelop upload the new bitmap
     * on the next frame where the telop is visible.
     */
    public boolean updateTelopBitmap(int id, Bitmap bitmap) {
        int index = getTelopIndex(id);
        if (index < 0) {
            return false;
        }

        TelopModel telopModel = mTelopModelList.get(index);
        telopModel.setBitmap(bitmap);

        return updateTelopWithIndex(index);
    }

    public boolean updateTelop(int id) {
        int index = getTelopIndex(id);
        if (index < 0) {
            return false;
        }
        return updateTelopWithIndex(index);
    }

    public boolean updateTelop(TelopModel telopModel) {
        int index = getTelopIndex(telopModel.getId());
        if (index < 0) {
            return false;
        }
        return updateTelopWithIndex(index);
    }

    /**
     * Detaches the texture under the lock and releases it on the GL thread. The next draw then
     * creates a fresh texture from the model's current bitmap.
     */
    private boolean updateTelopWithIndex(int index) {
        TelopModel telopModel = mTelopModelList.get(index);
        if (telopModel == null) {
            return false;
        }
        BoardObject boardObject = mTelopObjectList.get(index);

        synchronized (lock) {
            final Texture texture = boardObject.getTexture();
            if (texture != null) {
                boardObject.setTexture(null);
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        texture.release();
                    }
                });
            }
        }

        return true;
    }

    private int getTelopIndex(int id) {
        for (int i = 0; i < mTelopModelList.size(); i++) {
            TelopModel telopModel = mTelopModelList.get(i);
            if (telopModel.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both list entries are removed together so indexes stay aligned. The board's GL resources are
     * released on the GL thread.
     */
    public boolean deleteTelop(int id) {
        final int index = getTelopIndex(id);
        if (index < 0) {
            return false;
        }

        final BoardObject orthoBoard = mTelopObjectList.get(index);
        synchronized (lock) {
            mTelopModelList.remove(index);
            mTelopObjectList.remove(index);
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                orthoBoard.release();
            }
        });
        return true;
    }

    public void deleteTelopAll() {
        // The boards are copied before the lists are cleared so the queued task can still release
        // them.
        final List<BoardObject> deleteList = new ArrayList<>(mTelopObjectList);
        synchronized (lock) {
            mTelopModelList.clear();
            mTelopObjectList.clear();
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                for (BoardObject boardObject : deleteList) {
                    boardObject.release();
                }
            }
        });
    }

    public TelopModel getTelop(int id) {
        for (TelopModel telopModel : mTelopModelList) {
            if (telopModel.getId() == id) {
                return telopModel;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so adding to or removing from it does not change the renderer; the
     * TelopModel objects themselves are shared.
     */
    public List<TelopModel> getTelopList() {
        return new ArrayList<>(mTelopModelList);
    }

    public int getTelopCount() {
        return mTelopModelList.size();
    }

    public void setFrameBufferMode(boolean flag) {
        this.isFrameBufferMode = flag;
    }

    /**
     * Params with a different id make getScreenBoardShader rebuild the shader on its next call.
     */
    public void setScreenBoardShaderParams(BoardShader.Params params) {
        this.screenBoardShaderParams = params;
    }

    public void addTransition(Transition transition) {
        synchronized (lock) {
            transitionList.add(transition);
        }
    }

    public void setTransitionList(List<Transition> list) {
        synchronized (lock) {
            transitionList.clear();
            transitionList.addAll(list);
        }
    }

    public void deleteTransition(Transition transition) {
        synchronized (lock) {
            transitionList.remove(transition);
        }
    }

    public void deleteTransitionAll() {
        synchronized (lock) {
            transitionList.clear();
        }
    }

    /**
     * Returns the first transition in list order whose start and end include time, both ends
     * inclusive. With [0,1000] and [1000,2000], time 1000 selects the first.
     */
    private Transition getTransitionWithTime(int time) {
        synchronized (lock) {
            for (Transition transition : transitionList) {
                if (transition.getStartTime() <= time && transition.getEndTime() >= time) {
                    return transition;
                }
            }
        }
        return null;
    }

    BoardShader getBoardImageShader() throws IOException, OpenGLException {
        if (boardImageShader == null) {
            boardImageShader = BoardShader.newInstance();
        }
        return boardImageShader;
    }

    /**
     * Creates default params on first use, and recreates the shader whenever its params id no
     * longer matches the current params.
     */
    BoardShader getScreenBoardShader() throws IOException, OpenGLException {
        if (screenBoardShaderParams == null) {
            screenBoardShaderParams = new BoardShader.Params();
        }
        if (screenBoardShader != null && screenBoardShader.getParamsId() != screenBoardShaderParams.getId()) {
            screenBoardShader.release();
            screenBoardShader = null;
        }
        if (screenBoardShader == null) {
            screenBoardShader = screenBoardShaderParams.createShader();
        }
        return screenBoardShader;
    }

    /**
     * The video variant is built from the vertex and fragment shader names given here, and cached.
     */
    BoardShader getBoardVideoShader() throws IOException, OpenGLException {
        if (boardVideoShader == null) {
            boardVideoShader = BoardShader.newInstanceForVideo(
                    new String[]{"board_surface.vsh"},
                    new String[]{"board.fsh"}
            );
        }
        return boardVideoShader;
    }

    /**
     * Reuses fbo only while it matches the surface size; a mismatched one is released and a new
     * mWidth by mHeight object is made. Callers store the result back into their field.
     */
    FramebufferObject getFramebufferWithCheckScreenSize(FramebufferObject fbo) {
        if (fbo != null && (fbo.getWidth() != mWidth || fbo.getHeight() != mHeight)) {
            fbo.release();
            fbo = null;
        }
        return fbo == null ? new FramebufferObject(mWidth, mHeight) : fbo;
    }

    FramebufferObject getScreenFramebuffer() {
        screenFramebuffer = getFramebufferWithCheckScreenSize(screenFramebuffer);
        return screenFramebuffer;
    }

    FramebufferObject getFrontFramebuffer() {
        frontFramebuffer = getFramebufferWithCheckScreenSize(frontFramebuffer);
        return frontFramebuffer;
    }

    FramebufferObject getBackFramebuffer() {
        backFramebuffer = getFramebufferWithCheckScreenSize(backFramebuffer);
        return backFramebuffer;
    }

    /**
     * Must run on the GL thread. glReadPixels reads the current framebuffer into an int buffer,
     * then a new background thread builds the bitmap, so captureCompleted is called on that
     * thread. index is copied so later increments do not change what the listener receives.
     */
    private void createBitmapFromGLSurface(int x, int y, final int w, final int h) throws OutOfMemoryError {
        LOG.d("createBitmapFromGLSurface["+mCapturedSurfaceBitmapIndex + "]("+x+","+y+":"+w+","+h+"): " + android.os.Process.getThreadPriority(android.os.Process.myTid()));

        final int index = mCapturedSurfaceBitmapIndex;
        final IntBuffer pixelBuffer = IntBuffer.wrap(new int[w * h]);
        pixelBuffer.position(0);
        try {
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            LOG.d("createBitmapFromGLSurface(glReadPixels)[" + mCapturedSurfaceBitmapIndex + "]");
            // captureStarted is reported only for single captures, on the GL thread.
            if(mCaptureListener != null && !mCaptureContinuous) {
                mCaptureListener.captureStarted(index);
            }
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    LOG.d("createBitmapFromGLSurface(run)["+mCapturedSurfaceBitmapIndex + "]("+android.os.Process.myTid()+")("+w+","+h+"): "+android.os.Process.getThreadPriority(android.os.Process.myTid()));
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // The RGBA bytes go into the bitmap without conversion. The copy is mutable,
                    // and the -1 Y scale flips it because GL rows run bottom-up.
                    bmp.copyPixelsFromBuffer(pixelBuffer);

                    // Flip the bitmap vertically because Y-axis of OpenGL and Android is different from each other
                    bmp = bmp.copy(bmp.getConfig(), true);
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    matrix.preScale(1.0f, -1.0f);
                    final Bitmap flipped =
                            Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

                    LOG.d("createBitmapFromGLSurface(pixels -> bitmapSource)[" + index + "](" + android.os.Process.myTid() + ")");
                    LOG.d("createBitmapFromGLSurface(Bitmap.createBitmap)[" + index + "]");

                    if (flipped != null && mCaptureListener != null) {
                        mCaptureListener.captureCompleted(flipped, index);
                    }
                }
            };
            new Thread(r).start();
            LOG.d("createBitmapFromGLSurface(OUT)[" + index + "]");
        } catch (GLException e) {
            LOG.e("createBitmapFromGLSurface:[" + mCapturedSurfaceBitmapIndex + "] " + e.getMessage());
        }
    }

    /**
     * Issues a GL call, so it belongs on the GL thread, and it needs impl. A non-negative index
     * means one capture with that index. A negative index starts continuous capture at fps, with
     * both timestamps zeroed so the first frame is captured at once.
     */
    public void capture(Boolean onoff, int index, long fps) {
        LOG.d("capture(" + onoff + ", " + index +")");
        if (onoff) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, impl.shader.mFramebuffer);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        if (index >= 0) {
            mCaptureContinuous = false;
            mCapturedSurfaceBitmapIndex = index;
        } else {
            mCaptureContinuous = true;
            mCapturedSurfaceBitmapIndex = -1;
            mCapturedFrameRate = fps;
            mCapturedMilliTimeLastOnFrame = 0L;
            mCapturedMilliTimeLastCapture = 0L;
        }
        mShouldCaptureNextSurface = onoff;
    }

    public void setCaptureListener(PrimeRenderer.CaptureListener listener) {
        mCaptureListener = listener;
    }

    /**
     * Queued, so GL objects are freed on the GL thread. Once impl is null, later queued tasks are
     * no longer drained. The background bitmap is dropped immediately on the caller's thread.
     */
    public void release() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (movieTexture != null) {
                    movieTexture.release();
                    movieTexture = null;
                }

                if (backgroundTexture != null) {
                    backgroundTexture.release();
                    backgroundTexture = null;
                }

                if (impl != null) {
                    impl.release();
                    impl = null;
                }

                if (frontFramebuffer != null) {
                    frontFramebuffer.release();
                    frontFramebuffer = null;
                }

                if (backFramebuffer != null) {
                    backFramebuffer.release();
                    backFramebuffer = null;
                }

                if (screenFramebuffer != null) {
                    screenFramebuffer.release();
                    screenFramebuffer = null;
                }

                if (screenBoard != null) {
                    screenBoard.release();
                    screenBoard = null;
                }

                if (emptyTexture != null) {
                    emptyTexture.release();
                    emptyTexture = null;
                }

                if (boardImageShader != null) {
                    boardImageShader.release();
                    boardImageShader = null;
                }

                if (boardVideoShader != null) {
                    boardVideoShader.release();
                    boardVideoShader = null;
                }

                if (screenBoardShader != null) {
                    screenBoardShader.release();
                    screenBoardShader = null;
                }
            }
        });

        backgroundImage = null;
    }

    /**
     * Logs the op name and the GL error code in hex. It reads one error per call and does not
     * throw.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            LOG.e(msg);
        }
    }

    public SightPosition getSight(int index) {
        return sights[index];
    }

    /**
     * Queued, so the sight changes between frames rather than during a draw.
     */
    public void updateSight(final int index, final float yaw, final float pitch, final float angle, final float posX, final float posY) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                SightPosition sight = sights[index];
                sight.setYaw(yaw);
                sight.setPitch(pitch);
                sight.setAngle(angle, projection);
                sight.setPosX(posX);
                sight.setPosY(posY);
            }
        });
    }

    public int getVerticalHeight() {
        return verticalHeight;
    }

    /**
     * Also stored so that onSurfaceCreated can apply it to a new Renderer.
     */
    public void setWipeRect(RectF rect) {
        if (impl != null) {
            impl.wipe.setWipeRect(rect);
        }
        mWipeRect = rect;
    }

    /**
     * Without a Renderer, the stored RectF is truncated to an integer Rect. Returns null when
     * neither exists.
     */
    public Rect getWipeRect() {
        if (impl != null) {
            return impl.wipe.getWipeRect();
        } else if (mWipeRect != null) {
            return new Rect((int)mWipeRect.left, (int)mWipeRect.top, (int)mWipeRect.right, (int)mWipeRect.bottom);
        } else {
            return null;
        }
    }

    public void setWipeType(WipeType type) {
        if (impl != null) {
            impl.wipe.setWipeType(type);
        }
        mWipeType = type;
    }

    public WipeType getWipeType() {
        if (impl != null) {
            return impl.wipe.getWipeType();
        } else {
            return mWipeType;
        }
    }

    public void setWipeMoving(boolean moving) {
        if (impl != null) {
            impl.wipe.setWipeMoving(moving);
        }
    }

    private PrimeMoviePlayer getPrimeMoviePlayer() {
        return mWeakMovie.get();
    }

    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.frameAvailableListener = listener;
    }

    public void setTrimRect(RectF trimRect) {
        this.trimRect = trimRect;
    }

    public void setTransformRotation(Vector3 rotation) {
        this.transformRotation = rotation;
        if ( null == transformController ) {
            return;
        }
        transformController.transformRotation = rotation;
    }

    /**
     * Without a controller, a copy of the stored vector is returned; otherwise the controller's
     * own vector.
     */
    public Vector3 getTransformRotation() {
        if ( null == transformController ) {
            return new Vector3(transformRotation);
        }
        return transformController.transformRotation;
    }

    /**
     * Queued, and it creates the controller on the GL thread if onDrawFrame has not done so yet.
     */
    public void setTransformEnable(boolean enable) {
        runOnDraw(() -> {
            if (null == transformController) {
                transformController = new TransformController();
                transformController.transformRotation = transformRotation;
            }
            transformController.setEnable(enable);
        });
    }

    public boolean isTransformEnable() {
        if ( null == transformController ) {
            return false;
        }
        return transformController.isEnable();
    }

    // -------------------------------
    // Implementation
    //

    private class Renderer {

        /**
         * Holds the main program, the wipe program and the meshes for one GL context.
         * onSurfaceCreated builds it, and setFilter may replace its main shader.
         */
        public WipeShader wipeShader = new WipeShader();
        public PrimeShader shader = new PrimeShader();
        private final Sphere sphere;
        public final WipeModel wipe; // ワイプ
        private final Billboard mViewPointTarget;
        private final Tile tile;
        private final Background background;
        private TextureUpdater textureUpdater;
        public Texture mViewPointTargetTexture;

        /**
         * Must run with the GL context current. It sets alpha blending, a transparent clear
         * colour, depth testing and a zero stencil clear, then gives the player a Surface and
         * releases every existing telop board.
         */
        public Renderer() throws IOException, OpenGLException {
            movieTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);

            sphere = new Sphere(shader.getVertexHandle(), shader.getUVHandle());
            wipe = new WipeModel(
                    wipeShader.getPositionHandle(),
                    wipeShader.getTexcoordHandle(),
                    wipeShader.getWipeSizeHandle(),
                    wipeShader.getCornerRadiusHandle(),
                    wipeShader.getBorderWidthHandle(),
                    wipeShader.getBorderColorHandle()
            );
            tile = new Tile(shader.getVertexHandle(), shader.getUVHandle());
            background = new Background(shader.getVertexHandle(), shader.getUVHandle());
            textureUpdater = new TextureUpdater(movieTexture);

            mViewPointTarget = new Billboard(shader.getVertexHandle(), shader.getUVHandle());

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glClearStencil(0x00);

            prepareTexture();

            resetTelopObject();
        }

        public void drawFrame(Matrix3 tiltMatrix) {
            // The stencil write mask is opened first, because the wipe content pass leaves it at
            // 0x00 and glClear would otherwise not clear the stencil buffer.
            GLES20.glStencilMask(0xFF);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            draw(sights[0], verticalHeight, mWidth, mHeight, projection, tiltMatrix); // 描画
        }


        /**
         * Each projection updates the sights and latches the newest video frame, then draws the
         * sphere, or the tile for equirectangular. Next comes the background where both its
         * texture and bitmap exist, then the view point target. Any other projection draws
         * nothing.
         */
        private void draw(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection, Matrix3 tiltMatrix) {

            switch (projection) {
                case MIRROR_BALL:
                    updateModels(projection);
                    textureUpdater.updateSurface(shader);
                    drawSphere(sight, verticalHeight, width, height, projection, tiltMatrix);

                    if (backgroundTexture != null && backgroundImage != null) {
                        backgroundTexture.active();
                        drawBackground(sight, verticalHeight, width, height, projection);
                    } else {
                        LOG.d("Unknown reason background Texture or image is null(mirrorball). texture: "+backgroundTexture+" image: "+backgroundImage);
                    }
                    drawViewPointTarget(sight, verticalHeight, width, height, projection);
                    break;

                case LITTLE_PLANET:
                    updateModels(projection);
                    textureUpdater.updateSurface(shader);
                    drawSphere(sight, verticalHeight, width, height, projection, tiltMatrix);

                    if (backgroundTexture != null && backgroundImage != null) {
                        backgroundTexture.active();
                        drawBackground(sight, verticalHeight, width, height, projection);
                    } else {
                        LOG.d("Unknown reason background Texture or image is null(littleplanet). texture: " + backgroundTexture + " image: " + backgroundImage);
                    }
                    drawViewPointTarget(sight, verticalHeight, width, height, projection);
                    break;

                case RECTILINEAR:
                    updateModels(projection);
                    textureUpdater.updateSurface(shader);
                    drawSphere(sight, verticalHeight, width, height, projection, tiltMatrix);

                    if (backgroundTexture != null && backgroundImage != null) {
                        backgroundTexture.active();
                        drawBackground(sight, verticalHeight, width, height, projection);
                    } else {
                        LOG.d("Unknown reason background Texture or image is null(rectilinear). texture: "+backgroundTexture+" image: "+backgroundImage);
                    }
                    drawViewPointTarget(sight, verticalHeight, width, height, projection);
                    break;

                case EQUIRECTANGULAR:
                    updateModels(projection);
                    textureUpdater.updateSurface(shader);
                    drawTile();

                    if (backgroundTexture != null && backgroundImage != null) {
                        backgroundTexture.active();
                        drawBackground(sight, verticalHeight, width, height, projection);
                    } else {
                        LOG.d("Unknown reason background Texture or image is null(equirectangular). texture: "+backgroundTexture+" image: "+backgroundImage);
                    }
                    drawViewPointTarget(sight, verticalHeight, width, height, projection);
                    break;
                default:
                    break;
            }
        }

        /**
         * Makes a new Surface on the current SurfaceTexture and gives it to the player if the
         * player still exists.
         */
        public void prepareTexture() {
            LOG.d("prepareTexture");
            Surface surface = textureUpdater.newSurface();
            PrimeMoviePlayer moviePlayer = getPrimeMoviePlayer();
            if (moviePlayer != null) {
                moviePlayer.setSurface(surface);
            }
        }

        public void prepareTextureUpdater() {
            textureUpdater = new TextureUpdater(movieTexture);
        }

        /** Tilt correction for the current playback position, sampled at 30 per second. */
        private Matrix3 getCurrentTiltMatrix() {
            // Returns null without a player or quaternion table. The position in ms becomes a
            // sample index at 30 per second: 2500 ms gives 75.
            PrimeMoviePlayer primeMoviePlayer = getPrimeMoviePlayer();
            if (primeMoviePlayer == null) {
                return null;
            }

            QuaternionDataTable curQuaternionDataTable = primeMoviePlayer.getQuaternionDataTable();
            if (curQuaternionDataTable == null) {
                return null;
            }

            return curQuaternionDataTable.calcAudio360QuaternionCorrection(
                    (int) (( (double)primeMoviePlayer.getCurrentPosition() / 1000.0) * 30.0));
        }

        private void drawSphere(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection, Matrix3 tiltMatrix) {
            if (shader != null) {
                shader.updateMatrix(sight, verticalHeight, width, height, projection, tiltMatrix);
                shader.attach();

                sphere.draw(shader);
            }
        }

        private void drawTile() {
            drawTile(sights[0], verticalHeight, mWidth, mHeight, projection);
        }

        private void drawTile(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection) {
            if (shader != null) {
                shader.updateMatrix(sight, verticalHeight, width, height, projection, null);
                shader.attach();

                tile.draw(shader);
            }
        }

        private void drawBackground(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection) {
            if (shader != null) {
                shader.updateMatrixForBackground(sight, verticalHeight, width, height, projection);

                background.enableTexture(shader, backgroundTexture);
                background.draw();
            }
        }

        private void drawWipe() {
            // Clears depth and writes stencil value 1 wherever the wipe shape passes the depth
            // test.
            GLES20.glEnable(GLES20.GL_STENCIL_TEST);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xFF);
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
            GLES20.glStencilMask(0xFF);

            if (wipeShader != null) {
                wipeShader.attach();
                wipeShader.setupOrthoMatrix();

                wipe.draw(wipeShader);
            }
        }

        private void drawWipeContent(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection, Matrix3 tiltMatrix) {
            // Draws only where the stencil equals 1 and leaves the stencil untouched. The depth
            // test is switched to GREATER for this pass and restored to LESS afterwards for later
            // draws.
            GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 0xFF);
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
            GLES20.glStencilMask(0x00);
            GLES20.glDepthFunc(GLES20.GL_GREATER);

            if (shader != null) {
                shader.attach();
                shader.updateMatrix(sight, verticalHeight, width, height, projection, tiltMatrix);

                if (projection == Projection.ProjectionType.EQUIRECTANGULAR) {
                    tile.draw(shader);
                } else {
                    sphere.draw(shader);
                }
            }

            GLES20.glDepthFunc(GLES20.GL_LESS);
        }

        private void drawViewPointTarget(SightPosition sight, int verticalHeight, int width, int height, Projection.ProjectionType projection) {
            // The texture is built from the current bitmap on first use. The billboard is drawn
            // with depth testing off, and only when updateMatrix returns true.
            if (mIsVisibleViewPointTarget == false) {
                return;
            }
            if (shader != null && mViewPointTarget != null) {
                if (mViewPointTargetTexture == null) {
                    mViewPointTargetTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, mViewPointTargetBitmap);
                }
                if (mViewPointTarget.updateMatrix(shader, sight, verticalHeight, width, height, projection)) {
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    background.enableTexture(shader, mViewPointTargetTexture);
                    mViewPointTarget.draw(shader);
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                }
            }
        }

        private void drawTelops() {
            // Holds the lock for the whole pass so the lists cannot change mid-loop. Telops are
            // drawn with depth testing off and an identity tilt.
            synchronized (lock) {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);

                float[] identityMatrix = new float[16];
                Matrix.setIdentityM(identityMatrix, 0);
                shader.attach();
                shader.setUniformTiltMatrix(identityMatrix);

                for(int i = 0; i < mTelopModelList.size(); i++){
                    drawTelop(i);
                }

                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
        }

        /**
         * A telop is visible from start to start + duration, both inclusive: start 1000 with
         * duration 2000 shows from 1000 to 3000 ms. Hidden telops are skipped.
         */
        private void drawTelop(int index) {
            if (shader == null) {
                return;
            }
            PrimeMoviePlayer primeMoviePlayer = getPrimeMoviePlayer();
            if (primeMoviePlayer == null) {
                return;
            }
            TelopModel telopModel = mTelopModelList.get(index);
            if (telopModel.isHidden()) {
                return;
            }
            int currentPosition = primeMoviePlayer.getCurrentPlayPosition();
            if (currentPosition < telopModel.getStart()) {
                return;
            }
            if (currentPosition > (telopModel.getStart() + telopModel.getDuration())) {
                return;
            }

            BoardObject boardObject = mTelopObjectList.get(index);
            float[] mvpMatrix = new float[16];
            float[] identityMatrix = new float[16];
            telopModel.fillMatrix(mvpMatrix, identityMatrix, mWidth, mHeight, null);
            Texture telopTexture = boardObject.getTexture();

            // Uploaded lazily here on the GL thread and kept on the board until an update or
            // delete drops it.
            if (telopTexture == null) {
                telopTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, telopModel.getBitmap());
                boardObject.setTexture(telopTexture);
            }

            background.enableTexture(shader, telopTexture);
            shader.setUniformMatrix(mvpMatrix, identityMatrix);
            boardObject.draw(shader);
        }

        private void updateModels(Projection.ProjectionType projection) {

            // Mirror ball updates camera angle and position, the other projections only the angle.
            // Flings advance both sights every frame.
            switch (projection){
                case MIRROR_BALL:
                    sights[0].updateCameraAngleAndPosition();
                    sights[1].updateCameraAngleAndPosition();
                    break;
                case RECTILINEAR:
                case LITTLE_PLANET:
                    sights[0].updateCameraAngle(projection);
                    sights[1].updateCameraAngle(projection);
                    break;
                case EQUIRECTANGULAR:
                    sights[0].updateCameraAngle(projection);
                    sights[1].updateCameraAngle(projection);
                    break;
            }

            sights[0].applyFling(projection);
            sights[1].applyFling(projection);
        }

        private void resetTelopObject(){
            synchronized (lock) {
                for (BoardObject boardObject : mTelopObjectList) {
                    boardObject.release();
                }
            }
        }

        public void setFilter(final FilterType type) throws IOException, OpenGLException, InstantiationException, IllegalAccessException {
            // Replaces the main shader with the filter's program and initializes it. The
            // background texture is rebuilt through the queue so it exists for this program, and a
            // null type changes nothing.
            LOG.d("PrimeRenderer.setFilterType: cur: " + filterType + " next: " + type + " shader: " + shader);

            if (type != null) {
                filterType = type;
                filter = type.getFilter();
                shader = filter.getShaderProgram();
                filter.onInit();
                filter.onInitialized();

                if (backgroundImage != null) {
                    buildBackgroundTexture(backgroundImage);
                }
            }
        }

        public void release() {
            if (shader != null) {
                shader.exit();
                shader = null;
            }
        }
    }

    private class TextureUpdater {
        /**
         * Connects the player's Surface to the external movie texture. The frame callback, which
         * may run on another thread, only sets a flag, and the GL thread latches the frame in
         * updateSurface.
         */
        private final SurfaceTexture texture;
        private boolean available = false;

        public TextureUpdater(Texture movieTexture) {
            texture = movieTexture.newSurfaceTexture();
            texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    PrimeMoviePlayer player = getPrimeMoviePlayer();
                    if (player != null) {
                        Size videoSize = player.getCurrentVideoSize();
                        // Runs only when the size changes. A frame that is not exactly twice as
                        // wide as high counts as 2D: 3840x1920 is treated as 360, while 1920x1080
                        // is treated as 2D.
                        if (videoSize != null && !videoSize.equals(PrimeRenderer.this.videoSize)) {
                            PrimeRenderer.this.videoSize = videoSize;
                            LOG.d(String.format("Change video size. %d x %d", videoSize.getWidth(), videoSize.getHeight()));
                            isVideo2D = videoSize.getWidth() != videoSize.getHeight() * 2;
                            LOG.d(String.format("Change video size. 2D:%b %d x %d", isVideo2D, videoSize.getWidth(), videoSize.getHeight()));
                        }
                    }
                    available = true;
                    if (frameAvailableListener != null) {
                        frameAvailableListener.onFrameAvailable(texture);
                    }
                }
            });
        }

        public Surface newSurface() {
            return new Surface(texture);
        }

        public void updateSurface(PrimeShader shader) {
            // Consumes the flag under the lock so each signalled frame is latched once, on the GL
            // thread. The transform is copied into stMatrix for the 2D path and also given to the
            // 360 shader when one is passed.
            boolean newData = false;
            synchronized (this) {
                if (available) {
                    newData = true;
                    available = false;
                }
            }

            if (newData) {
                checkGlError("SurfaceTexture.updateTexImage");
                texture.updateTexImage();
                texture.getTransformMatrix(stMatrix);
                if (shader != null) {
                    shader.updateTransformMatrix(texture);
                }
            }
        }
    }

    /**
     * captureStarted is called on the GL thread, only for single captures. captureCompleted is
     * called on a background thread with the flipped bitmap.
     */
    public interface CaptureListener extends EventListener {

        void captureStarted(int index);

        void captureCompleted(Bitmap bitmap, int index);
    }
}
