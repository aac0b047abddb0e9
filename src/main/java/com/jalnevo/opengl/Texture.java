/*
 * Wraps one GL texture name together with its bind target and the texture unit it is drawn from.
 * The public constructors generate a new texture and set its filters, optionally uploading a
 * Bitmap to level 0. attach wraps an existing id without any GL call. active selects the unit and
 * binds the texture, and release deletes it. Every GL call here needs the GL thread with a current
 * context.
 */
package com.jalnevo.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * テクスチャクラス。
 */
public class Texture {
    private static final String TAG="Texture";

    private int textureId;
    private int textureUnit;
    private final int textureType;

    /**
     * Used only by attach; textureUnit stays 0 until setTextureUnit is called.
     */
    private Texture(int texType) {
        this.textureType = texType;
    }

    public Texture(int target, int textureUnit) {
        // Defaults to nearest-neighbour filtering for both minification and magnification.
        this(target, textureUnit, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
    }

    public Texture(int target, int textureUnit, int min_filter, int mag_filter) {
        // Clearing old errors first makes the following logError report only errors from this
        // creation.
        GLResult.cleanErrors();
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        Log.d(TAG, String.format("glTrace glGenTextures() %d", textures[0]));
        GLResult.logError("glGenTexture", 1);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, min_filter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, mag_filter);
        this.textureType = target;
        this.textureId = textures[0];
        this.textureUnit = textureUnit;
    }

    public Texture(Bitmap bitmap, int textureUnit, int min_filter, int mag_filter) {
        this(bitmap, GLES20.GL_TEXTURE_2D, textureUnit, min_filter, mag_filter);
    }

    public Texture(Bitmap bitmap, int target, int textureUnit, int min_filter, int mag_filter) {
        GLResult.cleanErrors();
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        Log.d(TAG, String.format("glTrace glGenTextures() %d", textures[0]));
        GLResult.logError("glGenTexture", 1);
        GLES20.glBindTexture(target, textures[0]);

        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, min_filter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, mag_filter);
        // Clamping stops samples at one image edge from blending in texels from the opposite edge.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        // Uploads mip level 0 in the bitmap's own format; no mipmaps are built.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GLResult.logError("texImage2D", target, textures[0], bitmap);
        this.textureType = target;
        this.textureId = textures[0];
        this.textureUnit = textureUnit;
    }

    /**
     * The wrapper does not create the id, but calling release on it would still delete that id.
     */
    static public Texture attach(int target, int textureId){
        Texture texture = new Texture(target);
        texture.textureId = textureId;
        return texture;
    }

    public void active() {
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureType, textureId);
    }

    /**
     * textureId is kept after deletion, so the object must not be activated again.
     */
    public void release() {
        final int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        Log.d(TAG, String.format("glTrace glDeleteTextures() %d", textures[0]));
    }

    /**
     *
     * gl.glActiveTexture(GL10.GL_TEXTURE0)、と指定している場合、対応する int は、
     * Shader の  <code>uniform sampler2D</code> に設定する
     *
     * @return GL_TEXTURE0 からのテクスチャユニットのインデックス
     */
    public int getSamplerId() {
        // For example, a unit of GL_TEXTURE5 gives 5, the integer a sampler uniform expects.
        return this.textureUnit - GLES20.GL_TEXTURE0;
    }

    public int getTextureUnit() {
        return this.textureUnit;
    }

    public void setTextureUnit(int textureUnit) {
        this.textureUnit = textureUnit;
    }

    public int getTextureId() {
        return textureId;
    }

    public SurfaceTexture newSurfaceTexture() {
        // SurfaceTexture streams into an external OES texture, so this suits a Texture built with
        // GLES11Ext.GL_TEXTURE_EXTERNAL_OES.
        return new SurfaceTexture(textureId);
    }
}
