/*
 * Renders a spherical panorama with OpenGL ES 2.0 in several projections, with stamps, a
 * background image, a thumbnail overlay, a view-path line and optional offscreen snapshots.
 * Callers on other threads hand GL work over through runOnDraw and runOnAfterDraw, whose queues
 * onDrawFrame empties before and after drawing. onDrawFrame wraps drawFrame in the transform
 * controller, drawFrame picks one or two viewports and calls drawSphere per SightPosition, and
 * drawSphere builds matrices in updateMVPMatrix and sets an object-type uniform before each group
 * of objects. The shader program comes from the current filter, so setFilter must run before
 * onSurfaceCreated, and later filter changes swap the program on the GL thread.
 */
package com.jalnevo.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Size;

import com.jalnevo.opengl.object.BackgroundTileObject;
import com.jalnevo.opengl.object.BillboardObject;
import com.jalnevo.opengl.object.LineObject;
import com.jalnevo.opengl.object.SphereObject;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.opengl.object.ThumbnailBackgroundObject;
import com.jalnevo.opengl.object.ThumbnailTileObject;
import com.jalnevo.opengl.object.TileObject;
import com.jalnevo.opengl.util.GLUtil;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.opengl.util.ShaderUtil;
import com.jalnevo.opengl.util.TextureUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import com.calnotor.filter.ACVFilter;
import com.calnotor.filter.AbstractFilter;
import com.calnotor.filter.ImageFilter;
import com.calnotor.filter.None;
import com.calnotor.filter.Pyxis;
import com.calnotor.model.Projection;
import com.calnotor.model.SightPosition;
import com.calnotor.model.Stamp;
import com.calnotor.view.DecorationView;
import com.jalnevo.opengl.FramebufferObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 360度画像表示に関するRenderer
 */

public class OpenGLRenderer extends SphareImageRenderer implements DecorationView.DecorationViewUpdateStamp {
    private static final Logger LOG = new Logger(OpenGLRenderer.class.getSimpleName());

    /**
     * 視線の向きを表す線色
     */
    private static int VIEW_ROTATION_LINE_COLOR = Color.argb(127, 220, 83, 154);

    /**
     * One key of the animated view path: makeLine reads mRotation's X as yaw and Y as pitch in
     * degrees, and mIsReverse is the direction state that makeLine starts from when stepping to
     * the next key.
     */
    public static class ViewRotation {
        /**
         * 視線の向き
         * yaw, pitch, rollで表す
         */
        public Vector3 mRotation;

        /**
         * 常に360度回転している場合は、beforeと比較して処理
         */
        public boolean mIsReverse = false;

        public ViewRotation() {
            super();
        }
    }

    /**
     * Near and far clip distances handed to gluPerspective for every projection and for the
     * equirectangular picking math, so geometry outside 0.1 to 40 units from the eye is not drawn.
     */
    protected static final float FAR_CLIP_DEFAULT = 40.0f;
    protected static final float NEAR_CLIP_DEFAULT = 0.1f;
    protected static final float ANGLE_DEFAULT = 60.0f; //画角
    protected static final float ASPECT_DEFAULT = 1.0f;
    protected static final float CAMERAZ_DEFAULT = -1.0f;

    /**
     * スタンプの最大数
     */
    private final static int MAX_STAMP_SIZE = 16;

    /**
     * Radius 1 from which stamp radii are offset, also passed to calcPos when sizing stamps.
     */
    private static final double RADIUS = 1.0f;

    private final static int SNAPSHOT_SKIP_COUNT_NUM = 5;

    /**
     * Initial view values stored by setInitialViewInfo and applied in onSurfaceCreated; they take
     * effect only when pitch or heading is nonzero, and roll is stored but not applied there.
     */
    private double mInitialPitchDegrees = 0.0d;
    private double mInitialRollDegrees = 0.0d;
    private double mInitialHeadingDegrees = 0.0d;
    private double mInitialFOVDegrees = 0.0d;
    private double mInitialDolly = 0.0d;

    /**
     * スタンプ画像のフロントテクスチャ
     */
    Texture stampFrontTexture;

    /**
     * Rotation held until the first onDrawFrame builds the TransformController, which then
     * receives this same Vector3 reference.
     */
    private Vector3 transformRotation = new Vector3(0);
    private TransformController transformController;
    private RectF trimRect;

    /**
     * Key rotations of the animated view path; drawViewPointLine draws nothing while this is null,
     * and the cached line body is built from it once until setViewRotations replaces it.
     */
    ViewRotation[] mViewRotations;
    private Texture mTextureAnimationPoint;
    private Texture mTextureAnimationTarget;
    BillboardObject mAnimationPointObject;
    BillboardObject mAnimationTargetObject;
    boolean mIsVisibleAnimationLine;
    LineObject mViewRotationLineBody;

    public enum RENDERER_MODE {
        VIEW,
        EDIT_STAMP,
    }

    /**
     * In EDIT_STAMP, doFling and doScroll zero the vertical component and updateScale ignores
     * pinches.
     */
    private RENDERER_MODE mode = RENDERER_MODE.VIEW;

    /**
     * Model-view and projection matrices shared by every object drawn in a pass; updateMVPMatrix
     * refills them per sight, and the thumbnail overlay overwrites both with identity, so anything
     * drawn after the overlay in the same pass would lose the camera.
     */
    private float[] mMatrix = new float[16];
    private float[] pMatrix = new float[16];

    /**
     * Two independent view states: index 0 drives every projection and all single-sight queries,
     * index 1 is drawn only as the second half in SPLIT mode.
     */
    private final SightPosition sights[] = new SightPosition[2];
    private ImageCorrectionItems mImageCorrectionItems = new ImageCorrectionItems();
    /**
     * Width over height of one drawn viewport, fed to gluPerspective; in SPLIT mode it is the
     * aspect of a half, for example 960x1080 gives about 0.889.
     */
    private float screenAspect;
    private boolean startFade = false;

    private TileObject tileObject;

    private GLSurfaceView view;

    /**
     * True while a stamp is queued for creation but not yet in stamps, so getStampCount can count
     * it before the GL thread adds it.
     */
    private boolean isAddingStamp = false;
    boolean mChangeEqui = false;

    /**
     * Drawn area as fractions of the screen with a top-left origin; (0,0,1,1) is the full surface.
     */
    private RectF viewport = new RectF(0f, 0f, 1f, 1f);
    private Size screenSize = new Size(0, 0);

    private Projection.ProjectionType projection = Projection.ProjectionType.MIRROR_BALL;

    /**
     * Last requested filter type, compared in setFilter so the same type is not rebuilt.
     */
    private ImageFilter.FilterType filter = null;
    /**
     * Filter whose program is attached; replaced on the caller thread in setFilter while the
     * program swap waits for the GL thread.
     */
    private AbstractFilter _filter = null;
    private Bitmap thumbImage;
    private Texture thumbTexture;

    private ThumbnailTileObject thumbObject;
    private ThumbnailBackgroundObject thumbBackgroundObject;

    /**
     * While isSnapShot is set, onDrawFrame renders into snapshotFrameBuffer and counts
     * mSnapShotSkipCount down before reading pixels.
     */
    private boolean isSnapShot = false;
    private FramebufferObject snapshotFrameBuffer;
    private int mSnapShotSkipCount = 0;
    /**
     * Frames drawn into the snapshot buffer before it is read, so the capture shows a settled frame.
     */
    private static final int SNAPSHOT_SKIP_COUNT = 2;

    private OnRenderInterfaceListener renderListener = null;
    /**
     * テクスチャロードリスナー
     */
    private OnTextureLoadingListener textureListener = null;

    /**
     * Stamp objects in insertion order; position i gets radius 0.992 - i * 0.007, so order sets
     * depth, and creation, release and removal run on the GL thread.
     */
    private ArrayList<StampObject> stamps = new ArrayList<>();

    private ShaderProgram shaderProgram = null;


    private BackgroundTileObject backgroundObject;
    Bitmap backgroundImage;
    Texture backgroundTexture;
    private Texture sphereTexture = null;
    private Bitmap sphereTextureBitmap;
    private SphereObject sphereObject;

    /**
     * スタンプオブジェクト同士が間隔を取るようにするための間隔差分
     */
    private final double STAMP_RADIUS_DIFF_BASE = -0.008;
    /**
     * Radius step between consecutive stamps: stamp i sits at RADIUS + STAMP_RADIUS_DIFF_BASE - i
     * * STAMP_RADIUS_DIFF, giving 0.992, 0.985, 0.978 and down to 0.887 for the sixteenth, so no
     * two share a depth.
     */
    private final double STAMP_RADIUS_DIFF = 0.007;

    /**
     * Work queued from any thread and run on the GL thread, mRunOnDraw at the start of onDrawFrame
     * and mRunOnAfterDraw at its end; each queue is its own lock.
     */
    private final Queue<Runnable> mRunOnDraw;
    private final Queue<Runnable> mRunOnAfterDraw;

    //背景画像設定済フラグ
    boolean mIsInitBackground = false;

    public interface OnTextureLoadingListener {
        /**
         * テクスチャ読み込み開始時に発行される
         */
        void start();

        /**
         * テクスチャ読み込み終了時に発行される
         */
        void complete();
    }

    public interface OnRenderInterfaceListener {
        /**
         * 描画後に呼び出される(スナップショットを取得する必要がある場合のみ呼び出される)
         *
         * @param bitmap スナップショット
         * @param stamps スタンプ
         */
        void onFinish(Bitmap bitmap, ArrayList<StampObject> stamps);

        void onDrawEnd();

        void onChanged(int width, int height);
    }

    public interface OnCaptureBitmapListener {
        void onCaptureBitmap(Bitmap bitmap);
    }

    public interface RemoveStampListener {
        void onRemoveStamp();
    }

    /**
     * Both constructors create the queues and the two sights; the filter stays unset until
     * setFilter, which onSurfaceCreated needs for its shader program.
     */
    public OpenGLRenderer(Context context) {
        super(context);
        mRunOnDraw = new LinkedList<>();
        mRunOnAfterDraw = new LinkedList<>();
        sights[0] = new SightPosition();
        sights[1] = new SightPosition();
        filter = null;

    }

    public OpenGLRenderer(Context context, Bitmap thumbImage) {
        super(context);
        mRunOnDraw = new LinkedList<>();
        mRunOnAfterDraw = new LinkedList<>();
        sights[0] = new SightPosition();
        sights[1] = new SightPosition();
        filter = null;
        this.thumbImage = thumbImage;
    }

    public void setView(GLSurfaceView view) {
        this.view = view;
    }

    public void setTrimRect(RectF trimRect) {
        this.trimRect = trimRect;
    }

    public RectF getTrimRect() {
        return this.trimRect;
    }

    /**
     * Stores the caller's vector itself, not a copy, and forwards it to the controller once one
     * exists, so later changes to that vector reach the transform directly.
     */
    public void setTransformRotation(Vector3 transformRotation) {
        this.transformRotation = transformRotation;
        if (this.transformController == null) {
            return;
        }
        this.transformController.transformRotation = transformRotation;
    }

    /**
     * Before the first frame returns a copy of the pending rotation; afterwards the controller's
     * live vector is returned, which callers can change in place.
     */
    public Vector3 getTransformRotation() {
        if (this.transformController == null) {
            return new Vector3(transformRotation);
        }
        return this.transformController.transformRotation;
    }

    public void setTransformEnable(boolean isEnable) {
        // Deferred to the GL thread because the controller is created there at the top of
        // onDrawFrame, before the queue is run in that same frame.
        this.runOnDraw(() -> this.transformController.setEnable(isEnable));
    }

    public boolean isTransformEnable() {
        if (this.transformController == null) {
            return false;
        }
        return this.transformController.isEnable();
    }

    /**
     * Replaces the overlay bitmap on the caller thread and starts the fade; GL objects for it are
     * built only when setThumbTexture or onSurfaceCreated runs.
     */
    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
        fadeThumbImage(true);
    }

    /**
     * thumbImageからサムネイル用のTextureとオブジェクトを生成する
     */
    public void setThumbTexture() {
        LOG.i("setThumbTexture()");
        // Runs on the GL thread because it frees and creates textures; the old overlay objects and
        // texture are released before the new ones are made, and nothing happens while thumbImage
        // is null.
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                try {
                    if (thumbImage != null) {
                        if (thumbObject != null) {
                            thumbObject.release();
                            thumbObject = null;
                        }
                        if (thumbBackgroundObject != null) {
                            thumbBackgroundObject.release();
                            thumbBackgroundObject = null;
                        }
                        if (thumbTexture != null) {
                            thumbTexture.release();
                            thumbTexture = null;
                        }
                        // Thumbnail texture uses unit 2, apart from the sphere and background on
                        // unit 0 and stamps on unit 1.
                        thumbTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, thumbImage);
                        thumbObject = new ThumbnailTileObject(OpenGLRenderer.this, thumbTexture, 0d, 0d,
                                thumbImage.getWidth(), thumbImage.getHeight());
                        thumbBackgroundObject = new ThumbnailBackgroundObject(OpenGLRenderer.this, thumbTexture,
                                0d, 0d, thumbImage.getWidth(), thumbImage.getHeight());
                    }
                } catch (IOException | OpenGLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Alpha changes apply only when both overlay objects exist; before the GL thread has built
     * them the call does nothing.
     */
    public void setThumbAlpha(Float alpha) {
        if (thumbObject != null && thumbBackgroundObject != null) {
            thumbObject.setAlpha(alpha);
            thumbBackgroundObject.setAlpha(alpha);
        }
    }

    public void resetThumbAlpha() {
        if (thumbObject != null && thumbBackgroundObject != null) {
            thumbObject.resetAlpha();
            thumbBackgroundObject.resetAlpha();
        }
    }

    /**
     * The flag is remembered so overlay objects created later in onSurfaceCreated start with the
     * same fade state.
     */
    public void fadeThumbImage(boolean isNeedAnim) {
        startFade = isNeedAnim;
        if (thumbObject != null && thumbBackgroundObject != null) {
            LOG.i("fadeThumbImage()");
            thumbObject.setStartFade(isNeedAnim);
            thumbBackgroundObject.setStartFade(isNeedAnim);
        }
    }

    /**
     * Loads the panorama through checkSphereImage, which may throw IOException, then gives both
     * sights the same gesture modifier.
     */
    public void setupForView(File path, float angle, boolean isUseOrientationSensor)
            throws IOException {
        checkSphereImage(path, isUseOrientationSensor);
        setGestureModifire(angle);
    }

    public void setGestureModifire(float gestureModifire) {
        sights[0].setGestureModifier(gestureModifire);
        sights[1].setGestureModifier(gestureModifire);
    }

    public void stopFling() {
        sights[0].stopFling();
        sights[1].stopFling();
    }

    /**
     * Reports only the primary sight; the split view's second sight is not consulted.
     */
    public boolean isFling() {
        return sights[0].isFling();
    }

    /**
     * 基準点マークなどの情報を表すための視線の向きの点までの距離
     */
    protected static final double VIEWPOINT_DEPTH = 0.99;

    /**
     * 視線の向きの変更の精度
     */
    protected static final int VIEWPOINT_ROT_DIV = 100;

    public float getAngle() {
        return sights[0].getAngle();
    }

    public float getAngle(int id) {
        return sights[id].getAngle();
    }

    public float getCameraAngle() {
        return sights[0].getCameraAngle();
    }

    /**
     * Builds GL state and the scene objects on the GL thread when the surface is created.
     * textureListener gets start before loading and complete in finally, so complete arrives even
     * when loading fails; a failure is logged and can leave objects null, in which case drawSphere
     * draws nothing.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.i("onSurfaceCreated");

        // Premultiplied-alpha blending: the source colour is used as is and the destination is
        // scaled by one minus source alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        try {
            // Takes the program from the filter chosen in setFilter, so setFilter must have run
            // before the surface exists.
            shaderProgram = _filter.getShaderProgram();
            shaderProgram.attach();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
        // When both stored pitch and heading are zero the sights compute their defaults, even if a
        // field of view or dolly was stored; otherwise both sights get the stored pitch, heading,
        // dolly and field of view.
        if (mInitialPitchDegrees == 0.0d && mInitialHeadingDegrees == 0.0d) {
            sights[0].updateCameraAngleAndPosition();
            sights[1].updateCameraAngleAndPosition();
        } else {
            sights[0].setPitch((float) this.mInitialPitchDegrees);
            sights[0].setYaw((float) this.mInitialHeadingDegrees);
            sights[0].setPosZ((float) this.mInitialDolly);
            sights[0].setCameraAngle((float) this.mInitialFOVDegrees);
            sights[1].setPitch((float) this.mInitialPitchDegrees);
            sights[1].setYaw((float) this.mInitialHeadingDegrees);
            sights[1].setPosZ((float) this.mInitialDolly);
            sights[1].setCameraAngle((float) this.mInitialFOVDegrees);
        }

        try {
            if (this.textureListener != null) {
                this.textureListener.start();
            }

            // currentTextureFile and viewOriginalWidth come from the superclass; the decoded
            // bitmap is kept because prepareStampObject builds new stamps from it.
            sphereTextureBitmap = getTextureBitmap(this.currentTextureFile.getPath(), this.viewOriginalWidth);
            if (sphereTextureBitmap != null) {
                sphereTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE0, sphereTextureBitmap);
                sphereTexture.active();
            }
            sphereObject = new SphereObject(this, sphereTexture, this.viewElevationAngle,
                    this.viewHorizontalAngle);
            tileObject = new TileObject(this, sphereTexture, 0d, 0d);
            backgroundObject = new BackgroundTileObject(this, sphereTexture, 0d, 0d);

            // Overlay objects are built here when a thumbnail was supplied before the surface
            // existed, taking the remembered fade flag.
            if(thumbImage != null) {
                thumbTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, thumbImage);
                thumbObject = new ThumbnailTileObject(this, thumbTexture, 0d, 0d,
                        thumbImage.getWidth(), thumbImage.getHeight());
                thumbBackgroundObject = new ThumbnailBackgroundObject(this, thumbTexture,
                        0d, 0d, thumbImage.getWidth(), thumbImage.getHeight());
                thumbObject.setStartFade(startFade);
                thumbBackgroundObject.setStartFade(startFade);
            }

        } catch (OpenGLException | IOException e) {
            LOG.e("Failed to create model", e);
        } finally {
            if (this.textureListener != null) {
                this.textureListener.complete();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        LOG.d("onSurfaceChanged() w: " + w + " h: " + h);

        // A surface change resets the viewport to the full surface, replacing any partial viewport
        // set earlier.
        setScreenViewportSize(new Size(w, h), new RectF(0f, 0f, 1f, 1f));
        if (thumbTexture != null && thumbImage != null) {
            thumbObject.onSurfaceChanged(w, h);
        }

        // setScreenViewportSize has already notified thumbObject and renderListener, so each
        // surface change delivers onChanged twice with the same size.
        if (this.renderListener != null) {
            this.renderListener.onChanged(w, h);
        }
    }

    /**
     * Records size and viewport and resizes the sights; in SPLIT each sight gets half the surface,
     * side by side when the orientation is HORIZONTAL and stacked otherwise, and screenAspect
     * follows the half.
     */
    public void setScreenViewportSize(Size size, RectF viewport) {
        LOG.d(String.format("setScreenViewportSize size:%s viewport:%s",
                size, viewport));
        this.screenSize = size;
        this.viewport = viewport;

        int w = size.getWidth();
        int h = size.getHeight();

        if (Projection.ProjectionType.SPLIT.equals(this.projection)) {
            Projection.Orientation orientation = Projection.Orientation.getOrientation(w, h);
            int vsw, vsh;
            if (Projection.Orientation.HORIZONTAL.equals(orientation)) {
                vsw = w / 2;
                vsh = h;
            } else {
                vsw = w;
                vsh = h / 2;
            }
            sights[0].resize(this.projection, vsw, vsh);
            sights[1].resize(this.projection, vsw, vsh);
            // Example: HORIZONTAL 1920x1080 gives halves of 960x1080 and an aspect of about 0.889;
            // stacked 1080x1920 gives 1080x960 and 1.125.
            screenAspect = (float) ((double) vsw / vsh);
        } else {
            sights[0].resize(this.projection, w, h);
            sights[1].resize(this.projection, w, h);
            screenAspect = (float) ((double) w / (double) h);
        }
        if (thumbTexture != null && thumbImage != null) {
            thumbObject.onSurfaceChanged(w, h);
        }

        if (this.renderListener != null) {
            this.renderListener.onChanged(w, h);
        }
    }

    /**
     * Runs per frame on the GL thread: queued work, the snapshot buffer, the transform controller
     * around drawFrame, snapshot readback, the draw-end callback and finally the after-draw queue.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The controller is built lazily here on the GL thread and takes the rotation stored by
        // setTransformRotation.
        if (this.transformController == null) {
            this.transformController = new TransformController();
            this.transformController.transformRotation = this.transformRotation;
        }
        // Queued tasks run before drawing so objects they create or release are settled for this
        // frame.
        runAll(mRunOnDraw);
        if (isSnapShot) {
            // The snapshot buffer is sized to the viewport part of the screen, for example
            // 1080x1920 with viewport width 0.5 gives 540x1920, and lives until the capture
            // completes.
            if (snapshotFrameBuffer == null) {
                int w = (int) (this.screenSize.getWidth() * this.viewport.width());
                int h = (int) (this.screenSize.getHeight() * this.viewport.height());
                snapshotFrameBuffer = new FramebufferObject(w, h);
                snapshotFrameBuffer.enable();
                LOG.d(String.format("onDrawFrame framebuffer size:%dx%d", w, h));
                GLResult.logError("snapshotFrameBuffer.enable()");
            }
        }
        // Enabled on every snapshot frame, including the one that created it, so each skipped
        // frame also renders offscreen.
        if (isSnapShot) {
            snapshotFrameBuffer.enable();
        }
        // A fresh Size copy and the current trim rectangle are handed over every frame before
        // rotation starts.
        this.transformController.screenSize = new Size(this.screenSize.getWidth(), this.screenSize.getHeight());
        this.transformController.setTrimmingInfo(this.trimRect);
        this.transformController.startRotation();
        GLResult.logError("startRotation()");
        // 描画開始
        drawFrame();
        GLResult.logError("drawFrame()");
        this.transformController.endRotation();

        GLResult.logError("transformController.endRotation()");
        if (isSnapShot) {
            // With SNAPSHOT_SKIP_COUNT at 2 the first frame counts down to 1 and returns early,
            // skipping onDrawEnd and the after-draw queue for that frame; the second reaches 0 and
            // is read back.
            --mSnapShotSkipCount;
            if (mSnapShotSkipCount> 0) {
                return;
            }
			// Pixels are read while the offscreen buffer is still bound, then the buffer and flag
			// are cleared so the next enableSnapShot builds a new one.
			Bitmap bitmap = createBitmapFromGLSurface(0, 0,
                    (int) (this.screenSize.getWidth() * this.viewport.width()),
                    (int) (this.screenSize.getHeight() * this.viewport.height()));
			snapshotFrameBuffer.disable();
			snapshotFrameBuffer.release();
			snapshotFrameBuffer = null;
			isSnapShot = false;
            // onFinish receives the live stamp list, not a copy.
            if (this.renderListener != null) {
                this.renderListener.onFinish(bitmap, stamps);
            }
        }
        // onDrawEnd fires on every frame that reaches this point, snapshot or not.
        if (this.renderListener != null) {
            this.renderListener.onDrawEnd();
        }
        // After-draw tasks see the finished frame, which captureBitmap relies on when reading
        // pixels.
        runAll(mRunOnAfterDraw);
    }

    /**
     * Clears colour and depth, then draws either one viewport with sights[0] or, in SPLIT, up to
     * two halves each with its own sight.
     */
    void drawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        int sw = this.screenSize.getWidth();
        int sh = this.screenSize.getHeight();
        // Converts the fractional viewport, whose origin is top-left, to GL window pixels whose
        // origin is bottom-left, flipping y: viewport (0,0,1,0.5) on 1080x1920 becomes
        // (0,960,1080,1920).
        Rect drawableArea = new Rect(
                (int)(this.viewport.left * sw),
                (int)((1.0f - this.viewport.bottom) * sh),
                (int)(this.viewport.right * sw),
                (int)((1.0f - this.viewport.top) * sh)
        );
        if (Projection.ProjectionType.SPLIT.equals(this.projection)) {
            Rect rect1, rect2;
            Projection.Orientation orientation = Projection.Orientation.getOrientation(sw, sh);
            // Rect.intersect shrinks each half to its overlap with the drawable area and returns
            // false when there is none, in which case that half is skipped.
            if (Projection.Orientation.HORIZONTAL.equals(orientation)) {
                // 左右に2分割
                int w = sw / 2;
                rect1 = new Rect(0, 0, w, sh);
                if (!rect1.intersect(drawableArea)) {
                    rect1 = null;
                }
                rect2 = new Rect(w, 0, sw, sh);
                if (!rect2.intersect(drawableArea)) {
                    rect2 = null;
                }
            } else {
                // 上下に2分割
                int h = sh / 2;
                // GL window y grows upward, so rect1 spanning h to sh is the upper half and shows
                // sights[0], while rect2 is the lower half.
                rect1 = new Rect(0, h, sw, sh);
                if (!rect1.intersect(drawableArea)) {
                    rect1 = null;
                }
                rect2 = new Rect(0, 0, sw, h);
                if (!rect2.intersect(drawableArea)) {
                    rect2 = null;
                }
            }

            // Halves pass a null viewport to drawSphere, unlike the single view.
            if (rect1 != null) {
                GLES20.glViewport(rect1.left, rect1.top,
                        rect1.width(), rect1.height());
                drawSphere(sights[0], null);
            }
            if (rect2 != null) {
                GLES20.glViewport(rect2.left, rect2.top,
                        rect2.width(), rect2.height());
                drawSphere(sights[1], null);
            }
        } else {
            // Only the width and height of the drawable area are used, with the origin kept at
            // 0,0.
            GLES20.glViewport(0, 0, drawableArea.width(), drawableArea.height());
            drawSphere(sights[0], this.viewport);
        }
    }

    /**
     * Draws the scene for one sight into the current viewport, returning without drawing while the
     * sight, sphere texture, sphere or tile object or program is missing. Depth testing is
     * re-enabled on each call since the thumbnail overlay of the previous pass turns it off.
     */
    public void drawSphere(SightPosition sight, RectF viewport) {
        if (sight == null) {
            return;
        }
        if (sphereTexture == null) {
            return;
        }

        if (sphereObject == null || tileObject == null) {
            return;
        }

        if (shaderProgram == null) {
            return;
        }
        // Attached on every call, then the correction uniforms and the filter's own per-draw setup
        // run before any object is drawn.
        shaderProgram.attach();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        applyImageCorrectionItems();
        if (this._filter != null) {
            this._filter.onDraw();
        }

        if (sight == null) {
            return;
        }
        if (sphereTexture == null) {
            return;
        }

        if (sphereObject == null || tileObject == null) {
            return;
        }

        // Object-type values used below: 0 sphere or tile, 1 stamps, 2 background, 3 line, 4 point
        // icons, 5 thumbnail overlay.
        ShaderUtil.setUniformObjectType(shaderProgram, 0);

        // Each projection updates its camera its own way, then draws its objects, ending with the
        // overlay.
        switch (projection) {
            case MIRROR_BALL:
            case SPLIT:
                //カメラアングルとカメラポジション計算
                sight.updateCameraAngleAndPosition();
                // applyFling runs before updateMVPMatrix so inertia from doFling moves the camera
                // in the same frame.
                sight.applyFling(projection);

                updateMVPMatrix(sight);
                //背景画像設定
                if (backgroundTexture != null && backgroundImage != null && mIsInitBackground) {
                    // Once mIsInitBackground is set the background draws before the sphere.
                    ShaderUtil.setUniformObjectType(shaderProgram, 2);
                    backgroundTexture.active();
                    backgroundObject.draw(0, 0, mMatrix, pMatrix);
                }

                ShaderUtil.setUniformObjectType(shaderProgram, 0);
                sphereTexture.active();
                sphereObject.draw(0, 0, mMatrix, pMatrix);

                //視線の向き表示
                drawViewPointLine();

                ShaderUtil.setUniformObjectType(shaderProgram, 1);

                for (StampObject so : stamps) {
                    Texture t = so.getTexture();
                    if (t != null) {
                        t.active();
                    }
                    so.draw(0, 0, mMatrix, pMatrix);
                }
                //背景画像設定
                if (backgroundTexture != null && backgroundImage != null && !mIsInitBackground) {
                    //背景画像設定
                    ShaderUtil.setUniformObjectType(shaderProgram, 2);
                    backgroundTexture.active();
                    backgroundObject.draw(0, 0, mMatrix, pMatrix);
                    // On the first frame that has the background texture after applyBackground,
                    // the background draws after the stamps instead; setting the flag sends later
                    // frames through the earlier branch.
                    mIsInitBackground = true;
                }

                if (thumbTexture != null && thumbImage != null) {
                    // オーバーレイ画像（サムネイル)を表示
                    // 深度テスト機能を解除し（常に最前面描画）、MVP行列を初期化
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    ShaderUtil.setUniformObjectType(shaderProgram, 5);
                    thumbTexture.active();
                    // Identity matrices place the overlay in clip space regardless of the camera;
                    // updateMVPMatrix refills them on the next drawSphere.
                    Matrix.setIdentityM(mMatrix, 0);
                    Matrix.setIdentityM(pMatrix, 0);
                    thumbBackgroundObject.draw(0, 0, mMatrix, pMatrix);
                    thumbObject.draw(0, 0, mMatrix, pMatrix);
                }

                break;
            // Little planet updates only the camera angle, not the position, before applying
            // fling, and draws no background.
            case LITTLE_PLANET:
                //カメラアングルとカメラポジション計算
                sight.updateCameraAngle(projection);
                sight.applyFling(projection);

                updateMVPMatrix(sight);

                ShaderUtil.setUniformObjectType(shaderProgram, 0);
                sphereTexture.active();
                sphereObject.draw(0, 0, mMatrix, pMatrix);

                //視線の向き表示
                drawViewPointLine();

                ShaderUtil.setUniformObjectType(shaderProgram, 1);
                for (StampObject so : stamps) {
                    Texture t = so.getTexture();
                    if (t != null) {
                        t.active();
                    }
                    so.draw(0, 0, mMatrix, pMatrix);
                }
                if (thumbTexture != null && thumbImage != null) {
                    // オーバーレイ画像（サムネイル)を表示
                    // 深度テスト機能を解除し（常に最前面描画）、MVP行列を初期化
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    ShaderUtil.setUniformObjectType(shaderProgram, 5);
                    thumbTexture.active();
                    Matrix.setIdentityM(mMatrix, 0);
                    Matrix.setIdentityM(pMatrix, 0);
                    thumbBackgroundObject.draw(0, 0, mMatrix, pMatrix);
                    thumbObject.draw(0, 0, mMatrix, pMatrix);
                }

                break;
            // Equirectangular draws the flat tileObject instead of the sphere, skips the camera
            // update and draws no stamps or view line.
            case EQUIRECTANGULAR:
                sight.applyFling(projection);

                updateMVPMatrix(sight);

                if (backgroundTexture != null && backgroundImage != null && mIsInitBackground) {
                    //背景画像設定
                    ShaderUtil.setUniformObjectType(shaderProgram, 2);
                    backgroundTexture.active();
                    backgroundObject.draw(0, 0, mMatrix, pMatrix);
                }

                ShaderUtil.setUniformObjectType(shaderProgram, 0);
                sphereTexture.active();
                tileObject.draw(0, 0, mMatrix, pMatrix);
                if (backgroundTexture != null && backgroundImage != null && !mIsInitBackground) {
                    //背景画像設定
                    ShaderUtil.setUniformObjectType(shaderProgram, 2);
                    backgroundTexture.active();
                    backgroundObject.draw(0, 0, mMatrix, pMatrix);
                    mIsInitBackground = true;
                }

                if (thumbTexture != null && thumbImage != null) {
                    // オーバーレイ画像（サムネイル)を表示
                    // 深度テスト機能を解除し（常に最前面描画）、MVP行列を初期化
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    ShaderUtil.setUniformObjectType(shaderProgram, 5);
                    thumbTexture.active();
                    Matrix.setIdentityM(mMatrix, 0);
                    Matrix.setIdentityM(pMatrix, 0);
                    thumbBackgroundObject.draw(0, 0, mMatrix, pMatrix);
                    thumbObject.draw(0, 0, mMatrix, pMatrix);
                }
                break;

            // Rectilinear draws the same objects as little planet; only the matrices differ.
            case RECTILINEAR:
                //カメラアングルとカメラポジション計算
                sight.updateCameraAngle(projection);
                sight.applyFling(projection);

                updateMVPMatrix(sight);

                ShaderUtil.setUniformObjectType(shaderProgram, 0);
                sphereTexture.active();
                sphereObject.draw(0, 0, mMatrix, pMatrix);

                //視線の向き表示
                drawViewPointLine();

                //スタンプ表示
                ShaderUtil.setUniformObjectType(shaderProgram, 1);

                for (StampObject so : stamps) {
                    Texture t = so.getTexture();
                    if (t != null) {
                        t.active();
                    }
                    so.draw(0, 0, mMatrix, pMatrix);
                }

                if (this.thumbTexture != null && this.thumbImage != null) {
                    // オーバーレイ画像（サムネイル)を表示
                    // 深度テスト機能を解除し（常に最前面描画）、MVP行列を初期化
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    ShaderUtil.setUniformObjectType(shaderProgram, 5);
                    thumbTexture.active();
                    Matrix.setIdentityM(mMatrix, 0);
                    Matrix.setIdentityM(pMatrix, 0);
                    thumbBackgroundObject.draw(0, 0, mMatrix, pMatrix);
                    thumbObject.draw(0, 0, mMatrix, pMatrix);
                }
                break;

            // Any other projection draws the sphere with fling and matrices only, without
            // activating a texture, background, stamps or overlay.
            default:
                sight.applyFling(projection);

                updateMVPMatrix(sight);

                ShaderUtil.setUniformObjectType(shaderProgram, 0);
                sphereObject.draw(0, 0, mMatrix, pMatrix);
                break;
        }
    }

    /**
     * Reads a w by h block from the bound framebuffer and returns it as an ARGB_8888 bitmap with a
     * top-left origin, or null when glReadPixels throws GLException. It allocates two int arrays
     * of w*h, about 8 MB each for 1080x1920, which can raise OutOfMemoryError.
     */
    private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h) throws OutOfMemoryError {
        LOG.d("createBitmapFromGLSurface() " + w+ "x" + h);
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];

        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        try {
            GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            // RとBを入れ替えつつ上下反転する
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // Bits 16 to 23 and bits 0 to 7 are exchanged while alpha and green stay:
                    // 0xFF0000FF becomes 0xFFFF0000, turning the packed RGBA read into Bitmap's
                    // ARGB order.
                    int pix = bitmapBuffer[i * w + j];
                    int pb = (pix >> 16) & 0xff;
                    int pr = (pix << 16) & 0x00ff0000;
                    int pix1 = (pix & 0xff00ff00) | pr | pb;
                    // Row i from the bottom goes to row h - i - 1 because GL rows start at the
                    // bottom and Bitmap rows at the top.
                    bitmapSource[(h - i - 1) * w + j] = pix1;
                }
            }
        } catch (GLException e) {
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Shows the stamp being placed as a preview: its position is taken from the current view at
     * once, and on the GL thread its texture goes to the first stamp whose getIsEdited() is false,
     * or a new StampObject is created when there is none.
     */
    @Override
    public void prepareStampObject(Stamp stamp) {
        //スタンプ設置前の設定
        calcAndUpdateStampPos(stamp);

        // Set on the caller thread so getStampCount counts the pending stamp; 3 stamps plus a
        // pending one reports 4.
        isAddingStamp = true;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                Bitmap stampBitmap = stamp.getBitmap();
                // The new texture exists before the old one is released, so stampFrontTexture
                // never refers to a released texture.
                Texture oldTexture = stampFrontTexture;
                stampFrontTexture = TextureUtil.createTexture(
                        GLES20.GL_TEXTURE1, stampBitmap);
                stampFrontTexture.active();
                if (oldTexture != null) {
                    oldTexture.release();
                }

                // 未編集のスタンプがあれば、最初の1つだけ差し替える
                for (StampObject so : stamps) {
                    if (!so.getIsEdited()) {
                        so.setTexture(stampFrontTexture);
                        so.setStamp(stamp);
                        try {
                            so.uploadStamps();
                        } catch (OpenGLException e) {
                            e.printStackTrace();
                        }

                        isAddingStamp = false;
                        break;
                    }
                }

                // Still set only when no unedited stamp took the texture, so a new object is
                // needed.
                if (isAddingStamp) {
                    // Yaw in degrees to radians plus a quarter turn: yaw 90 gives pi/2 + pi/2 = pi
                    // before MathUtil.normalize0To2Pi.
                    double thetaRad = sights[0].getYaw() / 360d * (2d * Math.PI) + Math.PI / 2d;
                    thetaRad = MathUtil.normalize0To2Pi(thetaRad);

                    LOG.d("centerTheta: " + thetaRad);

                    // The new stamp takes the next depth slot after the existing ones; with 2
                    // stamps the radius is 1.0 - 0.008 - 2 * 0.007 = 0.978.
                    double radius = RADIUS + STAMP_RADIUS_DIFF_BASE - stamps.size() * STAMP_RADIUS_DIFF;

                    StampObject stampObject = null;
                    try {
                        stampObject = new StampObject(OpenGLRenderer.this, stampFrontTexture,
                                viewElevationAngle, viewHorizontalAngle, thetaRad, stamp,
                                sphereTextureBitmap, radius);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OpenGLException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block adds only a constructed object and clears the pending
                        // flag even when construction failed.
                        if (stampObject != null) {
                            stamps.add(stampObject);
                        }
                        isAddingStamp = false;
                    }
                }
            }
        });
    }

    /**
     * On the GL thread removes and releases every stamp whose getIsEdited() is false, such as
     * previews from prepareStampObject, and drops stampFrontTexture; remaining stamps keep their
     * radii.
     */
    @Override
    public void resetStampObject() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if(stamps == null){
                    return;
                }
                // The iterator's remove lets the list shrink during the loop.
                Iterator<StampObject> itr = stamps.iterator();
                while (itr.hasNext()) {
                    StampObject so = itr.next();
                    if (!so.getIsEdited()) {
                        so.release();
                        itr.remove();
                        stampFrontTexture = null;
                    }
                }
            }
        });
    }

    /**
     * When calcStampPos is true the position is retaken from the current view. On the GL thread
     * each stamp whose getIsEdited() is false gets isEdited() called, stampFrontTexture is cleared
     * and the stamp is re-uploaded; the texture built from the bitmap here is released before the
     * task ends.
     */
    public void addStamp(Stamp stamp, boolean calcStampPos)
            throws IOException, OpenGLException {
        if (calcStampPos) {
            //スタンプ設置前の設定
            calcAndUpdateStampPos(stamp);
        }

        isAddingStamp = true;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                Bitmap stampBitmap = stamp.getBitmap();
                Texture addTexture = TextureUtil.createTexture(
                        GLES20.GL_TEXTURE1, stampBitmap);
                addTexture.active();

                double thetaRad = sights[0].getYaw() / 360d * (2d * Math.PI) + Math.PI / 2d;
                thetaRad = MathUtil.normalize0To2Pi(thetaRad);

                LOG.d("centerTheta: " + thetaRad);


                for (StampObject so : stamps) {
                    if (!so.getIsEdited()) {
                        so.isEdited();
                        stampFrontTexture = null;
                        try {
                            so.uploadStamps();
                        } catch (OpenGLException e) {
                            e.printStackTrace();
                        }
                    }
                }

                addTexture.release();
                isAddingStamp = false;
            }

        });
    }

    /**
     * Runs on the GL thread. Releases and removes the object holding this exact Stamp instance,
     * then moves each later stamp one depth slot outward; if none matches, the first loop consumes
     * the iterator and nothing else changes.
     */
    void removeStampForDraw(Stamp stamp) {
        Iterator<StampObject> itr = stamps.iterator();
        int index = 0;
        while (itr.hasNext()) {
            StampObject stampObject = itr.next();
            if (stamp == stampObject.getStamp()) {
                stampObject.release();
                itr.remove();
                break;
            }
            ++index;
        }
        while (itr.hasNext()) {
            StampObject stampObject = itr.next();
            // index starts at the removed slot, so with three stamps and the middle one removed,
            // the last one moves from 0.978 to 0.985.
            double radius = RADIUS + STAMP_RADIUS_DIFF_BASE - index * STAMP_RADIUS_DIFF;
            try {
                stampObject.updateRadius(radius);
            } catch (OpenGLException e) {
                e.printStackTrace();
            }
            ++index;
        }
    }

    /**
     * The listener is called on the GL thread after the removal.
     */
    public void removeStamp(final Stamp stamp, final RemoveStampListener listener) {
        runOnDraw(() -> {
            removeStampForDraw(stamp);
            if (listener != null) {
                listener.onRemoveStamp();
            }
        });
    }

    public void removeStamp(final Stamp stamp) {
        removeStamp(stamp, null);
    }

    /**
     * Queues one removal per stamp; the list is not changed during this loop because the removals
     * run later on the GL thread.
     */
    public void removeStampAll() {
        for (StampObject stamp : this.stamps) {
            removeStamp(stamp.getStamp());
        }
    }

    /**
     * Pitch and yaw of the primary sight become the stamp's initial elevation and horizontal
     * angles.
     */
    private void calcAndUpdateStampPos(Stamp stamp) {
        //スタンプ張り付け座標の設定（現在の視線位置）
        stamp.setInitialElevationAngle(sights[0].getPitch());
        stamp.setInitialHorizontalAngle(sights[0].getYaw());
    }

    /**
     * Entering edit mode stops fling and enables stamp handling on sights[0] for the current
     * projection.
     */
    public void setDecorEnabled(boolean enabled) {
        if (enabled) {
            sights[0].stopFling();
            sights[0].enableStamp(this.getProjection());
            mode = RENDERER_MODE.EDIT_STAMP;
        } else {
            sights[0].disableStamp();
            mode = RENDERER_MODE.VIEW;
        }
    }

    /**
     * Builds the new filter on the caller thread, including reading its curve file, then queues
     * the program swap for the GL thread; requesting the current type again does nothing. Until
     * the task runs, _filter already refers to the new filter while the old program is still
     * attached.
     */
    public void setFilter(ImageFilter.FilterType filter) throws IOException, OpenGLException {
        if (this.filter == null || filter != this.filter) {

            this.filter = filter;
            //Adopt a new filter
            final AbstractFilter previousFilter = _filter;
            // The previous filter is kept so it can be destroyed on the GL thread
            // after its program is detached.
            _filter = getFilterIFfromFilter(this.filter);

            // Order on the GL thread: detach the old program, destroy the old filter, attach the
            // new program, initialise the filter, then enable the correction uniform handles.
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    try {
                        resetThumbAlpha();
                        //shaderProgramリセット
                        if (shaderProgram != null) {
                            shaderProgram.detach();
                            shaderProgram = null;
                        }

                        if (previousFilter != null) {
                            previousFilter.destroy();
                        }

                        //Set new shader program
                        shaderProgram = _filter.getShaderProgram();
                        shaderProgram.attach();
                        _filter.onInit();
                        _filter.onInitialized();

                        // Enables handles for the same seven names that applyImageCorrectionItems
                        // writes on each draw.
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_BRIGHTNESS);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_CONTRAST);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_SATURATION);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_EXPOSURE);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_WHITE_BALANCE);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_HIGHLIGHT);
                        shaderProgram.enableUniformHandle(CORRECTION_UNIFORM_SHADOW);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OpenGLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public Projection.ProjectionType getProjection() {
        return this.projection;
    }

    /**
     * Resets and resizes the sights for the new projection using the stored screen size; only
     * sights[0] changes except in SPLIT, which resets both to mirror-ball state and sizes them to
     * halves as setScreenViewportSize does.
     */
    public void setProjection(Projection.ProjectionType projection) {
        this.projection = projection;
        int w = this.screenSize.getWidth();
        int h = this.screenSize.getHeight();

        // Full-screen aspect first; only the SPLIT branch replaces it with the aspect of a half.
        screenAspect = (float) ((double) w / (double) h);
        switch (this.projection) {
            case EQUIRECTANGULAR:
                sights[0].reset(Projection.ProjectionType.EQUIRECTANGULAR);
                sights[0].resize(Projection.ProjectionType.EQUIRECTANGULAR, w, h);
                // mChangeEqui is set here and never cleared by this method.
                mChangeEqui = true;
                break;
            case LITTLE_PLANET:
                sights[0].reset(Projection.ProjectionType.LITTLE_PLANET);
                sights[0].resize(Projection.ProjectionType.LITTLE_PLANET, w, h);
                break;
            case MIRROR_BALL:
                sights[0].reset(Projection.ProjectionType.MIRROR_BALL);
                sights[0].resize(Projection.ProjectionType.MIRROR_BALL, w, h);
                break;
            case RECTILINEAR:
                sights[0].reset(Projection.ProjectionType.RECTILINEAR);
                sights[0].resize(Projection.ProjectionType.RECTILINEAR, w, h);
                break;
            case SPLIT:
                sights[0].reset(Projection.ProjectionType.MIRROR_BALL);
                sights[1].reset(Projection.ProjectionType.MIRROR_BALL);
                Projection.Orientation orientation = Projection.Orientation.getOrientation(w, h);
                int vsw, vsh;
                if (Projection.Orientation.HORIZONTAL.equals(orientation)) {
                    vsw = w / 2;
                    vsh = h;
                } else {
                    vsw = w;
                    vsh = h / 2;
                }
                sights[0].resize(Projection.ProjectionType.MIRROR_BALL, vsw, vsh);
                sights[1].resize(Projection.ProjectionType.MIRROR_BALL, vsw, vsh);
                screenAspect = (float) ((double) vsw / vsh);
                break;
            default:
                break;
        }
    }

    public ImageFilter.FilterType getFilter() {
        return this.filter;
    }

    /**
     * Applies a pinch to the view angle in VIEW mode only. The step is scale divided by 5 for
     * every projection, since MIRRORBALL_PINCH_ADJUST is also 5; equirectangular and mirror ball
     * add it, little planet and rectilinear subtract it. Example: angle 60 and scale 10 gives 62
     * in equirectangular and 58 in rectilinear.
     */
    public void updateScale(int id, float scale) {
        float angle = getAngle(id);
        switch (this.mode) {
            case VIEW:
                switch (this.projection) {
                    case EQUIRECTANGULAR:
                        sights[0].setAngle(angle + scale / 5.0f, this.projection);
                        break;
                    case LITTLE_PLANET:
                        sights[0].setAngle(angle - scale / 5.0f, this.projection);
                        break;
                    case MIRROR_BALL:
                    case SPLIT:
                        // Only mirror ball and SPLIT write sights[id]; the other cases read the
                        // angle of sights[id] but write sights[0].
                        sights[id].setAngle(angle + scale / MIRRORBALL_PINCH_ADJUST, this.projection);
                        break;
                    case RECTILINEAR:
                        sights[0].setAngle(angle - scale / 5.0f, this.projection);
                        break;
                    default:
                        return;
                }
                break;
            default:
                break;
        }
    }

    private static final int MIRRORBALL_PINCH_ADJUST = 5;

    /**
     * Returns the first stamp in the list, or null when there is none.
     */
    private StampObject getCurrentStampModel() {
        if (stamps == null || stamps.size() <= 0) {
            return null;
        }
        return stamps.get(0);
    }

    /**
     * Sets all four values on one sight, passing the current projection along with the angle.
     */
    public void updateAngle(int id, float yaw, float roll, float pitch, float angle) {
        sights[id].setYaw(yaw);
        sights[id].setRoll(roll);
        sights[id].setPitch(pitch);
        sights[id].setAngle(angle, this.projection);
    }

    public float getYaw(int id) {
        return sights[id].getYaw();
    }

    public float getRoll(int id) {
        return sights[id].getRoll();
    }

    public float getPitch(int id) {
        return sights[id].getPitch();
    }

    /**
     * Fills mMatrix and pMatrix for one sight. Matrix.rotateM multiplies on the right, so in the
     * rotating cases a vertex is turned by yaw first and then by pitch before the look-at
     * transform.
     */
    private void updateMVPMatrix(SightPosition sight) {
        float yaw = sight.getYaw();
        float pitch = sight.getPitch();
        float cameraZ = sight.getPosZ();
        float cameraAngle = sight.getCameraAngle();
        float projectionAngle = sight.getAngle();

        Matrix.setIdentityM(mMatrix, 0);
        switch (this.projection) {
            // Equirectangular pans instead of rotating: the eye sits at (posX, posY, 0) looking
            // down -z at (posX, posY, -1), and the field of view comes from getAngle rather than
            // getCameraAngle.
            case EQUIRECTANGULAR: {
                Matrix.setIdentityM(pMatrix, 0);
                GLESutil.gluPerspective(pMatrix, projectionAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
                float posZ = CAMERAZ_DEFAULT;
                float posX = sight.getPosX();
                float posY = sight.getPosY();
                GLESutil.gluLookAt(mMatrix, posX, posY, 0.0f,
                        posX, posY, posZ, 0.0f, 1.0f, 0.0f);
                break;
            }
            // Little planet puts the eye 10 units up the y axis looking at the origin with -z as
            // up, tilts the model by pitch + 90 degrees, turns it by yaw and scales it by 10.
            case LITTLE_PLANET: {
                Matrix.setIdentityM(pMatrix, 0);
                GLESutil.gluPerspective(pMatrix, cameraAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
                GLESutil.gluLookAt(mMatrix, 0.0f, 10.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f);
                Matrix.rotateM(mMatrix, 0, pitch + 90.0f, 1.0f, 0.0f, 0.0f);
                Matrix.rotateM(mMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
                Matrix.scaleM(mMatrix, 0, 10.0f, 10.0f, 10.0f);
                break;
            }
            // Mirror ball and SPLIT place the eye on the z axis at the sight's dolly distance,
            // looking at the origin with +y up.
            case MIRROR_BALL:
            case SPLIT: {
                Matrix.setIdentityM(pMatrix, 0);
                GLESutil.gluPerspective(pMatrix, cameraAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
                GLESutil.gluLookAt(mMatrix, 0.0f, 0.0f, cameraZ,
                        0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
                Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
                Matrix.rotateM(mMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
                break;
            }
            // Rectilinear keeps the eye at the origin looking along +z with -y as up.
            case RECTILINEAR: {
                Matrix.setIdentityM(pMatrix, 0);
                GLESutil.gluPerspective(pMatrix, cameraAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
                GLESutil.gluLookAt(mMatrix, 0.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f);
                Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
                Matrix.rotateM(mMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
                break;
            }
        }
    }

    /**
     * Sends fling velocity to one sight; the overload without an id uses sights[0].
     */
    public void doFling(int id, float dx, float dy) {
        doFling(sights[id], dx, dy);
    }

    public void doFling(float dx, float dy) {
        doFling(0, dx, dy);
    }

    /**
     * In EDIT_STAMP the vertical part is dropped so a fling only turns the view horizontally; the
     * horizontal part is negated, and equirectangular multiplies it by 5.
     */
    private void doFling(SightPosition sight, float dx, float dy) {
        switch (this.mode) {
            case VIEW:
                break;
            case EDIT_STAMP:
                dy = 0;
                break;
            default:
                return;
        }

        switch (this.projection) {
            case EQUIRECTANGULAR:
                sight.setFlingX(-dx * 5.0f);
                sight.setFlingY(dy);
                break;
            case LITTLE_PLANET:
                sight.setFlingX(-dx);
                sight.setFlingY(dy);
                break;
            case MIRROR_BALL:
            case SPLIT:
                sight.setFlingX(-dx);
                sight.setFlingY(dy);
                break;
            case RECTILINEAR:
                sight.setFlingX(-dx);
                sight.setFlingY(dy);
                break;
        }
    }

    public void doScroll(int id, float distanceX, float distanceY) {
        doScroll(sights[id], distanceX, distanceY);
    }

    /**
     * Turns a scroll into sight movement: equirectangular pans by 0.6 of the distance, so
     * distanceX 10 gives addPosX 6, and the rotating projections add distanceX to yaw and the
     * negated distanceY to pitch. EDIT_STAMP drops the vertical part first.
     */
    public void doScroll(SightPosition sight, float distanceX, float distanceY) {

        switch (this.mode) {
            case VIEW:
                break;
            case EDIT_STAMP:
                distanceY = 0;
                break;
            default:
                return;
        }

        switch (this.projection) {
            case EQUIRECTANGULAR:
                final double R_INVERSE = 0.6d;
                sight.addPosX((float) (distanceX * R_INVERSE), this.projection);
                sight.addPosY((float) (-distanceY * R_INVERSE), this.projection);
                break;
            case LITTLE_PLANET:
                sight.addYaw(distanceX);
                sight.addPitch(-distanceY);
                break;
            case MIRROR_BALL:
            case SPLIT:
                sight.addYaw(distanceX);
                sight.addPitch(-distanceY);
                break;
            case RECTILINEAR:
                sight.addYaw(distanceX);
                sight.addPitch(-distanceY);
                break;
        }
    }

    /**
     * Hit-tests stamps with the primary sight's angles and field of view. The loop runs from the
     * end to the start and overwrites on each hit, so when several stamps are touched the one with
     * the lowest index is returned; null when none is.
     */
    public Stamp getStamp(float x, float y) {
        float yaw = sights[0].getYaw();
        float pitch = sights[0].getPitch();
        Stamp stamp = null;
        for (int i = stamps.size() - 1; 0 <= i; i--) {
            StampObject stampPoly = stamps.get(i);
            if (stampPoly.isTouched((int) x, (int) y, getScreenWidth(), getScreenHeight(), sights[0].getCameraAngle(), yaw, pitch)) {
                stamp = stampPoly.getStamp();
            }
        }

        return stamp;
    }

    public void setTexutreLoadingListener(OnTextureLoadingListener listener) {
        this.textureListener = listener;
    }

    /**
     * キューに積まれた処理をすべて実行する
     */
    private void runAll(Queue<Runnable> queue) {
        // Tasks run while the lock is held, so runOnDraw from another thread waits, and a task
        // that queues more on the same queue has it run in this same call because the lock is
        // reentrant.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Runs at most one queued task and reports whether more remain.
     */
    private boolean run(Queue<Runnable> queue) {
        synchronized (queue) {
            if (queue == null || queue.isEmpty()) {

            } else {
                queue.poll().run();
            }
            return !queue.isEmpty();
        }
    }

    /**
     * Can be called from any thread; the task runs on the GL thread at the start of the next
     * onDrawFrame.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Tasks here run at the end of onDrawFrame, except on a frame that returns early while a
     * snapshot is still counting down.
     */
    protected void runOnAfterDraw(final Runnable runnable) {
        synchronized (mRunOnAfterDraw) {
            mRunOnAfterDraw.add(runnable);
        }
    }

    /**
     * スタンプ追加可能かの判定
     *
     * @return スタンプ追加可能な場合true,不可能な場合はfalse
     */
    public boolean isAppendStamp() {
        // True while fewer than 16 stamps exist; a stamp still pending in isAddingStamp is not
        // counted here, unlike getStampCount.
        return this.stamps != null && this.stamps.size() < MAX_STAMP_SIZE;
    }

    public int getStampCount() {
        return this.stamps != null ? this.stamps.size() + (isAddingStamp ? 1 : 0) : 0;
    }

    /**
     * Returns the angle in radians that a stamp of newWidth pixels spans when centred on screen,
     * using the primary sight's camera angle as the vertical field of view.
     */
    @Override
    public double getStampScaleRad(int newWidth, int newHeight,
                                   int screenWidth, int screenHeight) {
        double fovy = this.sights[0].getCameraAngle();

        // x is the left edge of a centred stamp, 340 for a 400-pixel stamp on a 1080-pixel screen;
        // y is the vertical middle.
        final int x = (int) (screenWidth / 2.0d - newWidth / 2.0d);
        final int y = (int) (screenHeight / 2.0d);
        double radianX;
        // 中心から右半分だけスタンプの大きさを計算する
        // スタンプが画面幅からはみ出す場合は画面幅との比で求め直す
        if (0 < x) {
            // atan(X / Z) is the angle from the view axis to that edge, doubled to cover both
            // halves.
            Vector3 pos = calcPos(x, y, screenWidth, screenHeight, fovy, RADIUS);
            radianX = Math.abs(Math.atan(pos.getX() / pos.getZ())) * 2d;
        } else {
            // When the stamp is as wide as the screen or wider, x is 0 or less, so the angle to
            // the screen edge is scaled by newWidth / screenWidth, for example 1.5 for 1620 pixels
            // on 1080.
            Vector3 pos = calcPos(0, y, screenWidth, screenHeight, fovy, RADIUS);
            radianX = Math.abs(Math.atan(pos.getX() / pos.getZ())) * 2d * (newWidth / (double) screenWidth);
        }

        return radianX;
    }

    /**
     * Maps a filter type to a filter: NONE and unlisted types give None, MONO gives Pyxis, and the
     * remaining listed types give an ACVFilter loaded from that type's curve file. When the file
     * cannot be opened or read the ACVFilter is returned without curves; a null type throws
     * NullPointerException at the switch.
     */
    private AbstractFilter getFilterIFfromFilter(ImageFilter.FilterType filterType) {
        AbstractFilter newFilter;

        switch (filterType) {
            case NONE:
                newFilter = new None();
                break;
            case MONO:
                newFilter = new Pyxis();
                break;
            case AQUIRA:
            case SCORPIUS:
            case ANDROME:
            case CORONAB:
            case SERPENS:
            case DELPHINUS:
            case ERIDANUS:
            case CRATER:
            case PEGASUS:
            case CEPHEUS:
            case LEONEL:
            case PERSEUS:
            case SAGITTAR:
                // The ACV cases below repeat this pattern and differ only in the file
                // filterType.getAcvFile() names.
                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case VIRGO://ACV
                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case GEMINI:
                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case ORION://ACV
                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case LIBRA:
                //ヒューチャーフィルター
                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            //テータフィルター
            case THETA1://ACV

                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case THETA2://ACV

                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case THETA3://ACV

                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case THETA4://ACV

                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case THETA5://ACV

                newFilter = new ACVFilter();
                try {
                    InputStream istreamUserACV = GLESutil.openACVFile(filterType.getAcvFile());
                    if (istreamUserACV != null) {
                        ((ACVFilter) newFilter).setFromCurveFileInputStream(istreamUserACV);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                newFilter = new None();
                break;
        }
        return newFilter;
    }

    //背景画像
    public void applyBackground(Bitmap textureBitmap) {
        // Null bitmaps are ignored and the current background stays.
        if (textureBitmap != null) {
            // Scaled to 2048x1024, a 2:1 image, without filtering; the GL texture is built later
            // on the GL thread.
            backgroundImage = Bitmap.createScaledBitmap(textureBitmap, 2048, 1024, false);
            buildBackgroundTexture(backgroundImage);
            // Cleared so the next frame with the new texture draws the background after the stamps
            // once before returning to the normal order.
            mIsInitBackground = false;
        }
    }

    /**
     * Queues the texture release for the GL thread, unbinding unit 0 first, but clears
     * backgroundImage at once, so drawSphere stops drawing the background even in frames before
     * the release runs.
     */
    public void resetBackground() {
        if (backgroundImage != null) {
            this.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // テクスチャ デフォルトに戻す
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    backgroundTexture.release();
                    backgroundTexture = null;
                }
            });
        }
        backgroundImage = null;
    }

    public void applyDefaultBackground() {
        Bitmap textureBitmap = this.sphereTextureBitmap;
    }

    /**
     * The new texture is created before the old one is released on the GL thread, so a background
     * texture exists throughout.
     */
    private void buildBackgroundTexture(final Bitmap image) {
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                // 古いテクスチャを破棄
                Texture tmp = backgroundTexture;
                backgroundTexture = TextureUtil.createTexture(
                        GLES20.GL_TEXTURE0, image);
                backgroundTexture.active();
                if (tmp != null) {
                    tmp.release();
                }
            }
        });
    }

    /**
     * Maps screen pixel (x, y), top-left origin, to a direction for a view with vertical field of
     * view fovy degrees: the pixel is placed on a plane 4 units out, and the result is scaled so
     * the centre pixel gives (0, 0, 1).
     */
    public static Vector3 calcPos(int x, int y, int w, int h, double fovy, double radius) {
        double ww = w;
        double hh = h;
        // Degrees to radians, halved: fovy 60 becomes pi/6, whose tangent is about 0.577.
        fovy = fovy / 360.0d * (2.0d * Math.PI) / 2.0d;
        final double NEAR_CLIP = 4.0d;
        final double aspect = ww / hh;
        final double mW = ww / 2.0d;
        final double mH = hh / 2.0d;
        // aspect / ww equals 1 / hh, so aa and bb are the same pixel-to-plane scale, about 0.0012
        // for 1080x1920 at fovy 60.
        final double aa = aspect * NEAR_CLIP * Math.tan(fovy) / ww;
        final double bb = Math.tan(fovy) * NEAR_CLIP / hh;
		final double screenX = aa * -(x - mW);
        final double screenY = bb * (h - y - mH);
        // screenX is negated so pixels right of centre give negative x; at the centre ray is 4, r
        // is 1 and the result is (0, 0, 1), and farther out r falls so z = 2r - 1 drops below 1.
        final double ray = screenX * screenX + screenY * screenY + NEAR_CLIP;
        final double r = NEAR_CLIP / ray;
        return new Vector3(screenX * r, screenY * r, r * 2.0d - 1.0d);
    }

    /**
     * Roots of A x^2 + B x + C = 0 by the quadratic formula, this one with +sqrt and
     * quadraticFormula2 with -sqrt; a negative discriminant yields NaN and A of zero divides by
     * zero.
     */
    private static double quadraticFormula1(double A, double B, double C) {
        double tmp = Math.sqrt(B * B - 4.0d * A * C);
        tmp = (-B + tmp) / (A * 2.0d);
        return tmp;
    }

    private static double quadraticFormula2(double A, double B, double C) {
        double tmp = Math.sqrt(B * B - 4.0d * A * C);
        tmp = (-B - tmp) / (A * 2.0d);
        return tmp;
    }

    /**
     * Uniform names written by applyImageCorrectionItems and enabled in setFilter; the white
     * balance value goes to the uniform named temperature.
     */
    private static final String CORRECTION_UNIFORM_BRIGHTNESS = "brightness";
    private static final String CORRECTION_UNIFORM_CONTRAST = "contrast";
    private static final String CORRECTION_UNIFORM_SATURATION = "saturation";
    private static final String CORRECTION_UNIFORM_EXPOSURE = "exposure";
    private static final String CORRECTION_UNIFORM_WHITE_BALANCE = "temperature";
    private static final String CORRECTION_UNIFORM_HIGHLIGHT = "highlight";
    private static final String CORRECTION_UNIFORM_SHADOW = "shadow";

    public ImageCorrectionItems getImageCorrectionItems() {
        return this.mImageCorrectionItems;
    }

    /**
     * Writes the seven correction values on every drawSphere, so changes made to the object from
     * getImageCorrectionItems appear on the next frame.
     */
    private void applyImageCorrectionItems() {
        if (this.shaderProgram != null) {
            shaderProgram.setUniform(CORRECTION_UNIFORM_BRIGHTNESS, mImageCorrectionItems.getBrightness());
            shaderProgram.setUniform(CORRECTION_UNIFORM_CONTRAST, mImageCorrectionItems.getContrast());
            shaderProgram.setUniform(CORRECTION_UNIFORM_SATURATION, mImageCorrectionItems.getSaturation());
            shaderProgram.setUniform(CORRECTION_UNIFORM_EXPOSURE, mImageCorrectionItems.getExposure());
            shaderProgram.setUniform(CORRECTION_UNIFORM_WHITE_BALANCE, mImageCorrectionItems.getDrawTemperature());
            shaderProgram.setUniform(CORRECTION_UNIFORM_HIGHLIGHT, mImageCorrectionItems.getHighlight());
            shaderProgram.setUniform(CORRECTION_UNIFORM_SHADOW, mImageCorrectionItems.getShadow());
        }
    }

    /**
     * Reads the whole screen after the next frame is drawn and calls the listener on the GL
     * thread, with null when GLUtil reports failure.
     */
    public void captureBitmap(final OnCaptureBitmapListener listener) {
        runOnAfterDraw(new Runnable() {
            @Override
            public void run() {
                int w = getScreenWidth();
                int h = getScreenHeight();
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                // Sized to the whole screen rather than the viewport, unlike the snapshot path.
                boolean result = GLUtil.openGlCaptureBitmap(w, h, bitmap);
                if (!result) {
                    bitmap = null;
                }
                listener.onCaptureBitmap(bitmap);
            }
        });
    }


    public interface OnRenderReleaseListener {
        void onnRenderRelease();
    }

    /**
     * On the GL thread releases the scene objects, stamps, textures, program and filter, then
     * calls the listener; the fields are set to null, so drawSphere draws nothing afterwards.
     */
    public void release(final OnRenderReleaseListener listener) {
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (sphereObject != null) {
                    sphereObject.release();
                }
                if (tileObject != null) {
                    tileObject.release();
                }
                for (StampObject so : stamps) {
                    so.release();
                }
                stamps.clear();
                if (backgroundObject != null) {
                    backgroundObject.release();
                }
                if (backgroundTexture != null) {
                    backgroundTexture.release();
                    backgroundTexture = null;
                }
                if (sphereTexture != null) {
                    sphereTexture.release();
                }
                if (thumbObject != null) {
                    thumbObject.release();
                }
                if (thumbTexture != null) {
                    thumbTexture.release();
                    thumbTexture = null;
                }
                if (thumbBackgroundObject != null) {
                    thumbBackgroundObject.release();
                    thumbBackgroundObject = null;
                }

                //ShaderProgram
                if (shaderProgram != null) {
                    // The program is detached before the filter that produced it is destroyed, in
                    // the same order as setFilter.
                    shaderProgram.detach();
                    shaderProgram = null;
                }
                if (_filter != null) {
                    _filter.destroy();
                    _filter = null;
                }

                sphereObject = null;
                tileObject = null;
                backgroundObject = null;
                sphereTexture = null;
                view = null;
                thumbTexture = null;
                thumbObject = null;
                thumbBackgroundObject = null;

                if (listener != null) {
                    listener.onnRenderRelease();
                }
            }
        });
    }

    /**
     * Sets yaw, pitch and field of view of the primary sight, passing the current projection.
     */
    public void setViewPoosition(float yaw, float pitch, float fov){
        sights[0].setViewPoosition(yaw, pitch, fov, this.projection);
    }

    public float getViewPositionAngle(){
        return sights[0].getAngle();
    }

    /**
     * Returns the primary sight's yaw and pitch converted from degrees to radians.
     */
    public Vector2 getViewRotation() {
        double yaw = Math.toRadians(sights[0].getYaw());
        double pitch = Math.toRadians(sights[0].getPitch());
        return new Vector2(yaw, pitch);
    }

    public void setLimitViewRotation(boolean isLimit) {
        sights[0].setLimitViewRotation(isLimit);
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public Projection.Orientation getOrientation(){
        return Projection.Orientation.getOrientation(this.getScreenWidth(), this.getScreenHeight());
    }

    public void setSightPositionListener(SightPosition.SightPositionListener listener) {
        sights[0].setSightPositionListener(listener);
    }

    /**
     * 特定のyaw,pitchで表す画面中央の視線の向きが指す空間座標を取得
     * @param yaw   ヨー
     * @param pitch ピッチ
     * @return      空間座標点(3D)
     */
    public static Vector3 getViewTargetPoint(float yaw, float pitch) {
        // Rotates the forward vector (0, 0, 1) by -pitch about X and then by -yaw about Y, so zero
        // angles give (0, 0, 1); callers in this class scale the result by VIEWPOINT_DEPTH.
        double pitchRad = -pitch;
        double yawRad = -yaw;
        Vector3 basePos = new Vector3(0, 0, 1);
        return basePos.rotateX(pitchRad).rotateY(yawRad);
    }

    /**
     * 空間座標点から画面中央の視線の向きを取得
     * @param viewtargetpos     空間座標点
     * @return                  yaw, pitch
     */
    public static Vector2 getViewRotation(Vector3 viewtargetpos) {
        // Inverse of getViewTargetPoint: yaw is the negated Y angle from forward to the target,
        // pitch is measured after undoing that yaw, and pitch is negated back for the result.
        Vector3 baseVec = new Vector3( 0, 0, 1);
        Vector3 targetVec = new Vector3(viewtargetpos);
        double yawRad = -baseVec.angleY(targetVec);
        double pitchRad = baseVec.angleX(targetVec.rotateY(yawRad));
        return new Vector2(yawRad, -pitchRad);
    }


    /**
     * Created on the GL thread on unit 0; drawViewPointLine builds the billboard for it the first
     * time it draws.
     */
    public void setAnimationTargetBitmap(final Bitmap bitmap) {
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                mTextureAnimationTarget = TextureUtil.createTexture(GLES20.GL_TEXTURE0, bitmap);
            }
        });
    }

    public void setAnimationPointBitmap(final Bitmap bitmap) {
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                mTextureAnimationPoint = TextureUtil.createTexture(GLES20.GL_TEXTURE0, bitmap);
            }
        });
    }

    /**
     * 視点の向きをセット(アニメーション用)
     * @param rotations
     */
    public void setViewRotations(ViewRotation[] rotations) {
        // On the GL thread the cached line body is released and cleared, so drawViewPointLine
        // rebuilds it from the new rotations on its next call.
        this.runOnDraw(new Runnable() {
            @Override
            public void run() {
                //ライン再接続
                LineObject temp = mViewRotationLineBody;
                mViewRotationLineBody = null;
                if (temp != null) {
                    temp.release();
                }
                mViewRotations = rotations;
            }
        });
    }

    /**
     * 視線の向きの点列にラインを作成
     * @param rotations
     * @return
     */
    protected LineObject makeLine(ViewRotation[] rotations)
    {
        // Fewer than two keys give no line, which callers check for.
        if (rotations.length < 2) {
            return null;
        }

        Vector3 basePos = new Vector3(0f, 0.0f, 0.0f);
        List<Vector3> temp = new ArrayList<Vector3>();
        //キーの連続
        for (int i = 1; i < rotations.length; ++i) {
            ViewRotation before = rotations[i - 1];
            ViewRotation current = rotations[i];

            // Yaw and pitch differences between consecutive keys after in360Degree; going from 350
            // to 10 gives -340 for yaw.
            double yaw_diff = MathUtil.in360Degree(current.mRotation.getX()) - MathUtil.in360Degree(before.mRotation.getX());
            double pitch_diff = MathUtil.in360Degree(current.mRotation.getY()) - MathUtil.in360Degree(before.mRotation.getY());

            Vector2 from_rot = new Vector2(before.mRotation.getX(), before.mRotation.getY());

            // The direction flag starts from the earlier key and flips when the yaw difference
            // exceeds 180: 350 to 10 without the flag gives -340, the flag turns on and the
            // difference becomes +20, crossing 0. With the flag already on and a difference of 30,
            // it stays on and the path runs -330.
            boolean is_reverse = before.mIsReverse;
            if (before.mIsReverse && 180.0 < Math.abs(yaw_diff)) {
                is_reverse = false;
            } else if (!before.mIsReverse && 180.0 < Math.abs(yaw_diff)) {
                is_reverse = true;
            }

            if (is_reverse) {
                if (yaw_diff < 0) {
                    double rev_diff = Math.abs(yaw_diff);
                    yaw_diff = 0.0d + (360.0 - rev_diff);
                } else {
                    double rev_diff = Math.abs(yaw_diff);
                    yaw_diff = 0.0d - (360.0 - rev_diff);
                }
            }

            // Pitch takes the shorter way with no flag: -300 becomes +60.
            if (180.0 < Math.abs(pitch_diff)) {
                if (pitch_diff < 0) {
                    double rev_diff = Math.abs(pitch_diff);
                    pitch_diff = 0.0d + (360.0 - rev_diff);
                } else {
                    double rev_diff = Math.abs(pitch_diff);
                    pitch_diff = 0.0d - (360.0 - rev_diff);
                }
            }

            double yaw_diff_per = yaw_diff / VIEWPOINT_ROT_DIV;
            double pitch_diff_per = pitch_diff / VIEWPOINT_ROT_DIV;
            // Samples VIEWPOINT_ROT_DIV + 1 = 101 points per pair with both ends included, so n
            // keys give (n - 1) * 101 vertices and each inner key appears twice.
            for (int ofs = 0; ofs < VIEWPOINT_ROT_DIV + 1; ++ofs) {
                Vector3 current_temp = getViewTargetPoint((float) (from_rot.x + yaw_diff_per * (double)ofs),
                        (float) (from_rot.y + pitch_diff_per * (double)ofs)
                );

                // Points are normalized and pulled in to 0.99 so the line sits just inside radius
                // 1.
                current_temp = current_temp.normalize();
                current_temp = current_temp.multi(VIEWPOINT_DEPTH);

                temp.add(current_temp);
            }
        }

        // Packs the points into a flat x, y, z array for LineObject.
        float[] vertexs = new float[temp.size() * 3];
        for (int i = 0; i < temp.size(); ++i) {
            Vector3 target = temp.get(i);
            int ofs = i * 3;
            vertexs[ofs] = (float)(target.getX());
            vertexs[ofs + 1] = (float)(target.getY());
            vertexs[ofs + 2] = (float)(target.getZ());
        }
        LineObject line = new LineObject();
        line.setLinePoint(vertexs);
        return line;
    }

    public void setIsVisibleAnimationLine(boolean is_visible) {
        mIsVisibleAnimationLine = is_visible;
    }

    //視線の向き表示
    protected void drawViewPointLine()
    {
        //視線表示を表示しない場合は終了
        if(!mIsVisibleAnimationLine)
            return;

        //Target点アイコン表示設定がされていない場合は終了
        if(mViewRotations == null)
            return;
        // Billboards are created once, the first time their texture exists, with scale 0.05 for
        // the target and 0.02 for the points; exceptions during creation are only printed.
        try {
            //Target点アイコン生成
            if (mAnimationTargetObject == null) {
                if (mTextureAnimationTarget != null) {
                    mTextureAnimationTarget.active();
                    mAnimationTargetObject = new BillboardObject(this, mTextureAnimationTarget);
                    mAnimationTargetObject.setScale(0.05f);
                    mAnimationTargetObject.setIsFixedScale(true);
                }
            }

            //視点の向きのポイントアイコン生成
            if (mAnimationPointObject == null) {
                if (mTextureAnimationPoint != null) {
                    mTextureAnimationPoint.active();
                    mAnimationPointObject = new BillboardObject(this, mTextureAnimationPoint);
                    mAnimationPointObject.setScale(0.02f);
                    mAnimationPointObject.setIsFixedScale(true);
                    mAnimationPointObject.setColor(VIEW_ROTATION_LINE_COLOR);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ライン表示設定
        ShaderUtil.setUniformObjectType(shaderProgram, 3);

        //ライン本体
        if(mViewRotationLineBody == null) {
            // The line body is built once and reused until setViewRotations releases it.
            mViewRotationLineBody = makeLine(mViewRotations);
            if (mViewRotationLineBody != null){
                mViewRotationLineBody.setColor(VIEW_ROTATION_LINE_COLOR);
            }
        }

        if (mViewRotationLineBody != null) {
            mViewRotationLineBody.draw(this);
        }

        float p_yaw = sights[0].getYaw();
        float p_pitch = sights[0].getPitch();

        // Depth testing is off from here so the connecting line and icons draw over the sphere; it
        // is turned back on at the end.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        //最後の視線の向きから現在の視線の向きを結ぶLine
        {
            // The line from the last key to the current view is built, drawn and released every
            // frame because the view moves.
            ViewRotation vr = new ViewRotation();
            vr.mRotation = new Vector3(p_yaw, p_pitch, 0);
            if (mViewRotations != null && mViewRotations.length > 0) {
                ViewRotation temp = new ViewRotation();
                temp.mRotation = mViewRotations[mViewRotations.length - 1].mRotation;
                LineObject line = makeLine(new ViewRotation[]{temp, vr});
                if (line != null) {
                    line.setColor(VIEW_ROTATION_LINE_COLOR);
                    line.draw(this);
                    line.release();
                }
            }
        }


        //ポイントアイコン表示
        ShaderUtil.setUniformObjectType(shaderProgram, 4);

        if (mAnimationPointObject != null && mViewRotations != null) {
            // One billboard is moved to each key in turn and drawn there, so a single object
            // serves every point.
            mTextureAnimationPoint.active();
            //視線の向きリストの各点にアイコン表示
            for (int i = 0; i < mViewRotations.length; i++) {
                Vector3 pos = getViewTargetPoint((float)mViewRotations[i].mRotation.getX(),
                        (float)mViewRotations[i].mRotation.getY());
                mAnimationPointObject.mTranslation = pos.multi(VIEWPOINT_DEPTH);
                mAnimationPointObject.draw(p_yaw, p_pitch, mMatrix, pMatrix);
            }
        }

        if (mAnimationTargetObject != null) {
            //現在の視線の向きにTarget点アイコンを表示
            mTextureAnimationTarget.active();
            // The target icon marks where the primary sight looks now, at the same 0.99 depth.
            Vector3 pos = getViewTargetPoint(p_yaw, p_pitch);
            mAnimationTargetObject.mTranslation = pos.multi(VIEWPOINT_DEPTH);
            mAnimationTargetObject.draw(p_yaw, p_pitch, mMatrix, pMatrix);
        }

        // Restores object type 0 and depth testing for the stamps drawSphere draws next.
        ShaderUtil.setUniformObjectType(shaderProgram, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }


    public int getScreenWidth() {
        return this.screenSize.getWidth();
    }

    public int getScreenHeight() {
        return this.screenSize.getHeight();
    }

    /**
     * Reloads the panorama on the GL thread at the original width and lets the sphere object swap
     * its texture; sphereTextureBitmap is updated as well, which new stamps read.
     */
    public void changeSphereTexture(final File file) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                sphereTextureBitmap = getTextureBitmap(file.getPath(), viewOriginalWidth);
                sphereTexture = sphereObject.changeTexture(sphereTextureBitmap);
            }
        });
    }

    public void setYaw(int no, float v) {
        sights[no].setYaw(v);
    }

    public void setPitch(int no, float v) {
        sights[no].setPitch(v);
    }

    public void setAngle(int no, float v) {
        sights[no].setAngle(v);
    }

    public float getPosX(int id) {
        return sights[id].getPosX();
    }

    public float getPosY(int id) {
        return sights[id].getPosY();
    }

    public void setPosX(int no, float v) {
        sights[no].setPosX(v);
    }

    public void setPosY(int no, float v) {
        sights[no].setPosY(v);
    }

    public void setIsInitSightSet(boolean flag) {
        mIsInitSightSet = flag;
    }
    private boolean mIsInitSightSet;

    /*
     * 初期の視線の向きをセット
     *
     * @param  target_rotation  pitch, roll, heading, FOV(度)とdolly
     */
    public void setInitialViewInfo(double[] target_rotation) {
        // Expects at least five values in the order pitch, roll, heading, field of view, dolly;
        // onSurfaceCreated reads them.
        mInitialPitchDegrees  = target_rotation[0];
        mInitialRollDegrees = target_rotation[1];
        mInitialHeadingDegrees = target_rotation[2];
        mInitialFOVDegrees = target_rotation[3];
        mInitialDolly = target_rotation[4];
    }

    /**
     * Converts a touch at screen pixel (x, y), top-left origin, into equirectangular plane
     * coordinates in position[0] and position[1], and returns whether y lies within -0.5 to 0.5.
     * For other projections returns false without writing.
     */
    public boolean getEquirectangularPositionFromViewPosition(int x, int y, float[] position) {
        if(this.projection != Projection.ProjectionType.EQUIRECTANGULAR) return false;

        SightPosition sp = sights[0];
        sp.updateCameraAngleAndPosition();
        float projectionAngle = sp.getAngle();
        // GL window y grows upward, so the touch y is flipped: 100 on a 1920-pixel screen becomes
        // 1820.
        y = screenSize.getHeight() - y;

        float[] viewMatrix = new float[16];
        float[] projectionMatrix = new float[16];

        Matrix.setIdentityM(projectionMatrix, 0);
        GLESutil.gluPerspective(projectionMatrix, projectionAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        Matrix.setIdentityM(viewMatrix, 0);
        float posZ = CAMERAZ_DEFAULT;
        float posX = sp.getPosX();
        float posY = sp.getPosY();
        GLESutil.gluLookAt(viewMatrix,
                posX, posY, 0.0f,
                posX, posY, posZ, 0.0f, 1.0f, 0.0f);

        int[] viewport = new int[]{
                0,
                0,
                screenSize.getWidth(),
                screenSize.getHeight()
        };

        float[] win_pos = new float[3];
        // Projects the point the camera looks at, (posX, posY, -1), to get its window depth, so
        // the touch is unprojected onto that same z = -1 plane.
        GLU.gluProject(
                posX, posY, posZ,
                viewMatrix, 0, projectionMatrix, 0,
                viewport, 0, win_pos, 0);

        float win_x = (float) x;
        float win_y = (float) y;
        float win_z = win_pos[2];

        float[] result_pos = new float[4];
        GLU.gluUnProject(
                win_x, win_y, win_z,
                viewMatrix, 0, projectionMatrix, 0,
                viewport, 0, result_pos, 0
        );

        Vector3 result_vec;
        // A w of zero cannot be divided out, so the origin is used instead.
        if (result_pos[3] == 0) {
            result_vec = new Vector3(0, 0, 0);
        } else {
            result_vec =
                    new Vector3(result_pos[0] / result_pos[3],
                            result_pos[1] / result_pos[3],
                            result_pos[2] / result_pos[3]
                    );
        }

        double vec_x = result_vec.getX();
        // x outside -1 to 1 is shifted by 2 into range, so -1.3 becomes 0.7 and 1.4 becomes -0.6.
        if (vec_x < -1.0d) {
            vec_x += 2.0d;
        } else if(1.0d < vec_x) {
            vec_x -= 2.0d;
        }

        float result_x = (float)vec_x;
        float result_y = (float)result_vec.getY();

        if (position != null) {
            position[0] = result_x;
            position[1] = result_y;
        }

        return (-0.5d <= result_y && result_y <= 0.5d);
    }

    /**
     * Reverse mapping: projects plane point (x, y) at z = -1 to screen pixels with a top-left
     * origin into position and returns whether it lands on screen; other projections return false.
     */
    public boolean getViewPositionFromEquirectangularPosition(float x, float y, float[] position) {
        if(this.projection != Projection.ProjectionType.EQUIRECTANGULAR) return false;

        int w = screenSize.getWidth();
        int h = screenSize.getHeight();

        SightPosition sp = sights[0];
        sp.updateCameraAngleAndPosition();
        float projectionAngle = sp.getAngle();

        float[] viewMatrix = new float[16];
        float[] projectionMatrix = new float[16];

        Matrix.setIdentityM(projectionMatrix, 0);
        GLESutil.gluPerspective(projectionMatrix, projectionAngle, this.screenAspect, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        Matrix.setIdentityM(viewMatrix, 0);
        float posZ = CAMERAZ_DEFAULT;
        GLESutil.gluLookAt(viewMatrix,
                sp.getPosX(), sp.getPosY(), 0.0f,
                sp.getPosX(), sp.getPosY(), posZ,
                0.0f, 1.0f, 0.0f
        );

        int[] viewport = {
                0,
                0,
                w,
                h
        };

        float[] center_pos = new float[3];
        GLU.gluProject(x, y, posZ, viewMatrix, 0, projectionMatrix, 0, viewport, 0, center_pos, 0);

        float[] left_edge_pos = new float[3];
        // Copies shifted by 2 in x are projected too, so a point whose shifted copy is visible
        // still maps onto the screen.
        GLU.gluProject(x - 2.0f, y, posZ, viewMatrix, 0, projectionMatrix, 0, viewport, 0, left_edge_pos, 0);

        float[] right_edge_pos = new float[3];
        GLU.gluProject(x + 2.0f, y, posZ, viewMatrix, 0, projectionMatrix, 0, viewport, 0, right_edge_pos, 0);

        x = center_pos[0];
        // Takes the first of centre, left copy and right copy whose window x lies within 0 to w,
        // falling back to the centre.
        x = (0.0f <= center_pos[0] && center_pos[0] <= (float)w) ? center_pos[0] :
                (0.0f <= left_edge_pos[0] && left_edge_pos[0] <= (float)w) ? left_edge_pos[0] :
                        (0.0f <= right_edge_pos[0] && right_edge_pos[0] <= (float)w) ? right_edge_pos[0] :
                                center_pos[0];
        // Window y counts from the bottom, so subtracting from h gives top-left pixels; the
        // centre's y is used even when a shifted copy supplied x.
        y = h - center_pos[1];
        if (position != null) {
            position[0] = x;
            position[1] = y;
        }

        return (0.0f <= x && x <= w && 0.0f <= y && y <= h);
    }

    public int getStampCountMax() {
        return MAX_STAMP_SIZE;
    }

    /**
     * Captures the next drawn frames into an offscreen buffer; the listener's onFinish gets the
     * bitmap once the skip count has run down.
     */
    public void enableSnapShot() {
        // Two frames are drawn offscreen; the second is read back and passed to onFinish.
        isSnapShot = true;
        mSnapShotSkipCount = SNAPSHOT_SKIP_COUNT;
    }

    public void setOnRenderInterfaceListener(OnRenderInterfaceListener listener) {
        this.renderListener = listener;
    }

    /**
     * Returns the live list; changes to it affect drawing and belong on the GL thread.
     */
    public ArrayList<StampObject> getStamps() {
        return stamps;
    }

    // The objects draw through these, always with the program of the current filter.
    public void applyModelMatrix(float[] modelMatrix) {
        ShaderUtil.applyModelMatrix(shaderProgram, modelMatrix);
    }

    public void applyProjectionMatrix(float[] projectionMatrix) {
        ShaderUtil.applyProjectionMatrix(shaderProgram, projectionMatrix);
    }

    public boolean applyTexture(String name, Texture texture) {
        return ShaderUtil.applyTexture(shaderProgram, name, texture);
    }

    public boolean setUVBufferAttribute(String name, int stride, int dataStride, int offset) {
        return ShaderUtil.setUVBufferAttribute(shaderProgram, name, stride, dataStride, offset);
    }

    public boolean setVertexBufferAttibute(String name, int stride, int dataStride, int offset) {
        return ShaderUtil.setVertexBufferAttibute(shaderProgram, name, stride, dataStride, offset);
    }

    public boolean setColorBufferAttibute(String name, int stride, int dataStride, int offset) {
        return ShaderUtil.setColorBufferAttribute(shaderProgram, name, stride, dataStride, offset);
    }

    public void resize(int width, int height) {
        ShaderUtil.resize(shaderProgram, width, height);
    }
}
