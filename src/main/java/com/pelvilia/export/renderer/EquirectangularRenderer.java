/*
 * Draws the incoming video texture as a rectangle using the given program, with the output size
 * taken from init. Once a non-null quaternion table arrives, each frame is first drawn into an
 * offscreen framebuffer, and that framebuffer's texture is then passed to a Tilter with the frame
 * number. init must run before setQuaternionDataTable, because the framebuffer is sized from the
 * width and height that init stores.
 */
package com.pelvilia.export.renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.galvitro.converterlibrary.utils.FrameBuffer;
import com.galvitro.converterlibrary.utils.Texture;
import com.galvitro.convertlibrary.utils.Tilter;
import com.galvitro.exiflibrary.correction.QuaternionSensorData;
import com.pelvilia.export.Exporter;
import com.pelvilia.export.gles.Drawable2d;
import com.pelvilia.export.gles.ExportShadeProgram;
import com.pelvilia.export.gles.FlatShadedProgram;
import com.pelvilia.export.gles.GlUtil;
import com.pelvilia.export.gles.Sprite2d;
import com.bellatra.theta.util.QuaternionDataTable;

import timber.log.Timber;

public class EquirectangularRenderer implements ExportRenderer {
    /**
     * Output size set in init; it sets the viewport in draw and the size of the offscreen
     * framebuffer.
     */
    int mWidth;
    int mHeight;
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    private Sprite2d mRect = new Sprite2d(mRectDrawable);
    /**
     * Stays null until a non-null quaternion table is supplied; draw checks it to choose between
     * drawing directly and drawing offscreen and then tilting.
     */
    FrameBuffer mFrameBuffer;
    private Texture mRenderingTexture;
    Tilter mTilter;

    @Override
    public void init(ExportShadeProgram program, float[]mvpMatrix, int width, int height, Exporter.Parameters parameters){
        mWidth = width;
        mHeight = height;
        // The caller's matrix is reset to identity, and the sprite is set to scale 1 at the
        // origin, so no extra transform is applied to the rectangle.
        Matrix.setIdentityM(mvpMatrix, 0);
        mRect.setColor(1.0f,0.1f,0.1f);
        mRect.setScale(1f,1f);
        mRect.setPosition(0f,0f);
    }

    @Override
    public void setQuaternionDataTable(QuaternionDataTable quaternionDataTable) {
        if(quaternionDataTable==null){ return; }

        QuaternionSensorData sensorData = new QuaternionSensorData(quaternionDataTable.getFloatArray());
        // The render texture is bound on texture unit 4, and the framebuffer draws into it at the
        // output size.
        mRenderingTexture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE4);
        mFrameBuffer = new FrameBuffer(mWidth, mHeight, mRenderingTexture);
        mTilter = new Tilter(sensorData);
    }

    @Override
    public void draw(ExportShadeProgram program, float[]mvpMatrix, float[]stMatrix, int texName, Exporter.Parameters parameters,int frameNumber, long timestampNanoSec){
        GlUtil.checkGlError("draw start");
        // Without sensor data the rectangle is drawn into whatever target is currently bound.
        if(mFrameBuffer != null){
            mFrameBuffer.enable();
        }
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glFinish();
        GLES20.glViewport(0,0,mWidth, mHeight);
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Depth testing and face culling are turned off so that leftover GL state cannot discard
        // the flat rectangle.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // program must actually be a FlatShadedProgram; any other ExportShadeProgram throws
        // ClassCastException here.
        mRect.draw((FlatShadedProgram) program, mvpMatrix, texName, stMatrix);

        if(mFrameBuffer != null) {
            mFrameBuffer.disable();
            // The framebuffer is unbound first, then its texture is activated and tilted for this
            // frame number.
            mRenderingTexture.active();
            mTilter.tilt(mRenderingTexture, frameNumber);
            Timber.d("tilt finished");
        }
        GLES20.glFinish();
        GlUtil.checkGlError("draw done");
    }
}
