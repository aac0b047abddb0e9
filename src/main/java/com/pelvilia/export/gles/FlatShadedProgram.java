/*
 * Compiles a GLES 2.0 shader program for export rendering and draws a textured mesh through it,
 * feeding in per-draw matrices, a background texture and image correction values. The constructor
 * takes the fragment shader from the filter or a default pair, links it with the vertex shader,
 * lets the filter initialise, looks up every attribute and uniform location, then uploads an
 * opaque black background. Both draw and drawidx use the same sequence: bind the program, bind the
 * caller's texture on unit 0, set the vertex attributes, let the filter's onDraw run, push the
 * correction uniforms, then issue the draw call. Every GL call here needs a current GL context on
 * the calling thread, and release deletes the program and both textures.
 */
package com.pelvilia.export.gles;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.pelvilia.export.filter.Filter;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.opengl.util.TextureUtil;
import com.bellatra.theta.util.Matrix3;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class FlatShadedProgram implements ExportShadeProgram {
    private static final Logger LOG = new Logger( FlatShadedProgram.class.getSimpleName() );
    private static final String[] VSH_FILENAME = new String[]{"export.vsh"};
    /**
     * Fallback fragment shader names, used when there is no filter or the filter returns null; the
     * whole array goes to GLESutil.loadShader in one call.
     */
    private static final String[] FSH_FILENAME = new String[]{"exportdefault.fsh", "Retouch.fsh"};

    /**
     * Every caller texture id is bound against this target, in createTextureObject and in both
     * draw methods; the external OES target is the one used for textures that receive frames
     * through a SurfaceTexture.
     */
    private int mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Holds -1 until the constructor links the program, and again after release.
     */
    private int mProgramHandle = -1;

    /**
     * All locations start at -1 and are filled once in the constructor; GL returns -1 for a name
     * the linked shaders do not use, and GlUtil.checkLocation is given each result to inspect.
     */
    private int muMVPMatrixLoc = -1;
    private int maPositionLoc = -1;
    private int muTextureLoc = -1;
    private int maTextureCoordLoc = -1;
    private int mu_STMatrixLoc = -1;
    private int muObjectTypeLoc = -1;
    private int muBackgroundTextureLoc = -1;

    private int muTextureTypeLoc = -1;

    private int muImageTextureLoc = -1;
    private int muBrightnnessLoc = -1;
    private int muContrastLoc = -1;
    private int muSaturationLoc = -1;
    private int muExposureLoc = -1;
    private int muTemperatureLoc = -1;
    private int muHighlightLoc = -1;
    private int muShadowLoc = -1;


    /**
     * May be null, in which case the default shaders are used and no filter hooks run.
     */
    private Filter mFilter;
    /**
     * Read on every draw by attachImageCorrections with no null check, so a null value here fails
     * at the first draw.
     */
    private ImageCorrectionItems mCorrectionItems;

    /**
     * Background is created on unit GL_TEXTURE2 and the lazily made image texture on GL_TEXTURE5,
     * apart from the caller's texture on unit 0; backgroundImage keeps the last scaled bitmap.
     */
    private Texture backgroundTexture;
    private Texture imageTexture;
    private Bitmap backgroundImage;


    /**
     * The order is fixed: link, filter init, location lookups, then the background texture, so
     * that backgroundTexture exists before the first draw reads its sampler id. IOException is
     * declared for shader loading, and a RuntimeException is thrown when linking yields handle 0.
     */
    public FlatShadedProgram(Filter filter, ImageCorrectionItems exportImageReceiver) throws IOException {
        super();
        mFilter = filter;
        mCorrectionItems = exportImageReceiver;
        String[] fshFileName = getFshFileNameFromFilter(filter);

        mProgramHandle = GlUtil.createProgram(GLESutil.loadShader(VSH_FILENAME), GLESutil.loadShader(fshFileName));
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        LOG.d("Created program " + mProgramHandle);

        // The filter receives the freshly linked handle, which is the same one its onDraw gets on
        // every draw.
        if (filter != null) {
            filter.onInit(mProgramHandle);
        }


        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        GlUtil.checkLocation(maPositionLoc, "a_Position");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "a_UV");
        GlUtil.checkLocation(maTextureCoordLoc, "a_UV");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
        muTextureLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_Tex");
        GlUtil.checkLocation(muTextureLoc, "u_Tex");
        mu_STMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_STMatrix");
        GlUtil.checkLocation(mu_STMatrixLoc, "u_STMatrix");

        muBackgroundTextureLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_BackgroundTex");
        GlUtil.checkLocation(muBackgroundTextureLoc, "u_BackgroundTex");

        muObjectTypeLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_ObjectType");
        GlUtil.checkLocation(muTextureLoc, "u_ObjectType");

        muImageTextureLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_ImageTex");
        GlUtil.checkLocation(muImageTextureLoc, "u_ImageTex");
        muTextureTypeLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_TextureType");
        GlUtil.checkLocation(muTextureTypeLoc, "u_TextureType");

        muBrightnnessLoc = GLES20.glGetUniformLocation(mProgramHandle, "brightness");
        GlUtil.checkLocation(muBrightnnessLoc, "brightness");
        muContrastLoc = GLES20.glGetUniformLocation(mProgramHandle, "contrast");
        GlUtil.checkLocation(muContrastLoc, "contrast");
        muSaturationLoc = GLES20.glGetUniformLocation(mProgramHandle, "saturation");
        GlUtil.checkLocation(muSaturationLoc, "saturation");
        muExposureLoc = GLES20.glGetUniformLocation(mProgramHandle, "exposure");
        GlUtil.checkLocation(muExposureLoc, "exposure");
        muTemperatureLoc = GLES20.glGetUniformLocation(mProgramHandle, "temperature");
        GlUtil.checkLocation(muTemperatureLoc, "temperature");
        muHighlightLoc = GLES20.glGetUniformLocation(mProgramHandle, "highlight");
        GlUtil.checkLocation(muHighlightLoc, "highlight");
        muShadowLoc = GLES20.glGetUniformLocation(mProgramHandle, "shadow");
        GlUtil.checkLocation(muShadowLoc, "shadow");

        // backgroundImage is still null at this point, so this always uploads the 64x64 black
        // default scaled to 2048x1024.
        buildInitialBackgroundTexture();

    }

    /**
     * With no filter, or a filter whose getFragmentShader returns null, the result is
     * FSH_FILENAME; otherwise the filter's array is used unchanged.
     */
    private String[] getFshFileNameFromFilter(Filter filter) {
       String[] shaderFileName = filter != null ? filter.getFragmentShader() : null;
        if(shaderFileName == null)
            shaderFileName = FSH_FILENAME;

        return shaderFileName;
    }

    private Matrix3 getTiltMatrix(int direction)
    {
            return null;
    }

    @Override
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");

        return texId;
    }

    @Override
    public void release() {
        // Deletes the program and resets the handle to -1, then releases both textures and nulls
        // them so that a repeated call skips them.
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
        if (imageTexture != null) {
            imageTexture.release();
            imageTexture = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.release();
            backgroundTexture = null;
        }
    }


    /**
     * Draws vertexCount vertices starting at firstVertex as a triangle strip, reading positions
     * and texture coordinates from client-side buffers. tiltMatrix fills u_STMatrix and mvpMatrix
     * fills uMVPMatrix; with a count of 1, each array must hold 16 floats from offset 0.
     */
    public void draw(float[] mvpMatrix, float[] texMatrix,
                     FloatBuffer vertexBuffer, int firstVertex, int vertexCount, int coordsPerVertex, int vertexStride,
                     FloatBuffer texBuffer, int texId, int texStride,float[] tiltMatrix) {
        GlUtil.checkGlError("draw start");

        GLES20.glUseProgram(mProgramHandle);
        GlUtil.checkGlError("glUseProgram");

        // Created on the first draw from a 2x2 fully transparent ARGB bitmap, so u_ImageTex always
        // has a texture behind it; it is then kept until release.
        if (imageTexture == null) {
            imageTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
            GlUtil.checkGlError("check imageTexture create");
        }

        imageTexture.active();
        GLES20.glUniform1i(getMuImageTextureLoc(), imageTexture.getSamplerId());

        // The caller's texture goes on unit 0 to match the 0 written into u_Tex below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, texId);

        GLES20.glUniformMatrix4fv(mu_STMatrixLoc, 1, false, tiltMatrix, 0);

        GlUtil.checkGlError("glUniformMatrix4fv");

        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");


        GLES20.glUniform1i(muTextureLoc, 0);
        GlUtil.checkGlError("glUniform1i ");

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // vertexStride is in bytes, and coordsPerVertex must be between 1 and 4 as GL requires.
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT,
                false, vertexStride, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");


        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glUniform1i(muObjectTypeLoc, 0);
        GlUtil.checkGlError("glUniform1i muObjectTypeLoc");
        GLES20.glUniform1i(muBackgroundTextureLoc, backgroundTexture.getSamplerId());
        GlUtil.checkGlError("glUniform1i ");

        // The filter's uniforms are written before the correction uniforms, so if a filter sets
        // any of those names, the values from mCorrectionItems still win.
        if(mFilter != null)
            mFilter.onDraw(mProgramHandle);
        attachImageCorrections(mCorrectionItems);

        // For example, firstVertex 0 and vertexCount 4 draw two triangles sharing an edge, which
        // form one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glUseProgram(0);
    }

    /**
     * Indexed variant that reads everything from buffer objects the caller has already bound:
     * positions at byte offset 0 of each vertex, texture coordinates at byte offset 12, and
     * unsigned short indices from the start of the element array buffer. It sets neither matrix
     * uniform nor the image texture, so those keep the values the program last held.
     */
    public void drawidx(float[] texMatrix,
                        int texCoordSize,
                        int vertexCountPerVertices,  int stride,
                        int texId, int texcoordOffset, int count) {
        GlUtil.checkGlError("draw start");

        GLES20.glUseProgram(mProgramHandle);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, texId);

        GLES20.glUniform1i(muTextureLoc, 0);
        GlUtil.checkGlError("glUniform1i ");

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // The final 0 is a byte offset into the currently bound GL_ARRAY_BUFFER, not a client-side
        // pointer.
        GLES20.glVertexAttribPointer(maPositionLoc,
                vertexCountPerVertices,
                GLES20.GL_FLOAT,
                false,
                stride,
                0);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // Offset 12 bytes is three floats past the start of each vertex, which fits three-float
        // positions followed by texture coordinates; the texcoordOffset argument fills the stride
        // parameter here.
        GLES20.glVertexAttribPointer(maTextureCoordLoc, texCoordSize, GLES20.GL_FLOAT, false, texcoordOffset, 12);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glUniform1i(muObjectTypeLoc, 0);
        GlUtil.checkGlError("glUniform1i muObjectTypeLoc");
        GLES20.glUniform1i(muBackgroundTextureLoc, backgroundTexture.getSamplerId());
        GlUtil.checkGlError("glUniform1i ");

        if(mFilter != null)
            mFilter.onDraw(mProgramHandle);

        attachImageCorrections(mCorrectionItems);

        // count is a number of indices; for example, 6 indices draw two triangles, read from
        // offset 0 of the bound element buffer.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                count,
                GLES20.GL_UNSIGNED_SHORT,
                0);

        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glUseProgram(0);
    }

    public int getMuTextureLoc() {
        return muTextureLoc;
    }

    public void setMuTextureLoc(int muTextureLoc) {
        this.muTextureLoc = muTextureLoc;
    }

    public int getMuMVPMatrixLoc() {
        return muMVPMatrixLoc;
    }

    public void setMuMVPMatrixLoc(int muMVPMatrixLoc) {
        this.muMVPMatrixLoc = muMVPMatrixLoc;
    }

    public int getMaPositionLoc() {
        return maPositionLoc;
    }

    public void setMaPositionLoc(int maPositionLoc) {
        this.maPositionLoc = maPositionLoc;
    }

    public int getMaTextureCoordLoc() {
        return maTextureCoordLoc;
    }

    public void setMaTextureCoordLoc(int maTextureCoordLoc) {
        this.maTextureCoordLoc = maTextureCoordLoc;
    }

    public int getMuTextureTypeLoc() {
        return muTextureTypeLoc;
    }

    public int getMuImageTextureLoc() {
        return muImageTextureLoc;
    }

    /**
     * Uses the last applied background when there is one, otherwise a 64x64 bitmap filled with
     * 0xff000000, which is opaque black in ARGB.
     */
    private void buildInitialBackgroundTexture() {
        final int BACKGROUND_SIZE = 64;
        int[] pixels = new int[BACKGROUND_SIZE * BACKGROUND_SIZE];

        Bitmap initBitmap = backgroundImage;
        if(initBitmap == null)
        {
            Arrays.fill(pixels, 0xff000000);
            initBitmap = Bitmap.createBitmap(pixels, BACKGROUND_SIZE, BACKGROUND_SIZE, Bitmap.Config.ARGB_8888);
        }
        if(initBitmap != null)
            applyBackground(initBitmap);
    }

    public void applyBackground(Bitmap bitmap)
    {
        if(bitmap != null) {
            // Stretches any input to a fixed 2048x1024 (2:1) without filtering, so the 64x64
            // default becomes 2048x1024 by nearest-pixel scaling; the scaled copy is kept for
            // later rebuilds.
            backgroundImage = Bitmap.createScaledBitmap(bitmap, 2048, 1024, false);
            buildBackgroundTexture(backgroundImage);
        }
    }

    /**
     * The new texture is created before the old one is released, and the release is skipped when
     * both report the same texture id, so the id now held by backgroundTexture is not deleted.
     */
    private void buildBackgroundTexture(Bitmap bitmap) {
        Texture oldTexture = backgroundTexture;
        backgroundTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, bitmap);
        backgroundTexture.active();
        if(oldTexture != null && oldTexture.getTextureId() != backgroundTexture.getTextureId())
            oldTexture.release();

    }


    @Override
    public void attachImageCorrections(ImageCorrectionItems exportImageReceiver){
        GLES20.glUniform1f(muBrightnnessLoc, exportImageReceiver.getBrightness() );
        GLES20.glUniform1f(muContrastLoc, exportImageReceiver.getContrast() );
        GLES20.glUniform1f(muExposureLoc, exportImageReceiver.getExposure() );
        GLES20.glUniform1f(muHighlightLoc, exportImageReceiver.getHighlight() );
        GLES20.glUniform1f(muTemperatureLoc, exportImageReceiver.getDrawTemperature()  );
        GLES20.glUniform1f(muSaturationLoc, exportImageReceiver.getSaturation() );
        GLES20.glUniform1f(muHighlightLoc, exportImageReceiver.getHighlight() );
        GLES20.glUniform1f(muShadowLoc, exportImageReceiver.getShadow() );

    }

}
