/*
 * Wraps one OpenGL ES 2.0 shader program for drawing indexed, textured triangle meshes. The
 * constructor compiles the vertex shader and either a filter-supplied or a default set of fragment
 * shaders, looks up every attribute and uniform location once, and uploads a black background
 * texture. Callers make the program current with use(), bind their vertex and index buffers, then
 * call drawidx for textured meshes or drawBoard for the board geometry; both read the cached
 * locations. The background texture is shared state: applyBackground replaces it, and release()
 * frees it together with the program.
 */
package com.pelvilia.export.gles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.pelvilia.export.filter.Filter;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.opengl.util.TextureUtil;

import java.io.IOException;
import java.util.Arrays;

public class CropShadedProgram implements ExportShadeProgram{
    private static final Logger LOG
            = new Logger(CropShadedProgram.class.getSimpleName());
    /**
     * Shader sources go to GLESutil.loadShader as arrays of names; the vertex stage always uses
     * this single entry.
     */
    private static final String [] VSH_FILENAME={
            "cropexport.vsh"
    };

    /**
     * Default fragment shader names, used when no filter is given or the filter's
     * getFragmentShader returns null.
     */
    private static final String [] FSH_FILENAME = {
            "exportdefault.fsh",
            "Retouch.fsh",
    };

    // Handles to the GL program and various components of it.
    private int mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Stays -1 until the constructor links a program and goes back to -1 in release(); every
     * location field below belongs to the program held here.
     */
    private int mProgramHandle = -1;
    /**
     * Each location stays -1 until the constructor queries it from the linked program.
     */
    private int muColorLoc = -1;

    private int mu_MMatrixLoc = -1;
    private int mu_PMatrixLoc = -1;
    private int maPositionLoc = -1;
    private int mu_STMatrixLoc = -1;
    private int mu_TiltMatrixLoc = -1;
    private int muTextureLoc = -1;
    private int maTextureCoordLoc = -1;
    private int muObjectTypeLoc = -1;
    private int muBackgroundTextureLoc = -1;
    private int muTextureTypeLoc = -1;
    private int muImageTextureLoc = -1;

    /**
     * Locations of the image-correction uniforms, which attachImageCorrections writes on every
     * drawidx call.
     */
    private int muBrightnnessLoc = -1;
    private int muContrastLoc = -1;
    private int muSaturationLoc = -1;
    private int muExposureLoc = -1;
    private int muTemperatureLoc = -1;
    private int muHighlightLoc = -1;
    private int muShadowLoc = -1;

    /**
     * Last bitmap passed to applyBackground(Bitmap), already scaled to 2048x1024; the solid-colour
     * overload leaves it unchanged.
     */
    private Bitmap backgroundImage;
    /**
     * Texture that the fragment shader samples as the background, created on unit GL_TEXTURE2 and
     * owned by this object until release().
     */
    private Texture backgroundTexture;
    private Filter mFilter;
    private ImageCorrectionItems mCorrectionItems;

    /**
     * A filter's own fragment shader list overrides the defaults; a null filter or a null list
     * falls back to FSH_FILENAME.
     */
    private String[] getFshFileNameFromFilter(Filter filter) {
        if(filter == null){
            return FSH_FILENAME;
        }
        String [] fshFileName = filter.getFragmentShader();
        return fshFileName == null ? FSH_FILENAME : fshFileName;
    }

    public CropShadedProgram(Filter filter, ImageCorrectionItems correctionItems) throws IOException {
        mFilter = filter;
        mCorrectionItems = correctionItems;
        String[] fshName = getFshFileNameFromFilter(filter);
        // Both shader stages are loaded before linking. A handle of 0 means creation failed and
        // becomes an unchecked exception, so no instance exists without a program.
        mProgramHandle = GlUtil.createProgram(
                GLESutil.loadShader(VSH_FILENAME),
                GLESutil.loadShader(fshName));
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        LOG.d("Created program " + mProgramHandle);
        // The filter gets the program handle right after linking, so it can prepare before any
        // draw.
        if(filter!=null) {
            filter.onInit(mProgramHandle);
        }

        // get locations of attributes and uniforms
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        GlUtil.checkLocation(maPositionLoc, "a_Position");

        maTextureCoordLoc =
                GLES20.glGetAttribLocation(mProgramHandle, "a_UV");
        GlUtil.checkLocation(maTextureCoordLoc, "a_UV");

        mu_MMatrixLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_MMatrix");
        GlUtil.checkLocation(mu_MMatrixLoc, "u_MMatrix");

        mu_PMatrixLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_PMatrix");
        GlUtil.checkLocation(mu_PMatrixLoc, "u_PMatrix");

        mu_STMatrixLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_STMatrix");
        GlUtil.checkLocation(mu_STMatrixLoc, "u_STMatrix");

        mu_TiltMatrixLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "tiltMatrix");
        GlUtil.checkLocation(mu_TiltMatrixLoc, "tiltMatrix");

        muTextureLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_Tex");
        GlUtil.checkLocation(muTextureLoc, "u_Tex");

        muBackgroundTextureLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_BackgroundTex");
        GlUtil.checkLocation(muBackgroundTextureLoc, "u_BackgroundTex");

        muObjectTypeLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_ObjectType");
        GlUtil.checkLocation(muObjectTypeLoc, "u_ObjectType");

        muColorLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_Color");
        GlUtil.checkLocation(muColorLoc, "u_Color");

        muImageTextureLoc =
                GLES20.glGetUniformLocation(mProgramHandle, "u_ImageTex");
        GlUtil.checkLocation(muImageTextureLoc, "u_ImageTex");

        muTextureTypeLoc=
                GLES20.glGetUniformLocation(mProgramHandle, "u_TextureType");
        GlUtil.checkLocation(muTextureTypeLoc, "u_TextureType");


        // The correction uniforms are looked up the same way, for use by attachImageCorrections.
        muBrightnnessLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "brightness");
        GlUtil.checkLocation(muBrightnnessLoc, "brightness");

        muContrastLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "contrast");
        GlUtil.checkLocation(muContrastLoc, "contrast");

        muSaturationLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "saturation");
        GlUtil.checkLocation(muSaturationLoc, "saturation");

        muExposureLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "exposure");
        GlUtil.checkLocation(muExposureLoc, "exposure");

        muTemperatureLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "temperature");
        GlUtil.checkLocation(muTemperatureLoc, "temperature");

        muHighlightLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "highlight");
        GlUtil.checkLocation(muHighlightLoc, "highlight");

        muShadowLoc = GLES20.glGetUniformLocation(mProgramHandle,
                "shadow");
        GlUtil.checkLocation(muShadowLoc, "shadow");

        // backgroundImage is still null at this point, so the first background is always plain
        // black; without this step, drawidx would dereference a null backgroundTexture.
        buildInitialBackgroundTexture();
    }

    /**
     * Allocates one texture name on the external OES target with nearest minification, linear
     * magnification and edge clamping on both axes, and leaves it bound.
     */
    @Override
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");

        return texId;
    }

    /**
     * Releases the program.
     * <p>
     * The appropriate EGL context must be current.
     */
    @Override
    public void release() {
        // Resetting the handle to -1 marks the program as gone. The background texture is released
        // and set to null, so a second release() does not touch it again.
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
        if (backgroundTexture != null) {
            backgroundTexture.release();
            backgroundTexture = null;
        }
        backgroundImage = null;
    }

    /**
     * Makes this program current.
     */
    public void use() {
        // The glUniform calls in the draw methods, attachImageCorrections and setUniformColor act
        // on the current program, so this must run first.
        GLES20.glUseProgram(mProgramHandle);
    }

    /**
     * Activates any given handle instead of this one; the cached locations apply only to
     * mProgramHandle.
     */
    public void use(int currentProgram ){
        GLES20.glUseProgram( currentProgram );
    }

    /**
     * Draws indexed triangles textured from textureId, using the GL_ARRAY_BUFFER and
     * GL_ELEMENT_ARRAY_BUFFER the caller has bound, because the attribute pointers and
     * glDrawElements take byte offsets into those buffers rather than client arrays. The order is:
     * this class's uniforms and attributes, then the filter's and the corrections' uniforms, then
     * the draw call.
     */
    public void drawidx(float[] mvpMatrix,
                        float[] pMatrix,
                        float[] stMatrix,
                        int program,
                        int posOffset,
                        int vertexStride /*the stride, in bytes*/,
                        int textureId,
                        int texCoordStride,
                        int vertexCount /*the number of indices*/ ,
                        int objectType, float[] tiltMatrix) {


        GlUtil.checkGlError("draw start");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The main texture is bound on unit 0, which matches the value 0 written to u_Tex
            // below.
            GLES20.glBindTexture(mTextureTarget, textureId);


        // Copy the model / view / projection matrix over.
        GLES20.glUniformMatrix4fv(mu_MMatrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(mu_PMatrixLoc, 1, false, pMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Copy the texture transformation matrix over.
        GLES20.glUniformMatrix4fv(mu_STMatrixLoc, 1, false, stMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Copy the tilt transformation matrix over
        if (tiltMatrix == null) {
            // A null tilt matrix becomes a fresh identity, so the shader always receives a defined
            // value; the caller's argument is not modified.
            tiltMatrix = new float[16];
            Matrix.setIdentityM(tiltMatrix, 0);
        }
        GLES20.glUniformMatrix4fv(mu_TiltMatrixLoc, 1, false, tiltMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Texture to be used: texture unit 0.
        GLES20.glUniform1i(muTextureLoc, 0);
        GlUtil.checkGlError("glUniform1i ");

        // Connect vertexBuffer to "a_Position".
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // Positions are 3 floats at byte offset 0 of each vertex.
        GLES20.glVertexAttribPointer(maPositionLoc, 3, GLES20.GL_FLOAT, false,
                vertexStride, 0);
        GlUtil.checkGlError("glVertexAttribPointer");

        // Prepare the texture coordinates.
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        // Texture coordinates follow the position at 3 floats x 4 bytes = byte offset 12. For an
        // x,y,z,u,v layout with a 20-byte stride, u sits at byte 12 and v at byte 16 of each
        // vertex.
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                texCoordStride, 12);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glUniform1i(muObjectTypeLoc, objectType);
        GlUtil.checkGlError("glUniform1i muObjectTypeLoc");

        // background texture
        GLES20.glUniform1i(muBackgroundTextureLoc, backgroundTexture.getSamplerId());
        GlUtil.checkGlError("glUniform1i ");

        // Only objectType 1 activates the background texture here; the background sampler uniform
        // above is set for every object type.
        if(objectType==1) {
            // activate background texture
            backgroundTexture.active();
        }
        if(mFilter!=null) {
            mFilter.onDraw(mProgramHandle);
        }
        // Correction values are uploaded again from the items given at construction on every draw;
        // null items would throw here.
        attachImageCorrections(mCorrectionItems);

        // vertexCount counts 16-bit indices, so every 3 indices form one triangle (for example, 6
        // indices draw a quad as 2 triangles), read from offset 0 of the bound element buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, vertexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);
        GlUtil.checkGlError("glDrawElements");

        // Done -- disable vertex array.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
    }

    /**
     * Uses the same vertex setup and indexed draw as drawidx, but binds no texture, leaves u_Tex
     * unchanged, skips the filter and image corrections, and writes textureId directly into the
     * background sampler uniform.
     */
    public void drawBoard(float[] mvpMatrix,
                          float[] pMatrix,
                          float[] stMatrix,
                          int program,
                          int posOffset,
                          int vertexStride /*the stride, in bytes*/,
                          int textureId,
                          int texCoordStride,
                          int vertexCount /*the number of indices*/ ,
                          int objectType, float[] tiltMatrix) {


        GlUtil.checkGlError("draw start");

        // Copy the model / view / projection matrix over.
        GLES20.glUniformMatrix4fv(mu_MMatrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(mu_PMatrixLoc, 1, false, pMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Copy the texture transformation matrix over.
        GLES20.glUniformMatrix4fv(mu_STMatrixLoc, 1, false, stMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Copy the tilt transformation matrix over
        if (tiltMatrix == null) {
            tiltMatrix = new float[16];
            Matrix.setIdentityM(tiltMatrix, 0);
        }
        GLES20.glUniformMatrix4fv(mu_TiltMatrixLoc, 1, false, tiltMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // Connect vertexBuffer to "a_Position".
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(maPositionLoc, 3, GLES20.GL_FLOAT, false,
                vertexStride, 0);
        GlUtil.checkGlError("glVertexAttribPointer");

        // Prepare the texture coordinates.
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");

        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                texCoordStride, 12);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glUniform1i(muObjectTypeLoc, objectType);
        GlUtil.checkGlError("glUniform1i muObjectTypeLoc");

        // background texture
        GLES20.glUniform1i(muBackgroundTextureLoc, textureId);
        GlUtil.checkGlError("glUniform1i ");

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, vertexCount,
                GLES20.GL_UNSIGNED_SHORT, 0);
        GlUtil.checkGlError("glDrawElements");

        // Done -- disable vertex array.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
    }

    /**
     * The setters overwrite a cached location without querying GL, so a mismatched value makes
     * later uniform or attribute calls target a different slot.
     */
    public int getMuTextureLoc() {
        return muTextureLoc;
    }

    public void setMuTextureLoc(int muTextureLoc) {
        this.muTextureLoc = muTextureLoc;
    }

    public int getMuMMatrixLoc() {
        return mu_MMatrixLoc;
    }

    public void setMuMMatrixLoc(int mu_MMatrixLoc) {
        this.mu_MMatrixLoc = mu_MMatrixLoc;
    }

    public int getMuPMatrixLoc() {
        return mu_PMatrixLoc;
    }

    public void setMuPMatrixLoc(int mu_PMatrixLoc) {
        this.mu_PMatrixLoc = mu_PMatrixLoc;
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


    public int getMuObjectTypeLoc() {
        return muObjectTypeLoc;
    }


    /**
     * No method of this class writes u_TextureType or u_ImageTex; these locations are exposed so
     * callers can set them.
     */
    public int getMuTextureTypeLoc() {
        return muTextureTypeLoc;
    }

    public int getMuImageTextureLoc() {
        return muImageTextureLoc;
    }




    /**
     * 4*1024 = 4096 ints fill exactly one 64x64 ARGB_8888 tile of opaque black, which
     * applyBackground then enlarges to 2048x1024.
     */
    private void buildInitialBackgroundTexture(){
        int pixels[] = new int[4*1024];
        Bitmap bmp = backgroundImage;
        if(bmp==null){
            Arrays.fill(pixels, Color.BLACK);
            bmp = Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);
        }

        if(bmp!=null) {
            applyBackground(bmp);
        }
    }

    public void applyBackground(Bitmap bmp){

        if(bmp!=null){
            // Any input size is stretched to 2048x1024 without filtering. A 2:1 source such as
            // 4000x2000 keeps its proportions, while a square source is stretched horizontally.
            backgroundImage = Bitmap.createScaledBitmap( bmp, 2048 ,1024, false );
            buildBackgroundTexture(backgroundImage);
        }
    }

    public void applyBackground(int color){
        // Builds a solid 64x64 tile (4096 pixels) of the given ARGB color and uploads it unscaled,
        // so backgroundImage keeps the previous bitmap.
        int pixels[] = new int[4*1024];
        Arrays.fill(pixels, color);
        Bitmap bmp = Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);

        buildBackgroundTexture(bmp);
    }

    private void buildBackgroundTexture(Bitmap bmp){

        // The old texture is kept until the new one exists, so backgroundTexture is never null
        // during the swap.
        Texture oldBackgroundTexture = backgroundTexture;
        // Unit GL_TEXTURE2 keeps the background apart from unit 0, which drawidx binds for the
        // main texture.
        backgroundTexture = TextureUtil.createTexture(GLES20.GL_TEXTURE2, bmp);
        backgroundTexture.active();

        // Release the previous texture only if a new one replaced it.
        if(oldBackgroundTexture!=null && oldBackgroundTexture.getTextureId()!= backgroundTexture.getTextureId() ) {
            oldBackgroundTexture.release();
        }
    }

    @Override
    public void attachImageCorrections(ImageCorrectionItems correctionItems) {
        // Each glUniform1f writes to the current program, so use() must come first; a null
        // correctionItems throws before any uniform is set.
        GLES20.glUniform1f(muBrightnnessLoc, correctionItems.getBrightness());
        GLES20.glUniform1f(muContrastLoc, correctionItems.getContrast());
        GLES20.glUniform1f(muExposureLoc, correctionItems.getExposure());
        GLES20.glUniform1f(muHighlightLoc, correctionItems.getHighlight());
        GLES20.glUniform1f(muTemperatureLoc, correctionItems.getDrawTemperature());
        GLES20.glUniform1f(muSaturationLoc, correctionItems.getSaturation());
        GLES20.glUniform1f(muHighlightLoc, correctionItems.getHighlight());
        GLES20.glUniform1f(muShadowLoc, correctionItems.getShadow());
    }

    /**
     * Makes the current background texture active again outside drawidx, which does this by itself
     * only for objectType 1.
     */
    public void activeBackgroundTexture(){
        backgroundTexture.active();
    }

    public void setUniformColor(float[] color){
        // color must hold at least 4 floats, read from index 0 as one vec4 into u_Color of the
        // current program.
        GLES20.glUniform4fv(muColorLoc, 1, color, 0 );
        GlUtil.checkGlError("setUniformColor");
    }
}
