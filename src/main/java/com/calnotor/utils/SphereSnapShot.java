/*
 * Renders a spherical image offscreen with OpenGL ES in the mirror-ball projection and reads the
 * frame back into a Bitmap, or into a JPEG file. Callers call init with the image path and output
 * size, then getSnapShot or saveSnapShot, then release. getSnapShot builds an EGL context, an
 * offscreen surface and a renderer on the calling thread each time it runs. release tears them
 * down in the reverse order.
 */
package com.calnotor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.OffscreenSurface;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.util.GLUtil;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SphereSnapShot {

    /**
     * Set to -1 until init supplies the output size used for the surface, the viewport and the
     * bitmap.
     */
    private int mViewWidth = -1;
    private int mViewHeight = -1;

    private File mImageFile;

    private OpenGLRenderer mGLRenderer;
    private EglCore mEglCore;
    private OffscreenSurface mOffscreenSurface;

    private Context context;

    public SphereSnapShot(){

    }

    public void init(Context context,String thetaImagePath,int width,int height){
        mImageFile = new File(thetaImagePath);
        mViewWidth = width;
        mViewHeight = height;
        this.context = context;
    }
    private boolean prepareGl() {
        try{
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
            mOffscreenSurface = new OffscreenSurface(mEglCore, mViewWidth, mViewHeight);
            // An EGL context is current per thread, so the drawing and readback in getSnapShot
            // must happen on this same thread.
            mOffscreenSurface.makeCurrent();

            mGLRenderer = new OpenGLRenderer(context);
            mGLRenderer.setLimitViewRotation(false);
            // The surface diagonal is used as the target size; a 1920x1080 output gives
            // sqrt(4852800) ≈ 2202.9.
            float targetImageSize = (float) Math.sqrt(mViewHeight * mViewHeight + mViewWidth * mViewWidth);
            mGLRenderer.setupForView(this.mImageFile, targetImageSize,true);
            mGLRenderer.setFilter(ImageFilter.FilterType.NONE);
            // The renderer's lifecycle callbacks are driven by hand with null GL arguments.
            mGLRenderer.onSurfaceCreated(null,null);
            mGLRenderer.onSurfaceChanged(null, mViewWidth, mViewHeight);
            mGLRenderer.setProjection(Projection.ProjectionType.MIRROR_BALL);

            GLES20.glClearColor(0,0,0,1);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public Bitmap getSnapShot(){
        if(!prepareGl()){
            return null;
        }

        mGLRenderer.setViewPoosition(0f,89f,220f);

        mGLRenderer.onDrawFrame(null);


        // glFinish blocks until drawing is done, so the capture below reads a complete frame.
        GLES20.glFinish();

        Bitmap bmp = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        GLUtil.openGlCaptureBitmap(mViewWidth,mViewHeight,bmp);

        return bmp;
    }

    public boolean saveSnapShot(String path){
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            Bitmap bmp = getSnapShot();
            // If GL setup fails, getSnapShot returns null and compress throws; the catch turns
            // that into false.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmp.recycle();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    public void release(){
        if (this.mGLRenderer != null) {
            if(this.mOffscreenSurface != null){
                // The surface's context is made current first, so the renderer frees its GL
                // objects in the context that created them.
                mOffscreenSurface.makeCurrent();
            }
            this.mGLRenderer.release(null);
            this.mGLRenderer.onDrawFrame(null);
            this.mGLRenderer = null;
        }
        // The surface is released before the EglCore that owns it.
        if(this.mOffscreenSurface != null){
            this.mOffscreenSurface.release();
            this.mOffscreenSurface = null;
        }

        if(mEglCore != null){
            mEglCore.release();
            mEglCore = null;
        }
    }
}
