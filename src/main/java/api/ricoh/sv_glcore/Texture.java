/*
 * Wraps one OpenGL ES texture object: a constructor generates it, sets filtering and wrapping, and
 * uploads a bitmap when one is usable. Later, active selects the stored unit and binds the texture
 * there. The unit is held as a GL_TEXTUREn constant, and getSamplerId derives the sampler index
 * from it. newSurfaceTexture wraps the same id in a SurfaceTexture, which streams frames into it.
 * Every GLES call here needs a current GL context on the calling thread.
 */
package api.ricoh.sv_glcore;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * テクスチャークラスです。
 */
public class Texture {

    public static final int TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private final int textureType;

    private int textureId;

    private int textureUnit;

    public Texture(Bitmap bitmap, int textureUnit) {
        this(bitmap, GLES20.GL_TEXTURE_2D, textureUnit
                , GLES20.GL_LINEAR , GLES20.GL_LINEAR
                , GLES20.GL_CLAMP_TO_EDGE
        );
    }

    /**
     * Leaves the new texture bound to textureType on whichever unit is active. A null or recycled
     * bitmap skips texImage2D, so only the parameters are set, as for an external OES texture
     * filled later.
     */
    public Texture(Bitmap bitmap, int textureType, int textureUnit, int minfilter, int magfilter, int wrapstyle) {
        GLResult.cleanErrors();

        int[] handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);

        GLResult.logError("glGenTexture", 1);

        GLES20.glBindTexture(textureType, handles[0]);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, minfilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, magfilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, wrapstyle);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, wrapstyle);

        if (bitmap != null && !bitmap.isRecycled() ) {

            GLUtils.texImage2D(textureType, 0, bitmap, 0);

            GLResult.logError("texImage2D", textureType, handles[0], bitmap);
        }

        this.textureType = textureType;
        this.textureId = handles[0];
        this.textureUnit = textureUnit;
    }

    public Texture(int textureType, int textureUnit) {
        this(null, textureType, textureUnit, GLES20.GL_LINEAR , GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    public Texture(Bitmap bitmap, int textureUnit, int minfilter, int magfilter) {
        this(bitmap, GLES20.GL_TEXTURE_2D, textureUnit, minfilter, magfilter, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void active() {
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureType, textureId);
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
    }

    public int getSamplerId() {
        // Unit constants are consecutive, so GL_TEXTURE2 gives 2, the value a sampler uniform
        // expects.
        return textureUnit - GLES20.GL_TEXTURE0;
    }

    public int getTextureUnit() {
        return textureUnit;
    }

    public int getTextureId() {
        return textureId;
    }

    public SurfaceTexture newSurfaceTexture() {
        return new SurfaceTexture(textureId);
    }

    /**
     * The earlier id is not deleted here; release deletes only the id held when it runs.
     */
    public void replaceTexture(int textureId) {
        this.textureId = textureId;
    }
}
