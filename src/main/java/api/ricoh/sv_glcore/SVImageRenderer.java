/*
 * Renders a spherical image on a GLSurfaceView, loading it lazily on the GL thread, and offers
 * save, thumbnail and composition helpers. setImage(String) checks the file and queues removal of
 * both models. The next onDrawFrame sees sphereModel null with a path set and calls the private
 * setImage(), which decodes the bitmap, builds a single or multi-texture model, picks a shader and
 * renders an offscreen copy. Each later frame either swaps the texture, delivers a post thumbnail,
 * or draws through prepare, the first editor's prepareDraw, drawSphere and afterDraw. Saving asks
 * the editors on the GL thread for an edited bitmap and hands it to SaveSphereFileTask.
 */
package api.ricoh.sv_glcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import api.ricoh.sv_glcore.entity.Xmp;
import api.ricoh.sv_glcore.eventlistener.OnCreateThumbBitmapListener;
import api.ricoh.sv_glcore.model.MultiTextureModel;
import api.ricoh.sv_glcore.model.SphereModel;
import com.galvitro.spherelibrary.values.SplitPattern;
import api.ricoh.sv_glcore.util.GLSnapshotableOffscreen;
import api.ricoh.sv_glcore.util.PlateSphereRenderer;
import api.ricoh.sv_glcore.util.Tilt3D;
import api.ricoh.sv_glcore.util.XMPUtil;

import com.galvitro.thetaexiflibrary.ExifReadException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.opengles.GL10;

public class SVImageRenderer extends SphereImageRenderer implements ThumbnailMakerInterface {
    private static final String TAG = "SVImageRenderer";

    /**
     * Single-texture sphere; null means no image is loaded, which makes onDrawFrame try to load
     * filepath. In multi-texture mode it still exists as a 2048x1024 scaled copy that feeds the
     * offscreen and the thumbnail.
     */
    public SphereModel sphereModel;

    /**
     * Built only when isMultiTexture is set, and used for drawing only while non-null, as
     * isMultiTextureDraw checks.
     */
    private MultiTextureModel multiTextureModel;

    /**
     * Path of the image to load, set by setImage(String); it is cleared when building the model
     * fails, which stops onDrawFrame from retrying every frame.
     */
    private String filepath;

    /**
     * Built from the horizontal and elevation view angles, converted to radians, each time an
     * image is loaded.
     */
    private Tilt3D tilt;

    // 画像加工用
    private ArrayList<SVImageEditBase> imageEditorList = new ArrayList<SVImageEditBase>();

    /**
     * Camera state passed to the models on every draw; final, so every caller of getSight gets
     * this same instance.
     */
    protected final SightPosition sight = new SightPosition();

    /**
     * Offscreen copy of the sphere texture, made after each load at the snapshot size.
     */
    protected GLSnapshotableOffscreen offscreen;

    /**
     * GL texture id of sphereModel's texture, taken when the offscreen is created.
     */
    int sourceTexture;

    /**
     * Surface size from onSurfaceChanged, used to set the GL viewport on each draw.
     */
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Shader used by every draw; setImage() builds one from the model only when none was given
     * through setProgram.
     */
    private ShaderProgram program;

    /**
     * Set by startCreateThumbForPost; the next frame without a pending texture change renders a
     * thumbnail instead of drawing, then clears the flag.
     */
    protected boolean isCreateThumbForPost = false;

    /**
     * Defaults to FullScreen; VRTwoPane draws the sphere twice, once in each half of the surface.
     */
    private SplitPattern splitPattern = SplitPattern.FullScreen;

    /**
     * Side length in pixels passed to createCaptureData for the post thumbnail.
     */
    private static final int THUMB_FOR_POST_SIDE_LENGTH = 210;

    /**
     * Held weakly so the renderer does not keep the view alive; every use checks get() for null
     * first.
     */
    protected WeakReference<GLSurfaceView> mWeakGLSurfaceView;

    /**
     * Construct the renderer
     *
     * @param view a target GLSurfaceView
     */
    public SVImageRenderer(GLSurfaceView view) {
        super(view.getContext());
        mWeakGLSurfaceView = new WeakReference<GLSurfaceView>(view);

        DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The gesture modifier is the diagonal length of the display in pixels.
        float modifier = (float) Math.sqrt(width * width + height * height);
        // For a 1080x1920 display this is sqrt(1080² + 1920²) ≈ 2203.
        setGestureModifier(modifier);
    }

    /**
     * Hands this renderer to each registered editor; editors added after this call are not
     * initialised by it.
     */
    public void init() {
        for (SVImageEditBase image : imageEditorList) {
            image.init(this);
        }
    }

    /**
     * Add image processing unit
     *
     * @param e image processing unit
     */
    public void addImageEditor(SVImageEditBase e) {
        // Editors keep insertion order; setImage, prepareDraw and afterDraw use only the first
        // one, while getEditSphereImage tries each in turn.
        imageEditorList.add(e);
    }

    /**
     * Renderer use this shader to draw sphere image
     * @param program ShaderProgram using
     */
    public void setProgram(ShaderProgram program) {
        // Releases the current shader first so the old program is freed; passing null lets the
        // next image load build a shader from the model.
        destructShaders();
        this.program = program;
    }

    /**
     * Renderer is using this shader to draw sphere image
     * @return ShaderProgram using
     */
    public ShaderProgram getProgram() {
        return program;
    }

    /**
     * Is multitexture going to be able to use
     * @return true: can use multi texture
     */
    boolean isMultiTextureDraw() {
        // Both checks are needed because the flag can be true before the model is built or after
        // it is dropped.
        return isMultiTexture && multiTextureModel != null;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Public Method
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set a target image
     *
     * @param filepath file path of a target image
     * @return 0:success, 1:failed
     */
    public int setImage(String filepath) {
        // Dropping both models on the GL thread makes the next onDrawFrame rebuild them from the
        // new path on the GL thread.
        GLSurfaceView glView = mWeakGLSurfaceView.get();
        if (glView != null) {
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (sphereModel != null) {
                        sphereModel.releaseTexture();
                        sphereModel = null;
                    }
                    if (multiTextureModel != null) {
                        multiTextureModel = null;
                    }
                }
            });
        }
        this.filepath = filepath;
        File file = new File(filepath);
        try {
            // Only a check: an exception here returns 1, but the path is already stored, so the GL
            // thread still tries a load on the next frame.
            checkSphereImage(file);
        } catch (Exception e) {
            Log.e(TAG, "Failed to setImage", e);
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Set a target image to sphereModel and multiTextureModel. This should be call form openGL thread.
     *
     */
    private void setImage() throws DataFormatException {
        // Runs inside onDrawFrame, so the GL context is current for the texture, shader and
        // framebuffer calls below.
        if (this.sphereModel != null) {
            this.sphereModel.releaseTexture();
            this.sphereModel = null;
        }
        if (this.multiTextureModel != null) {
            this.multiTextureModel = null;
        }
        Context context = this.getContext();
        File file = new File(filepath);
        // Blend factors ONE and ZERO write source colours unchanged over the destination.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        // Throws DataFormatException for an unusable file; onDrawFrame catches it and clears
        // filepath.
        checkSphereImage(file);

        tilt = Tilt3D.Tilt3DMake(0.0f, (float) Math.toRadians(viewHorizontalAngle), (float) Math.toRadians(viewElevationAngle));

        // Decoded at viewOriginalWidth; it is recycled after the models are created or when
        // creation fails.
        Bitmap bitmap = this.getTextureBitmap(filepath, this.viewOriginalWidth);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int snapshotWidth = width;
        int snapshotHeight = height;

        // Only the first editor receives the source image and tilt angles, because the loop breaks
        // after one.
        if (imageEditorList.size() > 0) {
            for (SVImageEditBase e : imageEditorList) {
                e.setImage(bitmap, viewElevationAngle, viewHorizontalAngle);
                break;
            }
        }

        try {
            if (sphereModel == null) {
                // Multi-texture mode builds display textures from the bitmap with
                // createMultiTexture and also a 2048x1024 SphereModel; the offscreen and the
                // thumbnail then use that scaled copy.
                if(isMultiTexture) {
                    Texture[] textures = createMultiTexture(bitmap);
                    multiTextureModel = new MultiTextureModel(textures, viewElevationAngle, viewHorizontalAngle);
                    snapshotWidth = 2048;
                    snapshotHeight = 1024;
                    sphereModel = new SphereModel(Bitmap.createScaledBitmap(bitmap, snapshotWidth, snapshotHeight, true), viewElevationAngle, viewHorizontalAngle);
                } else {
                    sphereModel = new SphereModel(bitmap, viewElevationAngle, viewHorizontalAngle);
                }
            }

            // A shader is built only when none is set, so a program given through setProgram
            // survives reloads; build errors are printed and leave program null.
            if (program == null) {
                destructShaders();
                try {
                    if (isMultiTextureDraw()) {
                        program = multiTextureModel.buildShaders(context);
                    } else {
                        program = sphereModel.buildShaders(context);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OpenGLException e) {
                    e.printStackTrace();
                }

            }

            // The listener learns which mode was used once the models exist and before the bitmap
            // is recycled.
            if (onCreateListener != null) {
                onCreateListener.onCreate(isMultiTexture);
            }

            sphereModel.setCameraAndAngle(sight);

            bitmap.recycle();

            sourceTexture = sphereModel.getTexture().getTextureId();
            // The offscreen renders sphereModel's texture at the snapshot size: 2048x1024 in
            // multi-texture mode, otherwise the decoded bitmap's own size.
            offscreen = createOffscreenWithSize(snapshotWidth, snapshotHeight, sourceTexture);
            // Rebinds the default framebuffer so later drawing goes to the surface and not the
            // offscreen target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        } catch (OpenGLException e) {
            Log.e(TAG, "Failed to create model", e);
            bitmap.recycle();
            // Clearing the path stops onDrawFrame from retrying the failed load every frame.
            filepath = null;
        } catch (IOException e) {
            Log.e(TAG, "Failed to create model", e);
            bitmap.recycle();
            filepath = null;
        }
    }

    /** InnerClass for Async process */
    private interface GetEditSphereListener {
        void onPostExecute(int status, Bitmap bmp, boolean isUnedited);
    }

    public void setTexture(Texture texture) {
        // Needs sphereModel, which exists only after onDrawFrame has loaded an image.
        sphereModel.setTexture(texture);
    }

    /**
     * Apply modification about image
     *
     * @param listener GetEditSphereListener
     * @return 0:success, 1:failed
     */
    private int getEditSphereImage(final GetEditSphereListener listener) {
        // Returns 1 at once when no path or view is available; otherwise 0 means only that the
        // request was queued, and the result comes later on the GL thread.
        if (filepath == null)
            return 1;

        if (mWeakGLSurfaceView == null) return 1;
        final GLSurfaceView glView = mWeakGLSurfaceView.get();

        if (glView == null) return 1;

        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                boolean isEditted = false;
                // use the first edited image that is available
                for (SVImageEditBase e : imageEditorList) {
                    bmp = e.getEditSphereImage();
                    if (bmp != null) {
                        break;
                    }
                }
                if (bmp != null) {
                    isEditted = true;
                }
                if (listener != null) {
                    listener.onPostExecute(0, bmp, !isEditted);
                }
            }
        });
        return 0;
    }

    /**
     * When an editor produced a bitmap, both angles are passed as 0; otherwise the current view
     * angles go to the task, which runs on the thread-pool executor and reports through callback.
     */
    public int saveImage(final String filepath, final SVSaveSphereListener callback) {
        return getEditSphereImage(new GetEditSphereListener() {
            @Override
            public void onPostExecute(int status, Bitmap bmp, boolean isUnedited) {
                double horizontalAngle = 0.0;
                double elevationAngle = 0.0;
                if (isUnedited) {
                    horizontalAngle = viewHorizontalAngle;
                    elevationAngle = viewElevationAngle;
                }
                SaveSphereFileTask task = new SaveSphereFileTask(getContext(), filepath, bmp, currentTextureFile, elevationAngle, horizontalAngle);
                task.setListner(callback);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Hands the first editor bitmap, or null when none was produced, straight to the listener on
     * the GL thread, always with status 0.
     */
    public int saveBitmap(final SVSaveSphereBitmapListener listener) {
        return getEditSphereImage(new GetEditSphereListener() {
            @Override
            public void onPostExecute(int status, Bitmap bmp, boolean isUnedited) {
                if (listener != null) {
                    listener.onPostExecute(0, bmp);
                }
            }
        });
    }

    public void setGestureModifier(float modifier) {
        // Forwarded to sight; the constructor sets it to the display diagonal.
        sight.setGestureModifier(modifier);
    }


    @Override
    public SightPosition getSight() {
        return sight;
    }

    /**
     * Create offscreen for draw image
     * @param width Bitmap width
     * @param height Bitmap height
     * @param textureId Textures id
     * @return return Rendered off screen
     */
    GLSnapshotableOffscreen createOffscreenWithSize(int width, int height, int textureId) {
        // Draws the texture once through PlateSphereRenderer with an identity matrix, then
        // detaches and returns its offscreen target; called on the GL thread while loading.
        PlateSphereRenderer sphereRenderer = new PlateSphereRenderer(this.getContext(), width, height, textureId);
        float[] result = new float[16];
        Matrix.setIdentityM(result, 0);
        sphereRenderer.enterToDrawWithMatrix(result);
        sphereRenderer.bindBuffers();
        sphereRenderer.drawElements();
        return sphereRenderer.detachOffscreen();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Implements methods for GLSurfaceView.Renderer
    // ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Only records the size; the viewport is set on each draw in onDrawFrame.
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Lazy load: a cleared model with a pending path is rebuilt here on the GL thread; a
        // DataFormatException clears the path so the load is not retried every frame.
        if (sphereModel == null && filepath != null) {
            try {
                setImage();
            } catch (DataFormatException e) {
                e.printStackTrace();
                filepath = null;
            }
        }
        GLESutil.clearView();
        // The view is cleared even when there is no model, so nothing from a previous image stays
        // on screen.
        if (sphereModel == null) {
            return;
        }

        // The three branches exclude each other: a frame that swaps the texture or makes a
        // thumbnail draws nothing else, and the sphere appears again on the following frame.
        if (isTextureChange) {
            isTextureChange = false;
            Bitmap bitmap = getTextureBitmap(currentTextureFile.getPath(), this.viewOriginalWidth);
            if (isMultiTextureDraw()) {
                multiTextureModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
                multiTextureModel.changeTexture(bitmap);
                sphereModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
                // Keeps the 2048x1024 copy in step with the multi-texture model, matching the
                // sizes used when loading.
                sphereModel.changeTexture(Bitmap.createScaledBitmap(bitmap, 2048, 1024, true));
            } else {
                sphereModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
                sphereModel.changeTexture(bitmap);
            }

            if (onCreateListener != null) {
                onCreateListener.onCreate(isMultiTexture);
            }
            bitmap.recycle();
        } else if (isCreateThumbForPost) {
            isCreateThumbForPost = false;
            // Needs the listener set by startCreateThumbForPost; the capture side is 210 pixels.
            onCreateThumbBitmapListener.onCreate(sphereModel.createCaptureData(program, THUMB_FOR_POST_SIDE_LENGTH));
        } else {
            // Camera update and fling run once per frame, before any pane is drawn, so both VR
            // panes share one camera.
            sight.updateCameraAngleAndPosition();
            sight.applyFling();

            switch (splitPattern) {
                case FullScreen:
                    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                    this.draw(viewportWidth, viewportHeight);
                    break;
                case VRFullScreen:
                    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                    this.draw(viewportWidth, viewportHeight);
                    break;
                case VRTwoPane:
                    // Example: a 1920-pixel-wide surface gives two 960-pixel viewports at x=0 and
                    // x=960, each drawn with the same sight.
                    int halfWidth = viewportWidth / 2;
                    GLES20.glViewport(0, 0, halfWidth, viewportHeight);
                    this.draw(halfWidth, viewportHeight);
                    GLES20.glViewport(halfWidth, 0, halfWidth, viewportHeight);
                    this.draw(halfWidth, viewportHeight);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Delete ShaderProgram from draw part
     */
    void destructShaders() {
        // Does nothing when no program is set, so calling it twice is harmless.
        if (program != null) {
            program.release();
            this.program = null;
        }
    }

    private void draw(int viewWidth, int viewHeight) {
        // Order matters: the model binds the shader and camera first, then the first editor's
        // prepareDraw, the sphere draw and afterDraw run around the drawing.
        this.prepare();
        this.prepareDraw(viewWidth, viewHeight);
        this.drawSphere(viewWidth, viewHeight);
        this.afterDraw(viewWidth, viewHeight);
    }

    private void prepare() {
        if(isMultiTextureDraw()) {
            multiTextureModel.setCameraAndAngle(sight);
            multiTextureModel.prepare(program);
        } else {
            sphereModel.setCameraAndAngle(sight);
            sphereModel.prepare(program);
        }
    }

    public void drawSphere(int viewWidth, int viewHeight) {
        // In multi-texture mode the visible sphere comes from multiTextureModel, and sphereModel
        // still receives the camera so its state follows the view.
        if(isMultiTextureDraw()) {
            multiTextureModel.doDraw(program, viewWidth, viewHeight);
            sphereModel.setCameraAndAngle(sight);
        } else {
            sphereModel.doDraw(program, viewWidth, viewHeight);
        }
    }

    /**
     * If there is an image processing unit, do the prepare things for the first one.
     * It is called from GL thread.
     */
    private void prepareDraw(int width, int height) {
        for (SVImageEditBase e : imageEditorList) {
            e.prepareDraw(width, height);
            break;
        }
    }

    /**
     * If there is an image processing unit, do the after draw things for the first one.
     * It is called from GL thread.
     */
    private void afterDraw(int width, int height) {
        for (SVImageEditBase e : imageEditorList) {
            e.afterDraw(width, height);
            break;
        }
    }

    @Override
    public void startCreateThumbForPost(OnCreateThumbBitmapListener onCreateThumbBitmapListener) {
        // Only sets a flag; the thumbnail is made and delivered on the GL thread in a later
        // onDrawFrame.
        isCreateThumbForPost = true;
        this.onCreateThumbBitmapListener = onCreateThumbBitmapListener;
    }

    /**
     * Copy the sphere image and write the specified sight parameters into its XMP.
     *
     * @param context
     * @param sightData
     *            Specified sight parameters.
     * @param src
     *            Sphere image file.
     * @return Specified image.
     * @throws IOException
     */
    @Override
    public File designateComposition(Context context, SightPosition sightData, File src) throws IOException {
        // Works on a private copy so the source file is untouched; if the XMP cannot be read or
        // written, this is logged and the copy is still returned.
        File dest = copyDesignatingComposition(context, src);

        if (dest == null) {
            throw new IOException();
        }

        try {
            XMPUtil xmpUtil = new XMPUtil(dest);
            Xmp xmp = xmpUtil.getXmp();
            if (xmp == null) {
                xmp = new Xmp();
            }
            xmp.setInitialViewDegrees(sightData);
            xmpUtil.writeXMP(context, dest, xmp);
        } catch (ExifReadException e) {
            Log.d("SphereViewActivity", "failed to write xmp", e);
        }

        return dest;
    }


    /**
     * Copies in 4096-byte chunks into app-private storage under one fixed name, so each call
     * overwrites the previous copy; both streams are closed even when the copy throws.
     */
    private File copyDesignatingComposition(Context context, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(context.openFileOutput("designatedCompositionfile.jpg", Context.MODE_PRIVATE));

            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close InputStream", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close outStream", e);
                }
            }
        }

        return context.getFileStreamPath("designatedCompositionfile.jpg");
    }

    public void resetViewPoint() {
        // Resets the sight to its initial position; the change shows on the next drawn frame.
        sight.initPosition();
    }

}
