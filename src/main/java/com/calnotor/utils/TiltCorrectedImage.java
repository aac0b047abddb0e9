/*
 * Produces a tilt-corrected copy of an equirectangular image file through ExportRenderer, either
 * on an on-screen GLSurfaceView or on a one-off offscreen EGL surface, and also holds a preference
 * flag and cleanup helpers. The instance path needs the constructor to attach the renderer first.
 * export then gives the renderer the source file and its size, starts a capture, and writes the
 * result on a separate thread, reporting through the stored listener. release detaches the
 * renderer asynchronously on the GL thread.
 */
package com.calnotor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.OffscreenSurface;
import com.bellatra.theta.eventlistener.OnTiltedImageListener;
import com.jalnevo.opengl.ExportRenderer;
import com.jalnevo.opengl.SphareImageRenderer;
import com.jalnevo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

public class TiltCorrectedImage {
    private static final String PREFERENCE_FILE_NAME = "TiltResize";
    private static final Logger LOG = new Logger(TiltCorrectedImage.class.getSimpleName());
    private Context mContext;
    private ExportRenderer mExportRenderer;
    private GLSurfaceView mGLSurfaceView;
    private TiltCorrectedImage.OnTiltCorrectImageListener mListener;
    private File mSourceFile;
    private static final String PREFERENCE_IS_FIRST_KEY = "isFirstTime";

    /**
     * setEGLContextClientVersion has to be called before setRenderer on a GLSurfaceView. With a
     * null view the renderer is still built, but export() will refuse to run.
     */
    public TiltCorrectedImage(Context context, GLSurfaceView glSurfaceView) {
        this.mContext = context;
        this.mExportRenderer = new ExportRenderer(this.mContext);
        this.mGLSurfaceView = glSurfaceView;
        if (this.mGLSurfaceView != null) {
            this.mGLSurfaceView.setEGLContextClientVersion(2);
            this.mGLSurfaceView.setRenderer(this.mExportRenderer);
        }

    }

    /**
     * Returns true once the capture has started, not when the files are written. The outcome
     * arrives later through onExportComplete, with (null, null) if no bitmap was captured. false
     * means the renderer or view is missing, or the texture could not be loaded.
     */
    public boolean export(File sourceFile, TiltCorrectedImage.OnTiltCorrectImageListener listener) {
        LOG.i("export() " + sourceFile.toString());
        if (this.mExportRenderer == null || this.mGLSurfaceView == null) {
            LOG.e("Error. mExportRenderer==null");
            return false;
        }

        // These are kept in fields because the callbacks read them when they fire, so a second
        // export before the first completes redirects the first result to the new listener and
        // source file.
        this.mSourceFile = sourceFile;
        this.mListener = listener;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

            LOG.i(String.format("image size %d x %d", options.outWidth, options.outHeight));
            this.mExportRenderer.changeTexture(sourceFile, options.outWidth, options.outHeight);
            final ExportRenderer exportRenderer = this.mExportRenderer;
            this.mExportRenderer.startCpatureTiltedImage(new OnTiltedImageListener() {
                @Override
                public void onCreate(Bitmap exportBitmap) {
                    TiltCorrectedImage.LOG.i("OnTiltedImageListener#onCreate()");
                    if (exportBitmap == null) {
                        if (TiltCorrectedImage.this.mListener != null) {
                            TiltCorrectedImage.this.mListener.onExportComplete(null, null);
                        }
                    } else {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Files are written on a new thread, so the capture callback
                                // returns without waiting. exportRenderer is a captured local, so
                                // it stays usable even if release() later clears the field.
                                exportRenderer.export(TiltCorrectedImage.this.mContext, TiltCorrectedImage.this.mSourceFile, exportBitmap, new SphareImageRenderer.ExportListener() {
                                    @Override
                                    public void onSphareImageRendererExport(File displayFile, File exifFile) {
                                        if (TiltCorrectedImage.this.mListener != null) {
                                            // The display file is passed as the first argument and
                                            // the Exif file as the second.
                                            TiltCorrectedImage.this.mListener.onExportComplete(displayFile, exifFile);
                                        }

                                    }
                                });
                            }
                        })).start();
                    }

                }
            });
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (DataFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renders one frame of sourceFile into a 256x128 offscreen surface and returns it, or null if
     * the texture cannot be loaded. The EGL surface and context are released on every path.
     */
    public static Bitmap export(Context context, File sourceFile) {
        LOG.i("export()");
        ExportRenderer exportRenderer = new ExportRenderer(context);
        Bitmap bitmap = null;
        EglCore eglCore = null;
        OffscreenSurface surface = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
            surface = new OffscreenSurface(eglCore, 256, 128);
            // The context must be current before setup and texture upload, because GL calls go to
            // the current context. The renderer's lifecycle callbacks are then invoked by hand,
            // with null GL arguments, in the order a GLSurfaceView would call them.
            surface.makeCurrent();
            exportRenderer.onSurfaceCreated(null, null);
            exportRenderer.onSurfaceChanged(null, 256, 128);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            exportRenderer.changeTexture(sourceFile, options.outWidth, options.outHeight);
            bitmap = exportRenderer.drawBitmap();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } finally {
            if (surface != null) {
                surface.release();
            }
            if (eglCore != null) {
                eglCore.release();
            }
        }
        return bitmap;
    }

    /**
     * Deletes top-level files in the app's private files directory whose names end with one of the
     * listed suffixes. Matching is case-sensitive, so photo.Jpg is kept, and subdirectories are
     * not entered.
     */
    public static void deleteAllLocalEquirectangular(Context context) {
        File[] fileList = context.getFilesDir().listFiles();
        Pattern p = Pattern.compile("JPEG$|jepg$|jpeg$|JPG$|jpg$|bmp$");
        if (fileList != null) {
            for(int i = 0; i < fileList.length; ++i) {
                File file = fileList[i];
                Matcher matcher = p.matcher(file.getName());
                if (file.isFile() && matcher.find()) {
                    context.deleteFile(file.getName());
                }
            }
        }

    }

    public static boolean isFirstTimeResize(Context context) {
        // The value reads true until setPreferenceIsFirstKey runs.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCE_IS_FIRST_KEY, true);
    }

    public static void setPreferenceIsFirstKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_IS_FIRST_KEY, false);
        // commit writes synchronously, so isFirstTimeResize returns false as soon as this returns.
        editor.commit();
    }

    /**
     * The field is cleared inside a queueEvent runnable on the GL thread, and requestRender
     * prompts a render pass. Until that event runs, the field is still set; once it has run,
     * export() returns false.
     */
    public void release() {
        if (this.mExportRenderer != null && this.mGLSurfaceView != null) {
            this.mGLSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (TiltCorrectedImage.this.mExportRenderer != null) {
                        TiltCorrectedImage.this.mExportRenderer = null;
                    }

                }
            });
            this.mGLSurfaceView.requestRender();
        }
    }

    public void addXMP(File file) {
        ExportRenderer.exportForXMP(this.mContext, file);
    }

    public abstract static class OnTiltCorrectImageListener {
        public abstract void onExportComplete(File displayFile, File exifFile);
    }
}
