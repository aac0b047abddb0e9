/*
 * Wraps one OpenGL ES texture object. The constructor generates and configures it, active binds it
 * to its stored unit before drawing, and release deletes it. Every GL call here needs a current GL
 * context on the calling thread. The sampler index and a SurfaceTexture are derived from the same
 * texture name and unit.
 */
package com.galvitro.converterlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Texture {

    private final int mTextureType;
    private int mTextureId;
    private int mTextureUnit;

    public Texture(Bitmap bitmap, int textureUnit) {
        this(
                bitmap,
                GLES20.GL_TEXTURE_2D,
                textureUnit,
                GLES20.GL_LINEAR,
                GLES20.GL_LINEAR,
                GLES20.GL_CLAMP_TO_EDGE
        );
    }

    public Texture(Bitmap bitmap, int textureType, int textureUnit, int minFilter, int magFilter,
                   int wrap) {
        // Draining stale GL errors first keeps a later glGetError check from reporting failures
        // that happened before this texture was made.
        cleanErrors();
        int[] textureIDs = new int[1];
        GLES20.glGenTextures(1, textureIDs, 0);
        // Binding happens on whichever unit is already active; the stored unit is only selected
        // later by active.
        GLES20.glBindTexture(textureType, textureIDs[0]);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, wrap);
        // A null or recycled bitmap leaves the texture without image data, as with the
        // two-argument constructor, which creates an empty texture for another source to fill.
        if (null != bitmap && !bitmap.isRecycled()) {
            GLUtils.texImage2D(textureType, 0, bitmap, 0);
        }
        mTextureType = textureType;
        mTextureId = textureIDs[0];
        mTextureUnit = textureUnit;
    }

    public Texture(int textureType, int textureUnit) {
        this(null, textureType, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR,
             GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void cleanErrors() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
        }
    }

    public void active() {
        GLES20.glActiveTexture(mTextureUnit);
        GLES20.glBindTexture(mTextureType, mTextureId);
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }

    /**
     * Units are GL_TEXTURE0 plus an offset, so GL_TEXTURE2 gives 2, the index a sampler uniform
     * takes.
     */
    public int getSamplerId() {
        return mTextureUnit - GLES20.GL_TEXTURE0;
    }

    public int getTextureUnit() {
        return mTextureUnit;
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * The SurfaceTexture streams image frames into this texture name, which per the platform is
     * expected to be of type GL_TEXTURE_EXTERNAL_OES.
     */
    public SurfaceTexture newSurfaceTexture() {
        return new SurfaceTexture(mTextureId);
    }

}
